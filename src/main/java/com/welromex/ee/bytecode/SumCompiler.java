package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Sum;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.value.Int64Value;

/**
 * Compile the sum() function.
 */
public class SumCompiler extends ToItemCompiler {

    public SumCompiler() {
    }

    /**
     * Compile a call on sum() to code that leaves the total, or the zero value, on the stack
     * @param compiler provided by SymbolicByteCode
     * @param exp the expression to be compiled
     * @throws CannotCompileException may be unable to compile various expressions.
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) exp;
        Sum sum = (Sum)fnc.getTargetFunction();
        Expression operand0 = fnc.getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo end = methodInfo.newLabel("endSum");

        compiler.compileToIterator(operand0);
        compiler.generateGetContext();
        allocateStatic(compiler, fnc.getLocation());
        // The location is pushed as a generic static constant, so it is cast to Location to match
        // the signature of Sum.total.
        ga.checkClass(Location.class);
        ga.invokeStaticMethod(Sum.class, "total", SequenceIterator.class, XPathContext.class, Location.class);
        // Sum.total leaves null for an empty sequence; the copy is tested so the non-null total
        // stays on the stack as the result.
        ga.dup();
        ga.ifNonNull(end.label());
        // Only reached for empty input: discards the null copy before the fallback value is
        // pushed.
        ga.pop();

        // empty input: use the second argument if present, otherwise integer zero
        if (sum.getArity() == 2) {
            compiler.compileToItem(fnc.getArg(1));
        } else {
            ga.getStaticField(Int64Value.class, "ZERO", Int64Value.class);
        }
        // Both paths meet here with exactly one item on the stack.
        methodInfo.placeLabel(end);
    }

}
