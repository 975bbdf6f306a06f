package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.IntegerRange;

/**
 * Compiler for the range expression "m to n": the bounds are computed as long values, and the
 * result is empty if either is empty or if m is greater than n.
 */
public class RangeExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        BinaryExpression range = (BinaryExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo empty = methodInfo.newLabel("emptyRange");
        LabelInfo end = methodInfo.newLabel("endRange");

        // An empty bound unwinds the stack and jumps to the empty result, so "() to 5" gives an
        // empty sequence.
        compiler.compileToPrimitive(range.getLhsExpression(), long.class, new OnEmpty.UnwindAndJump(empty));
        // The bounds are kept in long locals because each is read twice: for the comparison and
        // for the constructor.
        int startVar = ga.newLocal(Type.LONG_TYPE);
        ga.storeLocal(startVar);
        compiler.compileToPrimitive(range.getRhsExpression(), long.class, new OnEmpty.UnwindAndJump(empty));
        int endVar = ga.newLocal(Type.LONG_TYPE);
        ga.storeLocal(endVar);

        ga.loadLocal(startVar);
        ga.loadLocal(endVar);
        // A start greater than the end gives an empty result, as in 5 to 3. Equal bounds give one
        // item, as in 4 to 4.
        ga.ifCmp(Type.LONG_TYPE, Generator.GT, empty.label());

        ga.newInstance(IntegerRange.class);
        ga.dup();
        ga.loadLocal(startVar);
        ga.loadLocal(endVar);
        ga.invokeConstructor(IntegerRange.class, long.class, long.class);
        ga.invokeInstanceMethod(IntegerRange.class, "iterate");
        ga.goTo(end);
        methodInfo.placeLabel(empty);
        ga.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
        // Both paths arrive here with one SequenceIterator on the stack.
        methodInfo.placeLabel(end);
    }
}
