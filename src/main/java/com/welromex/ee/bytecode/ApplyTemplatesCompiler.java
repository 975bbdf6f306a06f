package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Mode;

/**
 * Compiler for the xsl:apply-templates instruction. It also provides the code that assembles the
 * parameters passed to a template, used by the compilers of other template calls.
 */
public class ApplyTemplatesCompiler extends ToPushCompiler {

    /**
     * The parameters are evaluated in the caller's context; the selected sequence becomes the focus
     * of a new context, in which the rules of the target mode are applied to each item. The tail
     * call that may be left is run here.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        ApplyTemplates apply = (ApplyTemplates) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ApplyTemplatesCompiler-Push");

        // mode = apply.getTargetMode(context)
        allocateStatic(compiler, apply);
        // The mode is resolved at run time from the caller's context, before the new context
        // exists. It is kept in a local because it is needed twice: to set the new context's mode
        // and to find the actor.
        ga.checkClass(ApplyTemplates.class);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(ApplyTemplates.class, "getTargetMode", XPathContext.class);
        int modeVar = methodInfo.allocateLocal(Component.M.class);
        ga.storeLocal(modeVar);

        // Both parameter sets are evaluated before context2 is created, so their expressions see
        // the caller's focus rather than the selected items.
        compileParameterSet(compiler, this, apply.getActualParams());
        int paramsVar = methodInfo.allocateLocal(ParameterSet.class);
        ga.storeLocal(paramsVar);
        compileTunnelParameterSet(compiler, this, apply.getTunnelParams());
        int tunnelVar = methodInfo.allocateLocal(ParameterSet.class);
        ga.storeLocal(tunnelVar);

        // context2 = context.newContext(), with the mode set and the selected items as its focus
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "newContext");
        int context2Var = methodInfo.allocateLocal(XPathContextMajor.class);
        ga.storeLocal(context2Var);
        // The stored mode becomes the current mode of the new context, and the caller's context is
        // left unchanged.
        ga.loadLocal(context2Var);
        ga.loadLocal(modeVar);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setCurrentMode", Component.M.class);
        ga.loadLocal(context2Var);
        compiler.compileToIterator(apply.getSelectExpression());
        // trackFocus makes the selected sequence the focus of context2. Its return value is not
        // needed, so it is popped.
        ga.invokeInstanceMethod(XPathContext.class, "trackFocus", SequenceIterator.class);
        ga.pop();

        // mode.getActor().applyTemplates(params, tunnelParams, null, outputter, context2, location)
        ga.loadLocal(modeVar);
        ga.invokeInstanceMethod(Component.M.class, "getActor");
        ga.loadLocal(paramsVar);
        ga.loadLocal(tunnelVar);
        // Null is passed for the NodeInfo argument.
        ga.pushNull();
        compiler.generateGetOutputter();
        ga.loadLocal(context2Var);
        allocateStatic(compiler, expression.getLocation());
        // The location comes back from the static slot untyped, so it is cast to match the
        // applyTemplates signature.
        ga.checkClass(Location.class);
        ga.invokeInstanceMethod(Mode.class, "applyTemplates", ParameterSet.class, ParameterSet.class, NodeInfo.class,
                Outputter.class, XPathContextMajor.class, Location.class);

        LabelInfo done = methodInfo.newLabel("applyTemplatesDone");
        // Each tail call returns the next one, or null when the chain ends. Running the chain in
        // this loop keeps the Java stack from growing with each call; the final null is popped at
        // the done label.
        LabelInfo loop = methodInfo.placeNewLabel("applyTemplatesTailCalls");
        ga.dup();
        ga.ifNull(done.label());
        ga.invokeInstanceMethod(TailCall.class, "processLeavingTail");
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        ga.pop();

        // All four locals are released only after the loop, because context2 and the mode stay
        // live until applyTemplates has been called.
        methodInfo.releaseLocal(modeVar);
        methodInfo.releaseLocal(paramsVar);
        methodInfo.releaseLocal(tunnelVar);
        methodInfo.releaseLocal(context2Var);
    }

    /**
     * Generate code that evaluates the non-tunnel parameters of a template call (in the caller's
     * context) and leaves the resulting ParameterSet on the stack
     * @param compiler the compiler service
     * @param callCompiler the compiler of the calling instruction
     * @param actualParams the parameters of the call
     */
    public static void compileParameterSet(CompilerService compiler, ExpressionCompiler callCompiler, WithParam[] actualParams) {
        compileParameters(compiler, actualParams, "assembleParams");
    }

    /**
     * Generate code that evaluates the tunnel parameters of a template call (in the caller's
     * context), adding them to the tunnel parameters of the caller, and leaves the resulting
     * ParameterSet on the stack
     * @param compiler the compiler service
     * @param callCompiler the compiler of the calling instruction
     * @param tunnelParams the tunnel parameters of the call
     */
    public static void compileTunnelParameterSet(CompilerService compiler, ExpressionCompiler callCompiler, WithParam[] tunnelParams) {
        compileParameters(compiler, tunnelParams, "assembleTunnelParams");
    }

    private static void compileParameters(CompilerService compiler, WithParam[] params, String method) {
        Generator ga = compiler.getCurrentGenerator();
        compiler.generateGetContext();
        // A null parameter list becomes an empty array, so the assembling method always receives
        // an array.
        allocateStatic(compiler, params == null ? new WithParam[0] : params);
        ga.checkClass(WithParam[].class);
        ga.invokeStaticMethod(Instruction.class, method, XPathContext.class, WithParam[].class);
        // The result is cast so that later code can store it in a ParameterSet local.
        ga.checkClass(ParameterSet.class);
    }
}
