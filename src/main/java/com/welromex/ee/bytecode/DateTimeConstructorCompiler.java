package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;

/**
 * Compile a call on the dateTime() function. The date and time arguments are compiled; they are
 * combined, with the check that their timezones agree, by the target function. The result is
 * null if either argument is empty.
 */
public class DateTimeConstructorCompiler extends ToItemCompiler {

    /**
     * The dateTime() call is compiled like an ordinary function call: the arguments are compiled
     * and passed to the target function, which combines them.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        AccessorFnCompiler.compileFunctionCall(compiler, (SystemFunctionCall) expression);
    }
}
