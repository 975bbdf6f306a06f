package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.DocumentSorter;

/**
 * Compiler for the sorting of a sequence of nodes into document order, with duplicates removed.
 * The sort itself is done by the expression.
 */
public class DocumentSorterCompiler extends InterpretedExpressionCompiler {

    /**
     * Sorting does not change whether a sequence of nodes is empty, so the effective boolean value
     * is that of the unsorted operand
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Only the base expression is compiled, which avoids sorting and removing duplicates when
        // only emptiness matters. Removing duplicates never makes a non-empty sequence empty.
        compiler.compileToBoolean(((DocumentSorter) expression).getBaseExpression());
    }
}
