package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compile a call on the empty() function: the negation of exists() on the same argument.
 */
public class EmptyCompiler extends ExistsCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        super.compileToBoolean(compiler, expression);
        // This inverts the boolean left by exists(), so an empty argument gives true and a
        // non-empty one gives false.
        compiler.getCurrentGenerator().not();
    }
}
