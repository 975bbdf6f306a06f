package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.BooleanValue;

/**
 * Compile a call on the matches() function. The arguments are compiled; the regular expression
 * is compiled and applied by the target function, which also checks the flags.
 */
public class MatchesCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        // This is compiled as a generic function call, which leaves an item. The item is cast to
        // BooleanValue and unboxed to the primitive boolean that compileToBoolean must leave.
        AccessorFnCompiler.compileFunctionCall(compiler, (SystemFunctionCall) expression);
        ga.checkClass(BooleanValue.class);
        ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
    }
}
