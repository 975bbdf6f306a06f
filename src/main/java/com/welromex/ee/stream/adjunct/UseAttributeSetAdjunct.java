package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

/**
 * Streaming support for use-attribute-sets. The attribute sets invoked where the context item is
 * streamed are declared streamable, so their bodies are motionless, and they produce constructed
 * attributes: the invocation is grounded and motionless.
 */
public class UseAttributeSetAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The answer is fixed: neither the context nor the reasons list is consulted, so no reason
        // is ever recorded.
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }
}
