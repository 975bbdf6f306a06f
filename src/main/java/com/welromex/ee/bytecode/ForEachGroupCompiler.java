package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.rules.Rule;

/**
 * Compiler for the xsl:for-each-group instruction. The groups are formed by the instruction's
 * group iterator, which becomes the current group iterator and the focus of a new context; the
 * action is compiled as the body of a loop over the groups. Groups that are to be sorted, and
 * groups processed in an xsl:fork, are handled by the instruction itself.
 */
public class ForEachGroupCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        ForEachGroup feg = (ForEachGroup) expression;
        visitAnnotation(compiler, "ForEachGroupCompiler-Push");
        // Sorted groups and groups in a fork need the instruction's own evaluation, so the whole
        // instruction is run with its tail calls.
        if (feg.getSortKeyDefinitions() != null || feg.isInFork()) {
            compileProcessLeavingTail(compiler, expression);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // context2 = context.newContext()
        compiler.generateGetContext();
        // A new context is used so that setting the current group, template rule and focus leaves
        // the caller's context unchanged.
        ga.invokeInstanceMethod(XPathContext.class, "newContext");
        int context2Var = methodInfo.allocateLocal(XPathContextMajor.class);
        ga.storeLocal(context2Var);

        // groups = feg.getGroupIterator(select, context2)
        allocateStatic(compiler, feg);
        ga.checkClass(ForEachGroup.class);
        allocateStatic(compiler, feg.getSelectExpression());
        ga.checkClass(Expression.class);
        ga.loadLocal(context2Var);
        ga.invokeInstanceMethod(ForEachGroup.class, "getGroupIterator", Expression.class, XPathContext.class);
        int groupsVar = methodInfo.allocateLocal(GroupIterator.class);
        ga.storeLocal(groupsVar);

        ga.loadLocal(context2Var);
        ga.loadLocal(groupsVar);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setCurrentGroupIterator", GroupIterator.class);
        ga.loadLocal(context2Var);
        // Within the groups there is no current template rule.
        ga.pushNull();
        ga.checkClass(Rule.class);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);
        ga.loadLocal(context2Var);
        ga.loadLocal(groupsVar);
        // The group iterator becomes the focus of context2. The returned FocusIterator is advanced
        // instead of the group iterator, so that the context item and position follow each group.
        ga.invokeInstanceMethod(XPathContext.class, "trackFocus", SequenceIterator.class);
        int focusVar = methodInfo.allocateLocal(FocusIterator.class);
        ga.storeLocal(focusVar);

        // for each group, process the action with context2 as the context
        LabelInfo done = methodInfo.newLabel("groupsDone");
        LabelInfo loop = methodInfo.placeNewLabel("groupLoop");
        ga.loadLocal(focusVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // When no groups are left, next() returns null and the loop ends.
        ga.ifNull(done.label());
        // The action is compiled with context2 as its context. The pop afterwards restores the
        // outer context for the code that follows.
        methodInfo.pushContextVariableInfo(context2Var, false);
        compiler.compileToPush(feg.getActionExpression());
        methodInfo.popContextVariableInfo();
        ga.goTo(loop);
        methodInfo.placeLabel(done);

        // The locals are released only after the loop, because the loop body reads them on every
        // pass.
        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(groupsVar);
        methodInfo.releaseLocal(focusVar);
    }
}
