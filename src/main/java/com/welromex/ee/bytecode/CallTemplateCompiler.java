/*
 * Generates bytecode for a call-template instruction in push mode, so the called template's output
 * goes to the current outputter. The emitted code resolves the target component through the call's
 * binding slot and raises XTDE3052 if that component is a hidden abstract one. It then builds a
 * new major context with that component, a stack frame, the local and tunnel parameters and an
 * origin, and invokes expand. Any TailCall that expand returns is run to completion in a loop
 * before control continues.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.NamedTemplate;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TailCall;

/**
 * Compiler used for call-template instructions
 */
public class CallTemplateCompiler extends ToPushCompiler {

    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {

        CallTemplate call = (CallTemplate)expression;

        Generator ga = compiler.getCurrentGenerator();

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();


        visitLineNumber(compiler, ga, expression);

        // Get the target component and check that it is not abstract

        compiler.generateGetContext();
        // getTargetComponent resolves the binding slot against the caller's context at run time;
        // the result is duplicated because isHiddenAbstractComponent consumes one copy.
        ga.push(call.getBindingSlot());
        ga.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class);
        ga.dup();

        ga.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");
        LabelInfo notAbstract = methodInfo.newLabel("notAbstract");

        // On the abstract path the error object is built and then thrown explicitly; the
        // notAbstract label skips both and leaves the component on the stack.
        ga.ifFalse(notAbstract);
        compiler.generateDynamicError(
                "Cannot call an abstract template ("+call.getCalledTemplateName()+") with no implementation", 
                "XTDE3052", expression.getLocation(), false);
        ga.throwException();
        methodInfo.placeLabel(notAbstract);
        // One copy of the component goes to a local for setCurrentComponent below, and the other
        // is turned into its actor.
        ga.dup();
        int targetComponentVar = methodInfo.allocateLocal(NamedTemplate.class);
        ga.storeLocal(targetComponentVar);
        ga.invokeInstanceMethod(Component.class, "getActor");

        // The actor is cast so that getStackFrameMap and expand can be invoked on it as a
        // NamedTemplate.
        ga.checkClass(NamedTemplate.class);

        int templateVar = methodInfo.allocateLocal(NamedTemplate.class);
        ga.storeLocal(templateVar);

        if (call.usesTailRecursion()){
            throw new CannotCompileException("tail recursive call-template", true);
        }

        // Create a new context for the called template

        compiler.generateGetContext();
        // The new major context is derived from the caller's context and kept in a local, because
        // each of the setup steps below loads it again.
        ga.invokeInstanceMethod(XPathContext.class, "newContext");
        int context2Var = methodInfo.allocateLocal(XPathContextMajor.class);

        visitAnnotation(compiler, "CallTemplateCompiler - newMajorContext");

        ga.storeLocal(context2Var);

        // Set the current component

        ga.loadLocal(context2Var);
        ga.loadLocal(targetComponentVar);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setCurrentComponent", Component.class);

        // Allocate a stack frame
        ga.loadLocal(context2Var);
        ga.loadLocal(templateVar);
        ga.invokeInstanceMethod(NamedTemplate.class, "getStackFrameMap");
        // The frame is opened with the called template's own SlotManager, taken from the actor
        // stored above.
        ga.invokeInstanceMethod(XPathContextMajor.class, "openStackFrame", SlotManager.class);

        // Allocate parameters

        ga.loadLocal(context2Var);
        // compileParameterSet leaves a ParameterSet on the stack above the context, and
        // setLocalParameters consumes both; the tunnel parameters below follow the same pattern.
        ApplyTemplatesCompiler.compileParameterSet(compiler, this, call.getActualParams());
        ga.invokeInstanceMethod(XPathContextMajor.class, "setLocalParameters", ParameterSet.class);

        // Allocate tunnel parameters

        ga.loadLocal(context2Var);
        ApplyTemplatesCompiler.compileTunnelParameterSet(compiler, this, call.getTunnelParams());
        ga.invokeInstanceMethod(XPathContextMajor.class, "setTunnelParameters", ParameterSet.class);

        // Preset the context originator
        ga.loadLocal(context2Var);
        // allocateStatic pushes this CallTemplate expression as a constant, which is recorded as
        // the new context's originator.
        allocateStatic(compiler, expression);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", ContextOriginator.class);

        // Expand the called template

        ga.loadLocal(templateVar);
        compiler.generateGetOutputter();
        ga.loadLocal(context2Var);
        // expand consumes the template, the outputter and the new context, and leaves either a
        // TailCall or null.
        ga.invokeInstanceMethod(NamedTemplate.class, "expand", Outputter.class, XPathContext.class);

        LabelInfo callEnd = methodInfo.newLabel("callEnd");
        // Each non-null TailCall is processed by processLeavingTail, and its result is tested
        // again; for example, a chain of two tail calls goes round the loop twice before null
        // exits.
        LabelInfo tailCallLoop = methodInfo.placeNewLabel("loop");
        ga.dup();
        ga.ifNull(callEnd.label());
        ga.invokeInstanceMethod(TailCall.class, "processLeavingTail");
        ga.goTo(tailCallLoop);

        methodInfo.placeLabel(callEnd);
        // Drops the null that ended the loop.
        ga.pop();

        // These slots are handed back for reuse once the call has finished.
        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(templateVar);

    }


}
