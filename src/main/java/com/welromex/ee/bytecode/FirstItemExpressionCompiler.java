package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for an expression that selects the first item of a sequence, such as $s[1]
 */
public class FirstItemExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compiler.compileToIterator(((UnaryExpression) expression).getBaseExpression());
        // Only the first item is read. An empty sequence makes next() return null, which is the
        // empty result.
        compiler.getCurrentGenerator().invokeInstanceMethod(SequenceIterator.class, "next");
    }
}
