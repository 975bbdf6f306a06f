package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import java.util.EnumSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;

/**
 * Compile a call on the count() function. If the iterator over the argument can report its
 * length (a LastPositionFinder) the length is taken from it; otherwise the items are read and
 * counted.
 */
public class CountCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // count() never yields an empty sequence, so no onEmpty rule is needed when a long is
        // required.
        compileToPrimitive(compiler, expression, long.class, null);
        compiler.getCurrentGenerator().invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
    }

    /**
     * The count is computed as a long and converted if an int or double is required; other classes
     * are derived from the item
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        // Only numeric results are computed directly; other classes go through the item result of
        // the superclass.
        if (requiredClass != long.class && requiredClass != int.class && requiredClass != double.class) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CountCompiler");

        Expression arg = ((SystemFunctionCall) expression).getArg(0);
        compiler.compileToIterator(arg);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        // The count starts at 0, so an empty argument gives 0.
        int countVar = ga.newLocal(Type.LONG_TYPE);
        ga.push(0L);
        ga.storeLocal(countVar);

        LabelInfo done = methodInfo.newLabel("doneCount");
        // The fast path is emitted only when the argument could give a LastPositionFinder; at run
        // time the iterator's properties decide whether it is taken.
        if (maybeLastPositionFinder(arg)) {
            LabelInfo notLastFinder = methodInfo.newLabel("notLastFinder");
            ga.loadLocal(iterVar);
            ga.invokeInstanceMethod(SequenceIterator.class, "getProperties");
            allocateStatic(compiler, SequenceIterator.Property.LAST_POSITION_FINDER);
            ga.invokeInstanceMethod(EnumSet.class, "contains", Object.class);
            ga.ifFalse(notLastFinder);
            ga.loadLocal(iterVar);
            ga.checkClass(LastPositionFinder.class);
            ga.invokeInstanceMethod(LastPositionFinder.class, "getLength");
            // getLength() returns an int and is widened to the long count; the items are not read.
            ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
            ga.storeLocal(countVar);
            ga.goTo(done);
            methodInfo.placeLabel(notLastFinder);
        }
        // Slow path: each next() that returns an item adds 1 until the iterator returns null.
        LabelInfo loop = methodInfo.placeNewLabel("loopCount");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.ifNull(done);
        ga.loadLocal(countVar);
        ga.push(1L);
        ga.math(Generator.ADD, Type.LONG_TYPE);
        ga.storeLocal(countVar);
        ga.goTo(loop);
        methodInfo.placeLabel(done);

        ga.loadLocal(countVar);
        if (requiredClass != long.class) {
            // The count is converted from long only when an int or double is required.
            ga.cast(Type.LONG_TYPE, Type.getType(requiredClass));
        }
        methodInfo.releaseLocal(iterVar);
    }

    /**
     * Ask whether the iterator over the value of an expression may be able to report its length
     * directly (a LastPositionFinder). That is possible for values already held in memory: literals,
     * variable values, and sorted sequences. Code relying on the answer must still test the
     * iterator's properties at run time.
     * @param exp the expression
     * @return false if the iterator is known not to be a LastPositionFinder
     */
    public static boolean maybeLastPositionFinder(Expression exp) {
        // A true answer only means that the fast path is worth emitting; false means it is left
        // out entirely.
        return exp instanceof Literal || exp instanceof VariableReference ||
                exp instanceof DocumentSorter || exp instanceof SortExpression;
    }
}
