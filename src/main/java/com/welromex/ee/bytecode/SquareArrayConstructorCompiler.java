package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for the square array constructor [a, b, c]: each operand gives one member of the array.
 */
public class SquareArrayConstructorCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        ga.newInstance(SimpleArrayItem.class);
        ga.dup();
        ga.newInstance(ArrayList.class);
        ga.dup();
        ga.invokeConstructor(ArrayList.class);
        for (Operand o : ((SquareArrayConstructor) expression).operands()) {
            // The list is duplicated for each add so that one reference survives for the
            // SimpleArrayItem constructor.
            ga.dup();
            compiler.compileToIterator(o.getChildExpression());
            // Each operand gives exactly one member, even when it yields several items or none.
            ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
            ga.invokeInstanceMethod(List.class, "add", Object.class);
            // The boolean returned by List.add is discarded.
            ga.pop();
        }
        ga.invokeConstructor(SimpleArrayItem.class, List.class);
    }
}
