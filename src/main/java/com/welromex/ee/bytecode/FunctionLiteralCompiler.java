package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.hof.FunctionLiteral;
import net.sf.saxon.om.Function;

/**
 * Bytecode compiler for the function literal: substitute the statically-known function item to be called
 */

public class FunctionLiteralCompiler extends ToItemCompiler {

    /**
     * The function item is known at compile time, so it is embedded as a static constant with no
     * runtime evaluation.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression instruction)
            throws CannotCompileException {
        Function function = ((FunctionLiteral) instruction).getValue();
        allocateStatic(compiler, function);
    }
}
