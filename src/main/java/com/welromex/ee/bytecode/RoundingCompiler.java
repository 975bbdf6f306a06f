package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Compile a call on one of the rounding functions. floor(), ceiling() and round() (with or
 * without a precision) are applied by the numeric value itself, an empty argument giving null;
 * the others, such as round-half-to-even(), are computed by the target function.
 */
public class RoundingCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        String name = fnc.getTargetFunction().getFunctionName().getLocalPart();
        // Only these three names map onto NumericValue methods; any other rounding function is
        // compiled as a full function call.
        if (!name.equals("floor") && !name.equals("ceiling") && !name.equals("round")) {
            AccessorFnCompiler.compileFunctionCall(compiler, fnc);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo end = methodInfo.newLabel("endRounding");
        compiler.compileToItem(fnc.getArg(0));
        // An empty argument leaves its null on the stack as the result
        if (Cardinality.allowsZero(fnc.getArg(0).getCardinality())) {
            ga.dup();
            ga.ifNull(end);
        }
        ga.checkClass(NumericValue.class);
        if (name.equals("round")) {
            // round($x) is compiled as round($x, 0), so both arities use the same method.
            if (fnc.getArity() == 2) {
                compiler.compileToPrimitive(fnc.getArg(1), int.class);
            } else {
                ga.push(0);
            }
            ga.invokeInstanceMethod(NumericValue.class, "round", int.class);
        } else {
            // floor and ceiling are invoked by name, so the NumericValue method names must match
            // the XPath function names exactly.
            ga.invokeInstanceMethod(NumericValue.class, name);
        }
        methodInfo.placeLabel(end);
    }
}
