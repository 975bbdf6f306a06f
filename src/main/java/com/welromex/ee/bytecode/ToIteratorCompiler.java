package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * An ExpressionCompiler that compiles an expression by compiling it to an iterator,
 * and operating appropriately on the iterator; this approach is suitable unless there is
 * a more direct way to construct the relevant result.
 */
public abstract class ToIteratorCompiler extends ExpressionCompiler {

    /**
     * Compile an expression to an item by compiling it to an iterator and requesting the first
     * item. Overriding this method is appropriate for subclasses where an item can be delivered
     * without compiling a sequence of instructions in the form of an iterator.
     *
     * @param compiler  the compiler
     * @param expression    the XPath expression being compiled
     * @throws CannotCompileException       if generation failed
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();

        // on stack: iterator
        compiler.compileToIterator(expression);
        // on stack: first item
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
    }

    /**
     * Compile an expression in push mode. By default the instruction is evaluated in iterate mode,
     * and each item in the sequence pushed to the current Outputter.
     *
     * @param compiler  the compiler
     * @param expression    the XPath expression being compiled
     * @throws CannotCompileException       if generation failed
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ToIteratorCompilerPush");
        compileToIterator(compiler, expression);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);
        // on stack: iterator

        LabelInfo done = methodInfo.newLabel("doneToItr");
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // Keep a copy of the item: one copy is consumed by the null test, the other is appended to
        // the outputter.
        generator.dup();
        generator.ifNull(done.label());

        compiler.generateGetOutputter();
        // Bring the item above the outputter so the stack matches append(item, location, flags).
        generator.swap();
        allocateStatic(compiler, expression.getLocation());
        // Ask the outputter to append the item; the same flag value is pushed for every item in
        // this loop.
        generator.push(524288);
        generator.invokeInstanceMethod(Outputter.class, "append", Item.class, Location.class, int.class);

        generator.goTo(loop);
        methodInfo.placeLabel(done);
        // The loop exits with the null from next() still on the stack, because it was duplicated
        // before the null test; pop it to leave the stack as it was.
        generator.pop();

        // The iterator local is needed only inside this loop, so its slot is freed once the loop
        // is emitted.
        methodInfo.releaseLocal(iterVar);
    }


    /**
     * Compile an expression to produce a Boolean result. This is called when the caller requires
     * the effective boolean value of the compiled expression. The default implementation of this method
     * calls {@link #compileToIterator(CompilerService, Expression)} and returns the EBV of the
     * resulting sequence.
     *
     * @param compiler  the compiler
     * @param expression    the XPath expression being compiled
     * @throws CannotCompileException       if generation failed
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        final LabelInfo end = methodInfo.newLabel("endToIterB");
        final LabelInfo checkNoMoreItems = methodInfo.newLabel("checkNoMoreItems");
        final LabelInfo error = methodInfo.newLabel("error");
        LabelInfo returnFalse = methodInfo.newLabel("false");
        boolean needToCheckForMore = false;

        visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(" + expression + ')');

        // stack: iterator
        compileToIterator(compiler, expression);

        // The iterator is kept in a local so that a second next() can be called later to detect a
        // second item.
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.dup();
        generator.storeLocal(iterVar);

        // stack: first item (null if empty)
        generator.invokeInstanceMethod(SequenceIterator.class, "next");

        // Holds the first item, or null when the sequence is empty; every type test below reloads
        // it from here.
        int itemVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(itemVar);

        // An empty sequence gives false. This test is emitted only when the static cardinality
        // allows zero items; otherwise the first item is taken to exist.
        if (Cardinality.allowsZero(expression.getCardinality())) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test if empty");
            LabelInfo notEmptySequence = methodInfo.newLabel("notEmptySequence");
            generator.loadLocal(itemVar);
            generator.ifNonNull(notEmptySequence.label());
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(notEmptySequence);
        }

        // Handle cases where relationship analysis tells us there are no items in the possible set that can deliver the result

        if (th.relationship(expression.getItemType(), BuiltInAtomicType.BOOLEAN) != Affinity.DISJOINT) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test boolean value");
            generator.loadLocal(itemVar);
            LabelInfo notBoolean = methodInfo.newLabel("notBoolean");
            generator.ifNotInstance(BooleanValue.class, notBoolean);
            generator.loadLocal(itemVar);
            generator.checkClass(BooleanValue.class);
            generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            // With more than one item allowed, a boolean first item is only a result if no second
            // item follows, so control goes to the extra-item check.
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                generator.goTo(checkNoMoreItems);
            } else {
                generator.goTo(end);
            }
            methodInfo.placeLabel(notBoolean);
        }
        if (th.relationship(expression.getItemType(), NumericType.getInstance()) != Affinity.DISJOINT) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test numeric value");
            generator.loadLocal(itemVar);
            LabelInfo notNumeric = methodInfo.newLabel("notNumeric");
            generator.ifNotInstance(NumericValue.class, notNumeric);
            // Only double and float can hold NaN, which counts as false, so this test is skipped
            // for other numeric types.
            if (th.relationship(expression.getItemType(), BuiltInAtomicType.DOUBLE) != Affinity.DISJOINT ||
                    th.relationship(expression.getItemType(), BuiltInAtomicType.FLOAT) != Affinity.DISJOINT) {
                visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test for NaN");
                generator.loadLocal(itemVar);
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "isNaN");
                LabelInfo notNaN = methodInfo.newLabel("notNaN");
                generator.ifFalse(notNaN);
                generator.push(false);
                if (Cardinality.allowsMany(expression.getCardinality())) {
                    needToCheckForMore = true;
                    generator.goTo(checkNoMoreItems);
                } else {
                    generator.goTo(end);
                }

                methodInfo.placeLabel(notNaN);
            }
            generator.loadLocal(itemVar);
            generator.checkClass(NumericValue.class);
            // Comparing with 0 gives 0 exactly for a zero value, which counts as false; any other
            // result counts as true.
            generator.push(0L);
            generator.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
            LabelInfo numericZero = methodInfo.newLabel("numericZero");
            // 153 = IFEQ: jump when the comparison with zero gives 0
            generator.ifZCmp(153, numericZero.label());
            generator.push(true);
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                generator.goTo(checkNoMoreItems);
            } else {
                generator.goTo(end);
            }
            methodInfo.placeLabel(numericZero);
            generator.push(false);
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                generator.goTo(checkNoMoreItems);
            } else {
                generator.goTo(end);
            }
            methodInfo.placeLabel(notNumeric);
        }
        // String, anyURI and untypedAtomic values count as true unless they have zero length.
        if (th.relationship(expression.getItemType(), BuiltInAtomicType.STRING) != Affinity.DISJOINT ||
            th.relationship(expression.getItemType(), BuiltInAtomicType.ANY_URI) != Affinity.DISJOINT ||
            th.relationship(expression.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test string value");
            generator.loadLocal(itemVar);
            LabelInfo notString = methodInfo.newLabel("notString");
            generator.ifNotInstance(StringValue.class, notString);
            generator.loadLocal(itemVar);
            generator.checkClass(StringValue.class);
            generator.invokeInstanceMethod(StringValue.class, "isZeroLength");
            generator.not();
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                generator.goTo(checkNoMoreItems);
            } else {
                generator.goTo(end);
            }
            methodInfo.placeLabel(notString);
        }
        // A node first item makes the result true no matter how many items follow, so this path
        // never runs the extra-item check. When the type cannot be a node, control goes straight
        // to the error.
        Affinity rel = th.relationship(expression.getItemType(), AnyNodeTest.getInstance());
        if (rel == Affinity.SAME_TYPE || rel == Affinity.SUBSUMED_BY) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): node exists");
            generator.push(true);
            generator.goTo(end);
        } else if (rel == Affinity.DISJOINT) {
            generator.goTo(error);
        } else {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test node existence");
            generator.loadLocal(itemVar);
            generator.ifNotInstance(NodeInfo.class, error);
            generator.push(true);
            generator.goTo(end);
        }
        // The extra-item block is emitted only when an atomic branch jumps to it; otherwise its
        // label is never placed.
        if (needToCheckForMore) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): check no more items");
            // either there are two or more items to be tested, or at least one wrong type;
            // so regardless of the answer, we raise an error if there is a second item.
            methodInfo.placeLabel(checkNoMoreItems);
            generator.loadLocal(iterVar);
            generator.invokeInstanceMethod(SequenceIterator.class, "next");
            // With no second item, the boolean already on the stack is the result.
            generator.ifNull(end.label());
            // throw FORG0006
            generator.pop();
            // fall through
        }

        // A first item of an unsupported type, or a second item after an atomic one, raises
        // FORG0006.
        methodInfo.placeLabel(error);
        compiler.generateDynamicError("Effective boolean value is not defined", "FORG0006",
                                          expression.getLocation(), false);

        // This label is never the target of a jump here, and only the fall-through from the error
        // call reaches this push.
        methodInfo.placeLabel(returnFalse);
        generator.push(false);
        // fall through
        visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): return");
        methodInfo.placeLabel(end);
        // The locals are released only once every path has joined at end.
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(itemVar);
    }

    

}
