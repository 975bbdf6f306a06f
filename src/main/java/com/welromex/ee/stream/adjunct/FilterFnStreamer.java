/*
 * Handles streaming of a system function call whose second argument is a predicate function, by
 * checking that the function cannot move the stream and then applying it to each item.
 * computeStreamability uses the general rules, and only when the result consumes a non-grounded
 * input does it require checkPredicateFunction to accept the function argument.
 * checkPredicateFunction accepts only a statically known user function. That function must either
 * be in the namespace tested there with a grounded, motionless body, or be declared with
 * streamability inspection. At run time makeFilter evaluates the function argument once and calls
 * it for every streamed item, turning its boolean result into accept or reject.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.functions.hof.FunctionSequenceCoercer;
import net.sf.saxon.functions.hof.UserFunctionReference;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

public class FilterFnStreamer extends FilteringAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Expression exp = getExpression();
        Iterable<Operand> ops = exp.operands();
        PostureAndSweep ps = Streamability.generalStreamabilityRules(exp, ops, contextInfo, reasons);
        // Only a consuming, non-grounded result depends on the predicate function; any other
        // result is returned unchanged below.
        if (ps.getSweep() == Sweep.CONSUMING && ps.getPosture() != Posture.GROUNDED) {
            // The argument must be a reference to a function which has the declared streamability INSPECTION
            Expression fn = ((SystemFunctionCall) exp).getArg(1);
            if (checkPredicateFunction(fn, reasons)) {
                return ps;
            } else {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        return ps;
    }

    public static boolean checkPredicateFunction(Expression fn, List<String> reasons) {
        // A coercer around the function reference is unwrapped so that the reference underneath
        // can be recognized.
        if (fn instanceof FunctionSequenceCoercer) {
            fn = ((FunctionSequenceCoercer) fn).getBaseExpression();
        }
        UserFunction uf = null;
        // Only a direct user function reference yields a target; any other expression leaves uf
        // null and fails the check.
        if (fn instanceof UserFunctionReference) {
            uf = (UserFunction) ((UserFunctionReference) fn).getFixedTarget().getActor();
        }
        if (uf == null) {
            // The reasons list may be null, in which case no reason is recorded.
            if (reasons != null) {
                reasons.add("Call to " + fn.getParentExpression().toShortString() + " is not streamable, because the predicate function is not statically known");
            }
            return false;
        } else if (uf.getFunctionName().getURI().equals("http://ns.welromex.com/anonymous-type")) {
            // For a function in this namespace, the first parameter is changed in place before the
            // body is checked: it is marked as inspection and narrowed to exactly one item of its
            // primary type. These changes stay on the function even if the check then fails.
            UserFunctionParameter first = uf.getParameterDefinitions()[0];
            first.setFunctionStreamability(FunctionStreamability.INSPECTION);
            first.setRequiredType(new SequenceType(first.getRequiredType().getPrimaryType(), StaticProperty.EXACTLY_ONE));
            Expression body = uf.getBody();
            // The body is judged with an absent context item, so it can depend only on its
            // parameters and globals.
            PostureAndSweep bodyPS = Streamability.getStreamability(body, ContextItemStaticInfoEE.ABSENT, reasons);
            if (bodyPS.getPosture() != Posture.GROUNDED || bodyPS.getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The body of the predicate function must be grounded and motionless");
                }
                return false;
            }
        } else if (uf.getDeclaredStreamability() != FunctionStreamability.INSPECTION) {
            if (reasons != null) {
                reasons.add("Call to " + fn.getParentExpression().toShortString() + " is not streamable, because the predicate function is not declared with streamability='inspection'");
            }
            return false;
        }
        return true;
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        // The function argument is evaluated once, when the filter is made, not once per item.
        final Function function = (Function) ((SystemFunctionCall) getExpression()).getArg(1).evaluateItem(context);
        // One argument array is shared by every call, so each item overwrites the one passed
        // before it.
        final Sequence[] args = SequenceTool.makeSequenceArray(1);
        return (item, position) -> {
            args[0] = item;
            // The head of the call's result is cast to BooleanValue; true becomes 1 (accept) and
            // false becomes 0 (reject).
            return ((BooleanValue) function.call(context, args).head()).getBooleanValue() ? 1 : 0;
        };
    }

}
