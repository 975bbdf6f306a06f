package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for the general comparisons (=, !=, &lt;, &lt;=, &gt;, &gt;=): true if some item of the
 * first operand and some item of the second operand compare true. The second operand is evaluated
 * once and held in memory; the first is read item by item, stopping at the first match.
 */
public class GeneralComparisonCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        GeneralComparison gc = (GeneralComparison) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo returnTrue = methodInfo.newLabel("gcTrue");
        LabelInfo returnFalse = methodInfo.newLabel("gcFalse");
        LabelInfo end = methodInfo.newLabel("endGC");

        // The right operand is materialized once, so that it can be iterated again for every item
        // of the left operand.
        compiler.compileToIterator(gc.getRhsExpression());
        ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
        int rhsVar = methodInfo.allocateLocal(GroundedValue.class);
        ga.storeLocal(rhsVar);

        // The left operand is read lazily, so after the first match its remaining items are not
        // evaluated.
        compiler.compileToIterator(gc.getLhsExpression());
        int lhsIterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(lhsIterVar);
        int lhsItemVar = methodInfo.allocateLocal(AtomicValue.class);
        int rhsIterVar = methodInfo.allocateLocal(SequenceIterator.class);

        LabelInfo outer = methodInfo.placeNewLabel("gcOuter");
        ga.loadLocal(lhsIterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // The item is duplicated for the null test. When the left operand is exhausted, the null
        // copy is popped at returnFalse. An empty left operand therefore gives false at once.
        ga.dup();
        ga.ifNull(returnFalse.label());
        // Both operands are expected to yield atomic values. Any other item fails this cast.
        ga.checkClass(AtomicValue.class);
        ga.storeLocal(lhsItemVar);
        ga.loadLocal(rhsVar);
        // A fresh iterator over the right operand is taken for each left item. An empty right
        // operand ends every inner loop at once, so the result is false.
        ga.invokeInstanceMethod(GroundedValue.class, "iterate");
        ga.storeLocal(rhsIterVar);

        LabelInfo inner = methodInfo.placeNewLabel("gcInner");
        LabelInfo innerDone = methodInfo.newLabel("gcInnerDone");
        ga.loadLocal(rhsIterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNull(innerDone.label());
        ga.checkClass(AtomicValue.class);
        // The slot is released as soon as the item is loaded, so each pass allocates it again.
        int rhsItemVar = methodInfo.allocateLocal(AtomicValue.class);
        ga.storeLocal(rhsItemVar);
        ga.loadLocal(lhsItemVar);
        ga.push(gc.getSingletonOperator());
        ga.loadLocal(rhsItemVar);
        methodInfo.releaseLocal(rhsItemVar);
        allocateStatic(compiler, gc.getAtomicComparer());
        ga.checkClass(AtomicComparer.class);
        ga.push(gc.needsRuntimeCheck());
        compiler.generateGetContext();
        allocateStatic(compiler, gc.getRetainedStaticContext());
        ga.checkClass(RetainedStaticContext.class);
        // This compares one pair of atomic values using the operator, the comparer and the runtime
        // check flag.
        ga.invokeStaticMethod(GeneralComparison.class, "compare", AtomicValue.class, int.class, AtomicValue.class,
                AtomicComparer.class, boolean.class, XPathContext.class, RetainedStaticContext.class);
        // The first true comparison leaves both loops.
        ga.ifTrue(returnTrue);
        ga.goTo(inner);
        methodInfo.placeLabel(innerDone);
        // This pops the null from the exhausted right iterator before moving on to the next left
        // item.
        ga.pop();
        ga.goTo(outer);

        methodInfo.placeLabel(returnFalse);
        ga.pop();
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(returnTrue);
        ga.push(true);
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(rhsVar);
        methodInfo.releaseLocal(lhsIterVar);
        methodInfo.releaseLocal(lhsItemVar);
        methodInfo.releaseLocal(rhsIterVar);
    }
}
