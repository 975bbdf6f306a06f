package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for variable references. The value of a variable is grounded, except for the
 * streamed parameter of a stylesheet function with declared streamability: that parameter holds
 * the streamed node supplied by the caller, and is treated as striding.
 */
public class VariableReferenceAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (isStreamedParameter()) {
            // Referencing the parameter does not move through the input, so it is motionless. The
            // node it holds is striding.
            return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    private boolean isStreamedParameter() {
        if (((VariableReference) getExpression()).getBinding() instanceof UserFunctionParameter) {
            FunctionStreamability fs = ((UserFunctionParameter) ((VariableReference) getExpression()).getBinding()).getFunctionStreamability();
            // A function that is unclassified, or has no streamability recorded, treats its
            // parameters as ordinary grounded variables.
            return fs != null && fs != FunctionStreamability.UNCLASSIFIED;
        }
        return false;
    }

    /**
     * A reference to the streamed parameter is given a watch that selects the node at which the
     * function's watches are anchored, passing it straight to the result feed.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        if (isStreamedParameter()) {
            // Each watch gets a new trigger that matches the anchor node and sends it to out.
            return (watchManager, out, context) -> new Trigger(AnchorPattern.getInstance(), out, context);
        }
        // Other variables get the inherited watch maker.
        return super.getWatchMaker(forGrouping);
    }

    /**
     * A reference to the streamed parameter selects the node at which the function's watch is
     * anchored.
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // Null for any other variable, meaning it has no streaming pattern.
        return isStreamedParameter() ? AnchorPattern.getInstance() : null;
    }
}
