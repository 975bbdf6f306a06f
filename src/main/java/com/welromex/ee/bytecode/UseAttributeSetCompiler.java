/*
 * Emits push-mode code that runs the attribute set bound to a use-attribute-set instruction. It
 * resolves the target component through the binding slot and raises XTDE3052 for a hidden abstract
 * one. It then builds a new major context with that component as current and the instruction as
 * origin, and opens a stack frame. Finally, the attribute set expands into the current outputter.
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
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UseAttributeSet;

public class UseAttributeSetCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Any other expression type throws ClassCastException here, during compilation.
        UseAttributeSet instr = (UseAttributeSet) expression;
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        compiler.generateGetContext();
        generator.push(instr.getBindingSlot());
        generator.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class);

        // error if the target component is a hidden abstract component with no implementation
        generator.dup();
        // The dup keeps the component on the stack beneath the test result for the normal path.
        generator.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");
        LabelInfo notAbstract = methodInfo.newLabel("notAbstract");
        generator.ifFalse(notAbstract);
        compiler.generateDynamicError(
                "Cannot call an abstract attribute-set (" + instr.getTargetAttributeSetName() + ") with no implementation",
                "XTDE3052", expression.getLocation(), false);
        generator.throwException();
        methodInfo.placeLabel(notAbstract);

        // create a new major context with the target as current component
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newContext");
        // With T the component and M the new context, dupX1, dupX2, dup2 and swap turn T M into M
        // M T M M T. setCurrentComponent then consumes M T, leaving spare copies of M.
        generator.dupX1();
        generator.dupX2();
        generator.dup2();
        generator.swap();
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentComponent", Component.class);
        // setOrigin consumes the top M and this instruction, leaving M M T.
        allocateStatic(compiler, expression);
        generator.checkClass(ContextOriginator.class);
        // the use-attribute-set instruction becomes the origin of the new context
        generator.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", ContextOriginator.class);
        generator.invokeInstanceMethod(Component.class, "getActor");
        generator.checkClass(AttributeSet.class);
        generator.dup();
        generator.invokeInstanceMethod(AttributeSet.class, "getStackFrameMap");
        generator.dup();
        LabelInfo haveSlotManager = methodInfo.newLabel("haveSlotManager");
        // A null frame map is replaced by SlotManager.EMPTY, so openStackFrame always receives a
        // SlotManager.
        generator.ifNonNull(haveSlotManager.label());
        generator.pop();
        allocateStatic(compiler, SlotManager.EMPTY);
        methodInfo.placeLabel(haveSlotManager);
        // swap, dupX2 and pop turn M M A S into M A M S; openStackFrame then leaves M A.
        generator.swap();
        generator.dupX2();
        generator.pop();
        generator.invokeInstanceMethod(XPathContextMajor.class, "openStackFrame", SlotManager.class);
        // Reorders to A O M so expand runs with the current outputter and the new context.
        generator.swap();
        compiler.generateGetOutputter();
        generator.swap();
        generator.invokeInstanceMethod(AttributeSet.class, "expand", Outputter.class, XPathContext.class);
    }


}
