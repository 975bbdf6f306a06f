package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.UserFunctionCall;

/**
 * Streaming support for a call on a stylesheet function declared with streamability="ascent": the
 * function navigates upwards from the streamed node passed as its first argument, to ancestors
 * that are still available, so its result is climbing. It is called on each selected node as the
 * node arrives.
 */
public class AscentFunctionCallAdjunct extends UserFunctionCallAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A list is always made because the checks below add to it. A caller passing null simply
        // does not see the reasons.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        PostureAndSweep first = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture p = first.getPosture();
        // Any other posture of the first argument, such as roaming, rules out streaming the call.
        if (!(p == Posture.STRIDING || p == Posture.CLIMBING || p == Posture.GROUNDED)) {
            reasons.add("The first argument to a function with streamability=ascent must be striding, climbing or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // the other arguments follow the general rules, and must not consume the stream
        PostureAndSweep all = super.computeStreamability(contextInfo, reasons);
        if (all.getSweep() == Sweep.FREE_RANGING || all.getPosture() == Posture.ROAMING) {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // A grounded first argument is not streamed, so the general result stands and the other
        // arguments need no further check.
        if (p == Posture.GROUNDED) {
            return all;
        }
        // Starts at 1 because the first argument was checked above.
        for (int i = 1; i < exp.getArity(); i++) {
            if (Streamability.getStreamability(exp.getArg(i), contextInfo, reasons).getSweep() == Sweep.CONSUMING) {
                reasons.add("Arguments other than the first to a function with streamability=ascent must not consume the stream");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        // The result climbs from the streamed node and sweeps as far as the first argument does.
        return new PostureAndSweep(Posture.CLIMBING, first.getSweep());
    }
}
