package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

/**
 * Streaming support for xsl:call-template. The parameters follow the general rules; but the
 * called template receives the context item and may navigate from it freely, so the call cannot
 * be streamed where the context item is a streamed node.
 */
public class CallTemplateAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Posture posture = contextInfo.getContextItemPosture();
        // A null posture is treated as grounded. Any other posture rules out the call.
        if (posture != null && posture != Posture.GROUNDED) {
            if (reasons != null) {
                // The line number lets the reason identify which call made the construct
                // unstreamable.
                reasons.add("xsl:call-template is used where the context item is a streamed node (line "
                        + getExpression().getLocation().getLineNumber() + ")");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return super.computeStreamability(contextInfo, reasons);
    }
}
