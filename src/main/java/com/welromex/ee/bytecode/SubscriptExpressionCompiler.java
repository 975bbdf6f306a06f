/*
 * Compiles a subscript, a base sequence plus a 1-based index, to code that leaves one item, or
 * null for an empty result. A literal whole-number index above zero is handled entirely at compile
 * time. Any other index is evaluated at run time, and a non-positive or empty index yields null.
 * The item is then fetched by one of three run-time routes, chosen by the iterator's class and
 * properties. These are the memo sequence of a ProgressiveIterator, the materialized value of a
 * grounded iterator, or a TailIterator positioned at the index and then closed.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;

import java.util.EnumSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.MemoSequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.GroundedIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

public class SubscriptExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expr)
            throws CannotCompileException {

        Expression sequence = ((SubscriptExpression) expr).getBaseExpression();
        Expression index = ((SubscriptExpression) expr).getSubscriptExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        compiler.getConfiguration().getTypeHierarchy();

        visitAnnotation(compiler, "itemAt");

        visitLineNumber(compiler, ga, expr);

        if (index instanceof Literal) {
            GroundedValue value = ((Literal) index).getValue();
            // Only a whole-number literal of at least 1 takes this shortcut. Any other literal falls
            // through to the general code.
            if (value instanceof NumericValue && ((NumericValue) value).isWholeNumber()
                    && ((NumericValue) value).signum() > 0) {

                /*  Generate
                 *  
                 *  compileToIterator(sequence);
                 *  if (iter instanceof ProgressiveIterator) {
                 *      memoSequence = ((ProgressiveIterator)iter).getMemoSequence();
                 *      return memoseq.itemAt(i-1);
                 *  } else if (iter.getProperties().contains(Property.GROUNDED)) {
                 *      return iter.materialize().itemAt(i-1);
                 *  } else {
                 *      tail = TailIterator.make(iter, i);
                 *      item = tail.next();
                 *      tail.close();
                 *      return item;
                 *  }
                 */

                LabelInfo grounded = methodInfo.newLabel("grounded");
                LabelInfo memo = methodInfo.newLabel("memo");
                LabelInfo end = methodInfo.newLabel("end");

                int i;
                try {
                    // longValue can throw XPathException, but a whole number was already checked,
                    // so the catch is treated as unreachable.
                    i = (int) ((NumericValue) value).longValue();
                } catch (XPathException e) {
                    throw new AssertionError();
                }
                compiler.compileToIterator(sequence);
                // Each route needs the iterator, so the dup keeps a copy on the stack while
                // ifInstance consumes the other.
                ga.dup();
                ga.ifInstance(MemoSequence.ProgressiveIterator.class, memo);
                // A second copy is used for the property check, leaving the original for whichever
                // route is taken.
                ga.dup();
                ga.invokeInstanceMethod(SequenceIterator.class, "getProperties");
                allocateStatic(compiler, SequenceIterator.Property.GROUNDED);
                ga.invokeInstanceMethod(EnumSet.class, "contains", Object.class);
                ga.ifTrue(grounded);
                ga.push(i);
                // TailIterator.make takes the 1-based position, so its first next returns item i.
                // The swap puts the tail on top for close, leaving the item as the result.
                ga.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
                ga.dup();
                ga.invokeInstanceMethod(SequenceIterator.class, "next");
                ga.swap();
                ga.invokeInstanceMethod(SequenceIterator.class, "close");
                ga.goTo(end);
                methodInfo.placeLabel(memo);
                // The cast is needed because the verifier knows the value only as a
                // SequenceIterator.
                ga.checkClass(MemoSequence.ProgressiveIterator.class);
                ga.invokeInstanceMethod(MemoSequence.ProgressiveIterator.class, "getMemoSequence");
                // itemAt is zero-based: for literal 3 the memo sequence is asked for index 2,
                // while the TailIterator above is given 3.
                ga.push(i - 1);
                ga.invokeInstanceMethod(MemoSequence.class, "itemAt", int.class);
                ga.goTo(end);
                methodInfo.placeLabel(grounded);
                ga.checkClass(GroundedIterator.class);
                ga.invokeInstanceMethod(GroundedIterator.class, "materialize");
                ga.push(i - 1);
                ga.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
                methodInfo.placeLabel(end);
                return;
            }
        }

        /*
         * compileToPrimitive(index, int.class);
         *
         * if (index<1) 
         *   return null;
         */

        LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
        LabelInfo popAndReturnEmpty = methodInfo.newLabel("popAndReturnEmpty");
        LabelInfo end = methodInfo.newLabel("end");

        // Static bounds of the index decide the strategy. With no bounds, or an upper bound beyond
        // the int range, the index is evaluated as an item; otherwise it is evaluated straight to
        // an int.
        IntegerValue[] bounds = index.getIntegerBounds();
        if (bounds == null || bounds[1].compareTo(Integer.MAX_VALUE) > 0) {
            compiler.compileToItem(index);
            // value of bounds[0] is irrelevant
            if (Cardinality.allowsZero(index.getCardinality())) {
                // An empty index leaves null. The dup lets that null be the result at end while
                // ifNull consumes the copy.
                ga.dup();
                ga.ifNull(end.label());
            }
            ga.checkClass(NumericValue.class);
            ga.invokeInstanceMethod(NumericValue.class, "asSubscript");
            ga.dup();
            // asSubscript turns the number into an int. A negative result goes to
            // popAndReturnEmpty with the int still on the stack.
            ga.ifZCmp(Opcodes.IFLT, popAndReturnEmpty.label());
        } else {
            // An empty index jumps straight to returnEmpty through the UnwindAndJump policy,
            // skipping the pop because no index value is left.
            compiler.compileToPrimitive(index, int.class, new OnEmpty.UnwindAndJump(returnEmpty));
            ga.dup();
            // Any index of zero or less is out of range for a 1-based subscript.
            ga.ifZCmp(Opcodes.IFLE, popAndReturnEmpty.label());
        }

        /* indexVar = index - 1;
         * compileToIterator(sequence);
         * if (indexVar == 0) {
         *     return iter.next();
         * } else if (iter instanceof ProgressiveIterator) {
         *     return ((ProgressiveIterator)iter).getMemoSequence().itemAt(indexVar);
         * } else if (iter.getProperties().contains(Property.GROUNDED)) {
         *     return iter.materialize().itemAt(indexVar);
         * } else {
         *     tail = TailIterator.make(iter, indexVar + 1);
         *     item = tail.next();
         *     tail.close();
         *     return item;
         * }
         */

        LabelInfo nonZero = methodInfo.newLabel("nonZero");
        LabelInfo memo = methodInfo.newLabel("memo");
        LabelInfo grounded = methodInfo.newLabel("grounded");

        // Converts to zero-based: index 4 becomes 3, which itemAt uses directly and which
        // TailIterator gets back as 4.
        ga.push(1);
        ga.math(Opcodes.ISUB, Type.INT_TYPE);
        int indexVar = methodInfo.allocateLocal(int.class);
        ga.storeLocal(indexVar);
        compiler.compileToIterator(sequence);


        ga.loadLocal(indexVar);
        // An index of 1 needs only the iterator's first item, so next is called without the memo,
        // grounded or tail checks.
        ga.ifZCmp(Opcodes.IFNE, nonZero.label());
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.goTo(end);
        methodInfo.placeLabel(nonZero);
        ga.dup();
        ga.ifInstance(MemoSequence.ProgressiveIterator.class, memo);
        ga.dup();
        ga.invokeInstanceMethod(SequenceIterator.class, "getProperties");
        allocateStatic(compiler, SequenceIterator.Property.GROUNDED);
        ga.invokeInstanceMethod(EnumSet.class, "contains", Object.class);
        ga.ifTrue(grounded);

        ga.loadLocal(indexVar);
        ga.push(1);
        ga.math(Opcodes.IADD, Type.INT_TYPE);
        ga.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
        ga.dup();
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.swap();
        ga.invokeInstanceMethod(SequenceIterator.class, "close");
        ga.goTo(end);
        // Reached from either subscript check with the rejected value still on the stack, which
        // must be popped before null is pushed.
        methodInfo.placeLabel(popAndReturnEmpty);
        ga.pop();
        // Also entered directly from the empty-index jump, where nothing is left to pop.
        methodInfo.placeLabel(returnEmpty);
        ga.pushNull();
        ga.goTo(end);
        methodInfo.placeLabel(memo);
        ga.checkClass(MemoSequence.ProgressiveIterator.class);
        ga.invokeInstanceMethod(MemoSequence.ProgressiveIterator.class, "getMemoSequence");
        ga.loadLocal(indexVar);
        ga.invokeInstanceMethod(MemoSequence.class, "itemAt", int.class);
        ga.goTo(end);
        methodInfo.placeLabel(grounded);
        ga.checkClass(GroundedIterator.class);
        ga.invokeInstanceMethod(GroundedIterator.class, "materialize");
        ga.loadLocal(indexVar);
        ga.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
        methodInfo.placeLabel(end);
        // Released after the end label, so the slot stays reserved on every route that reads it.
        methodInfo.releaseLocal(indexVar);

    }


}
