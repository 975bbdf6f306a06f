package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for atomization (the data() function, and implicit atomization of operands)
 */
public class AtomizerCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        // The iterator is created and duplicated before the operand is compiled. That way one
        // reference is consumed by the constructor and the other remains as the result.
        ga.newInstance(AtomizingIterator.class);
        ga.dup();
        compiler.compileToIterator(((Atomizer) expression).getBaseExpression());
        ga.invokeConstructor(AtomizingIterator.class, SequenceIterator.class);
    }

    /**
     * When the operand is a single item (or empty), its atomized value is obtained directly
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression base = ((Atomizer) expression).getBaseExpression();
        // An operand that may hold several items uses the general path, since its atomized
        // sequence is not a single value.
        if (Cardinality.allowsMany(base.getCardinality())) {
            super.compileToItem(compiler, expression);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo end = methodInfo.newLabel("endAtomize");
        compiler.compileToItem(base);
        ga.dup();
        // For an empty operand the null stays on the stack as the result.
        ga.ifNull(end.label());
        ga.invokeInstanceMethod(Item.class, "atomize");
        // head() keeps only the first atomic value of a node whose typed value has several items,
        // and gives null for an empty typed value.
        ga.invokeInstanceMethod(AtomicSequence.class, "head");
        methodInfo.placeLabel(end);
    }
}
