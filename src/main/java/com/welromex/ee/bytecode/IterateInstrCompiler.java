package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for the xsl:iterate instruction, compiled as a loop over the selected items. The
 * labels at the top of the loop and after it are pushed on the stacks of the method info, so that
 * xsl:next-iteration (which sets the parameters and jumps back to the top) and xsl:break (which
 * jumps out, skipping xsl:on-completion) can be compiled as jumps.
 */
public class IterateInstrCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        IterateInstr iterate = (IterateInstr) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "IterateInstrCompiler-Push");

        // bind the initial values of the parameters
        if (iterate.getInitiallyExp() != null) {
            // The initial values of the parameters are bound before the loop starts, in the outer
            // context.
            compiler.compileToPush(iterate.getInitiallyExp());
        }

        // context2 = context.newMinorContext(); focus = context2.trackFocus(select)
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "newMinorContext");
        int context2Var = methodInfo.allocateLocal(XPathContext.class);
        ga.dup();
        ga.storeLocal(context2Var);
        // The select expression is compiled before context2 is registered as the context, so it is
        // evaluated against the outer focus.
        compiler.compileToIterator(iterate.getSelectExpression());
        ga.invokeInstanceMethod(XPathContext.class, "trackFocus", SequenceIterator.class);
        int focusVar = methodInfo.allocateLocal(FocusIterator.class);
        ga.storeLocal(focusVar);

        LabelInfo completion = methodInfo.newLabel("iterateCompletion");
        LabelInfo breakLabel = methodInfo.newLabel("iterateBreak");
        LabelInfo loop = methodInfo.placeNewLabel("iterateLoop");
        methodInfo.getXslIterateLoopLabelStack().push(loop);
        methodInfo.getXslIterateBreakLabelStack().push(breakLabel);
        // From here on, the action is compiled with context2 as its context, so its focus follows
        // the items of the iteration.
        methodInfo.pushContextVariableInfo(context2Var, false);

        ga.loadLocal(focusVar);
        // The item returned is discarded, because the action reads it through the focus of
        // context2.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.ifNull(completion.label());
        compiler.compileToPush(iterate.getActionExpression());
        ga.goTo(loop);

        // These are popped before on-completion is compiled, so on-completion uses the outer
        // context and its jumps do not target this loop.
        methodInfo.popContextVariableInfo();
        methodInfo.getXslIterateLoopLabelStack().pop();
        methodInfo.getXslIterateBreakLabelStack().pop();

        methodInfo.placeLabel(completion);
        if (iterate.getOnCompletion() != null) {
            compiler.compileToPush(iterate.getOnCompletion());
        }
        methodInfo.placeLabel(breakLabel);
        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(focusVar);
    }
}
