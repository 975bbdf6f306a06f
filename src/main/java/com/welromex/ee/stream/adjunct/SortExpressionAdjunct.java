package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Operand;

/**
 * Streaming support for a sort expression. Sorting needs all the items at once, so streamed nodes
 * cannot be sorted: the input to be sorted must be grounded, in which case the general rules
 * apply and the sort is done by the default (buffering) feed.
 */
public class SortExpressionAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The first operand is the sequence to be sorted; the others are the sort keys.
        Iterator<Operand> ops = getExpression().operands().iterator();
        // An expression with no operands has nothing to sort, so the general rules decide.
        if (!ops.hasNext()) {
            return super.computeStreamability(contextInfo, reasons);
        }
        Operand select = ops.next();
        PostureAndSweep ps = Streamability.getStreamability(select.getChildExpression(), contextInfo, reasons);
        // Any posture other than grounded means streamed nodes would need sorting. The result is
        // then roaming and free-ranging, and a reason is recorded when a list is supplied.
        if (ps.getPosture() != Posture.GROUNDED) {
            if (reasons != null) {
                reasons.add("Streamed nodes cannot be sorted: {" + select.getChildExpression().toShortString() + "} is not grounded");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return super.computeStreamability(contextInfo, reasons);
    }
}
