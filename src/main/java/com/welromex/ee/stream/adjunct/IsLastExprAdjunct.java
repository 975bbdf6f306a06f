package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

/**
 * Streaming support for the IsLastExpr, the test position() = last(). As for last() itself, the
 * containing xsl:for-each or filter buffers the selected items, so the test is grounded and
 * motionless.
 */
public class IsLastExprAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Same rule as last(): grounded and motionless unless the context item is roaming.
        return LastStreamer.lastStreamability(contextInfo, reasons);
    }
}
