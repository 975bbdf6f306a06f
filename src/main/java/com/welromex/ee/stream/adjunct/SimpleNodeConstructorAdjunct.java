package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

/**
 * Streaming support for the constructors of text, comment, processing-instruction and attribute
 * nodes. The content is read from the stream (under the general rules, it absorbs any streamed
 * node it selects), and the node constructed from its string value is a new, grounded node; the
 * content is buffered by the default feed and the constructor then evaluated.
 */
public class SimpleNodeConstructorAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // Roaming (not streamable) and grounded results stand. Any other posture becomes grounded
        // with the same sweep, because the constructed node is new: striding and consuming becomes
        // grounded and consuming.
        if (ps.getPosture() == Posture.ROAMING || ps.getPosture() == Posture.GROUNDED) {
            return ps;
        }
        return new PostureAndSweep(Posture.GROUNDED, ps.getSweep());
    }
}
