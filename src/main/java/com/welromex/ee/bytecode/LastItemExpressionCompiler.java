package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for an expression that selects the last item of a sequence, such as $s[last()]
 */
public class LastItemExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.compileToIterator(((UnaryExpression) expression).getBaseExpression());
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        int lastVar = methodInfo.allocateLocal(Item.class);
        // This starts as null so that an empty sequence yields null, the empty result.
        ga.pushNull();
        ga.storeLocal(lastVar);
        LabelInfo done = methodInfo.newLabel("lastItemDone");
        LabelInfo loop = methodInfo.placeNewLabel("lastItemLoop");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // Every item is read and only the latest is kept, so the whole sequence is consumed. The
        // copy left at done is the null end marker, which is popped there.
        ga.dup();
        ga.ifNull(done.label());
        ga.storeLocal(lastVar);
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        ga.pop();
        ga.loadLocal(lastVar);
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(lastVar);
    }
}
