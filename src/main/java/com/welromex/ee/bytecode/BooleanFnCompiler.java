package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;

/**
 * Compile a call on the boolean() function: the effective boolean value of its argument.
 */
public class BooleanFnCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Compiling the argument to a boolean already yields its effective boolean value, so
        // nothing more is generated.
        compiler.compileToBoolean(((SystemFunctionCall) expression).getArg(0));
    }
}
