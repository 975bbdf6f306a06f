package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for "E instance of T": each item of E is tested against the item type of T, and the
 * number of items against its cardinality; the loop stops at the first item that fails.
 */
public class InstanceOfCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        InstanceOfExpression inst = (InstanceOfExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        int card = inst.getRequiredCardinality();
        // This is the upper bound on the item count: none when many items are allowed, 0 for the
        // empty sequence, else 1. With exactly one required, a second item makes the count 2 and
        // gives false.
        int maxCount = Cardinality.allowsMany(card) ? Integer.MAX_VALUE : card == StaticProperty.EMPTY ? 0 : 1;
        LabelInfo returnFalse = methodInfo.newLabel("notInstance");
        LabelInfo done = methodInfo.newLabel("instanceItemsDone");
        LabelInfo end = methodInfo.newLabel("endInstance");

        compiler.compileToIterator(inst.getBaseExpression());
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        int countVar = methodInfo.allocateLocal(int.class);
        ga.push(0);
        ga.storeLocal(countVar);

        LabelInfo loop = methodInfo.placeNewLabel("instanceLoop");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // The null test consumes the copy. What remains is the item, or null at the end of the
        // sequence, which is popped at done.
        ga.dup();
        ga.ifNull(done.label());
        ga.iinc(countVar, 1);
        if (maxCount != Integer.MAX_VALUE) {
            LabelInfo countOK = methodInfo.newLabel("instanceCountOK");
            ga.loadLocal(countVar);
            ga.push(maxCount);
            ga.ifICmp(Generator.LE, countOK.label());
            // The item is still on the stack and must be discarded before leaving the loop.
            ga.pop();
            ga.goTo(returnFalse);
            methodInfo.placeLabel(countOK);
        }
        int itemVar = methodInfo.allocateLocal(Item.class);
        ga.storeLocal(itemVar);
        allocateStatic(compiler, inst.getRequiredItemType());
        ga.checkClass(ItemType.class);
        ga.loadLocal(itemVar);
        // The slot is released at once because it is needed only between the store and this load.
        methodInfo.releaseLocal(itemVar);
        allocateStatic(compiler, compiler.getConfiguration().getTypeHierarchy());
        ga.checkClass(TypeHierarchy.class);
        ga.invokeInstanceMethod(ItemType.class, "matches", Item.class, TypeHierarchy.class);
        ga.ifFalse(returnFalse);
        ga.goTo(loop);

        methodInfo.placeLabel(done);
        ga.pop();
        // A count of zero fails only when the required cardinality excludes the empty sequence.
        if (!Cardinality.allowsZero(card)) {
            ga.loadLocal(countVar);
            ga.ifZCmp(Generator.EQ, returnFalse.label());
        }
        ga.push(true);
        ga.goTo(end);
        methodInfo.placeLabel(returnFalse);
        ga.push(false);
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(countVar);
    }
}
