/*
 * Generates byte code that loads the value of a variable reference and adapts it to the form the
 * caller needs: an iterator, a sequence, a single item, items pushed to the outputter, or a
 * boolean. Every path first calls genEvaluateVariable, which leaves exactly one Sequence on the
 * operand stack; each compileTo method then appends the instructions that convert it. Global
 * variables are reached either through the target component in a binding slot or through
 * statically allocated references to the variable and its declaring component. Local variables are
 * read by slot number from the stack frame's value array.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * VariableReferenceCompiler generates Java byte code to evaluate a variable reference.
 *
 */

public class VariableReferenceCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "VariableReferenceCompiler-Iterator");
        genEvaluateVariable(compiler, ga, (VariableReference)expression);
        // Turns the Sequence left by genEvaluateVariable into a SequenceIterator.
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }

    /**
     * Leaves the evaluated Sequence on the stack unchanged, with no conversion step.
     */
    public static void compileToSequence(CompilerService compiler, VariableReference expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "VariableReferenceCompiler-Sequence");
        genEvaluateVariable(compiler, ga, expression);
    }
    /**
     * Generate code to get a variable binding
     * @param compiler the compiler service
     * @param ga generator of byte code
     * @param expression the variable to be evaluated
     */

    public static void genEvaluateVariable(CompilerService compiler, Generator ga, VariableReference expression) {
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        if (expression instanceof GlobalVariableReference){
            GlobalVariableReference varRef = (GlobalVariableReference)expression;
            // A non-negative binding slot means the variable is found at run time through the
            // context's component binding; a negative slot means the binding is fixed at compile
            // time.
            if (varRef.getBindingSlot()>=0) {
                compiler.generateGetContext();   // get the context
                // The context is duplicated because one copy becomes the first argument of
                // evaluateVariable, while the other is consumed by getTargetComponent.
                ga.dup();
                ga.push(varRef.getBindingSlot());
                ga.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class);
                // The test consumes this copy, so the component itself stays on the stack for
                // getActor and evaluateVariable. Stack here: context, component, component.
                ga.dup();
                ga.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");
                LabelInfo notAbstract = methodInfo.newLabel("notAbstract");
                ga.ifFalse(notAbstract);
                compiler.generateDynamicError("Cannot evaluate an abstract variable (" +
                        varRef.getVariableName() + ") with no implementation", "XTDE3052", expression.getLocation(), false);
                // The error built just above is thrown, so this path never falls through to
                // notAbstract.
                ga.throwException();
                methodInfo.placeLabel(notAbstract);
                ga.dup();
                ga.invokeInstanceMethod(Component.class, "getActor");
                ga.checkClass(GlobalVariable.class);
                // With context, component and actor on the stack, dupX2 then pop moves the actor
                // below them, giving actor, context, component, which matches the receiver and
                // argument order of evaluateVariable.
                ga.dupX2();
                ga.pop();
                ga.invokeInstanceMethod(GlobalVariable.class, "evaluateVariable",
                                        XPathContext.class, Component.class);
            } else {
                GlobalVariable var = (GlobalVariable)expression.getBinding();
                // The variable, then the context, then its declaring component are pushed in turn,
                // giving the same receiver, context, component order as the slot path.
                allocateStatic(compiler, var);
                compiler.generateGetContext();   // get the context
                allocateStatic(compiler, var.getDeclaringComponent());
                ga.invokeInstanceMethod(GlobalVariable.class, "evaluateVariable",
                                        XPathContext.class, Component.class);
            }
        } else {
            compiler.generateGetContext();   // get the context
            // Local path: the context is followed to its stack frame, then to its Sequence array,
            // which is indexed by the reference's slot number.
            ga.invokeInstanceMethod(XPathContext.class, "getStackFrame");
            ga.invokeInstanceMethod(StackFrame.class, "getStackFrameValues"); //Returns Sequence[]
            ga.push(((LocalVariableReference)expression).getSlotNumber());
            ga.arrayLoad(Type.getType(Sequence.class));   // Now we have the Sequence on top of the stack

        }

    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "VariableReferenceCompiler-Item");
        genEvaluateVariable(compiler, ga, (VariableReference)expression);
        // Reduces the evaluated Sequence to its first item.
        ga.invokeInstanceMethod(Sequence.class, "head");
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "VariableReferenceCompiler-Push");
        genEvaluateVariable(compiler,ga, (VariableReference)expression);
        // The byte code stack now has a Sequence on it which we must unload
        // and write to the outputter.

        int actualVar = methodInfo.allocateLocal(Sequence.class);
        // The Sequence is kept in a local so that it can be iterated while the loop uses the
        // operand stack.
        ga.storeLocal(actualVar);
        LabelInfo done = methodInfo.newLabel("doneVarRef");

        ga.loadLocal(actualVar);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(itrVar);
        LabelInfo loop = methodInfo.placeNewLabel("loopVarRef");

        ga.loadLocal(itrVar);
        // The loop runs once per item. next returns null at the end, and the dup keeps a copy of
        // the item for the null test.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");  // item is now on top of stack
        ga.dup();
        ga.ifNull(done.label());
        compiler.generateGetOutputter();
        // The outputter is pushed after the item, so the swap puts it below the item as the
        // receiver of append.
        ga.swap();
        ga.invokeInstanceMethod(Outputter.class, "append", Item.class);
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        // Removes the null left by the dup when the loop exits through done.
        ga.pop();
        methodInfo.releaseLocal(itrVar);
        methodInfo.releaseLocal(actualVar);
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ((VariableReference)expression).getBinding();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        visitAnnotation(compiler, "VariableReferenceCompiler-toBoolean");
        ItemType type = expression.getItemType();
        Affinity rel = th.relationship(type, AnyNodeTest.getInstance());
        // A type equal to or subsumed by any node counts as a node, and a disjoint type counts as
        // a non-node. Any other relationship leaves it unknown.
        boolean isNode = rel == Affinity.SAME_TYPE || rel == Affinity.SUBSUMED_BY;
        boolean isNotNode = rel == Affinity.DISJOINT;
        boolean dontKnow = !isNode && !isNotNode;

        // Values that may hold several items, or whose node status is unknown, use the generic
        // conversion in the superclass.
        if (Cardinality.allowsMany(expression.getCardinality()) || dontKnow) {
            super.compileToBoolean(compiler, expression);
        } else {
            genEvaluateVariable(compiler,ga, (VariableReference)expression);
            // The byte code stack now has a Sequence on it, which is reduced to a single item.
            ga.invokeStaticMethod(SequenceTool.class, "asItem", Sequence.class);
            LabelInfo end = methodInfo.newLabel("end");
            // An empty value is represented as null and yields false without reaching the
            // type-specific test.
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("notNull");
                ga.dup();
                ga.ifNonNull(notNull.label());
                ga.pop();
                ga.push(false);
                ga.goTo(end);
                methodInfo.placeLabel(notNull);
            }
            if (isNode) {
                // Any present node has an effective boolean value of true, so the item is
                // discarded and true is pushed.
                ga.pop();
                ga.push(true);
            } else {
                // Boolean-typed values are read directly. Other atomic types fall back to their
                // effective boolean value.
                if (th.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
                    ga.checkClass(BooleanValue.class);
                    ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
                } else {
                    ga.checkClass(AtomicValue.class);
                    ga.invokeInstanceMethod(AtomicValue.class, "effectiveBooleanValue");
                }
            }
            methodInfo.placeLabel(end);
        }
    }
}
