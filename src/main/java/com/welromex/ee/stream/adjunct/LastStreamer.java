package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

/**
 * Streaming support for the last() function. last() reads nothing from the stream itself: an
 * xsl:for-each or filter expression whose body or predicate depends on last() buffers its selected
 * items (see ForEachAdjunct and FilterExpressionAdjunct), so that last() is known when it is
 * evaluated. The call is therefore grounded and motionless, unless the focus is roaming.
 */
public class LastStreamer extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // IsLastExprAdjunct shares this method, so last() and position() = last() always get the
        // same answer.
        return lastStreamability(contextInfo, reasons);
    }

    /**
     * The streamability of an expression that depends on last()
     *
     * @param contextInfo the static context
     * @param reasons     reasons for non-streamability are added here, if not null
     * @return the posture and sweep
     */
    static PostureAndSweep lastStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Only a roaming context item makes last() non-streamable; every other posture, grounded
        // included, gives grounded and motionless.
        if (contextInfo.getContextItemPosture() == Posture.ROAMING) {
            if (reasons != null) {
                reasons.add("The last() function is used where the context item has roaming posture");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }
}
