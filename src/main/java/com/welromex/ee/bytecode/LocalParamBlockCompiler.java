package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;

/**
 * Compiler for a block of local parameters (the xsl:param elements of a template or of
 * xsl:iterate): each parameter is compiled in turn. The block produces no result.
 */
public class LocalParamBlockCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Parameters are compiled one after another, in the order the block lists its operands.
        for (Operand o : expression.operands()) {
            compiler.compileToPush(o.getChildExpression());
        }
    }
}
