/*
 * Emits JVM bytecode for a context-switching path expression, where a select expression supplies
 * items and an action expression is evaluated once per item, either as an iterator or in push
 * mode. In iterator mode, a context-free slash whose step is an axis becomes a MappingIterator
 * driven by a generated axis mapping class. Every other case becomes a ContextMappingIterator
 * driven by a generated context mapping class and a fresh minor context that tracks the start
 * items. Each generated class is written, verified, loaded and instantiated at compile time, then
 * handed to allocateStatic. Push mode instead emits an inline loop in the caller's method.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledAxisMappingFunction;
import com.welromex.ee.bytecode.map.CompiledContextMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.Method;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.AxisIterator;

public class SlashExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expr)
            throws CannotCompileException {

        // Both casts require expr to be a ContextSwitchingExpression. The start items come from
        // the select expression, and the step is the action run against each of them.
        Expression start = ((ContextSwitchingExpression) expr).getSelectExpression();
        Expression step = ((ContextSwitchingExpression) expr).getActionExpression();
        Generator ga = compiler.getCurrentGenerator();


        visitAnnotation(compiler, "SlashExpressionCompiler-Iterator");
        visitLineNumber(compiler, ga, expr);

        // The MappingIterator path needs all three conditions. A SlashExpression that is not
        // context-free or whose step is not an AxisExpression, and any other
        // ContextSwitchingExpression, take the general path.
        if (expr instanceof SlashExpression && ((SlashExpression) expr).isContextFree() && step instanceof AxisExpression) {
            // context-free axis step: map each start item to an axis iterator with a MappingIterator
            ga.newInstance(MappingIterator.class);
            // The dup keeps one reference to the new MappingIterator on the stack after the
            // constructor consumes the other, so the iterator is the value this code leaves
            // behind.
            ga.dup();
            compiler.compileToIterator(start);
            CompiledAxisMappingFunction fn = generateAxisMappingFunction(compiler, (AxisExpression) step);
            // The constructor call that follows takes the mapping function as its second argument,
            // so the static allocation must leave that object on the operand stack, above the
            // start iterator.
            allocateStatic(compiler, fn);
            ga.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);
        } else {
            ga.newInstance(ContextMappingIterator.class);
            ga.dup();
            // Generated before the context code so that the function object sits under the minor
            // context, matching the constructor's argument order of ContextMappingFunction then
            // XPathContext.
            CompiledContextMappingFunction contextMapFunc = generateMappingFunction(compiler, ((ContextSwitchingExpression) expr).getActionExpression());
            allocateStatic(compiler, contextMapFunc);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "newMinorContext");
            // One copy of the minor context is consumed as the receiver of setCurrentIterator, and
            // the other stays as the constructor's context argument. Before the final constructor
            // call the stack holds the new iterator, its duplicate, the function and the minor
            // context.
            ga.dup();
            // Wrapping the start iterator in a FocusTrackingIterator and installing it in the
            // minor context gives the action its context item and position as the mapping iterator
            // advances.
            ga.newInstance(FocusTrackingIterator.class);
            ga.dup();
            compiler.compileToIterator(start);
            ga.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);
            ga.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);
            ga.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);
        }
    }

    /**
     * Generate an object which implements ContextMappingFunction
     *
     * @param compiler the compiler service
     * @param step     the action expression (step) to be executed
     * @return the generated ContextMappingFunction object
     * @throws CannotCompileException if the step cannot be compiled
     */

    public static CompiledContextMappingFunction generateMappingFunction(
            CompilerService compiler, Expression step)
            throws CannotCompileException {

        compiler.checkMaxClassesLimit();
        final int flags = compiler.getFlags();
        ClassWriter cw = new ClassWriter(flags);
        ClassVisitor cv = cw;
        String className = "gen_SlashContextMappingFunction_" + CompilerService.getUniqueNumber();
        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        cv.visitSource(step.getLocation().getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null,
                "com/welromex/ee/bytecode/map/CompiledContextMappingFunction", new String[0]);

        compiler.pushNewClassInfo(className, CompiledContextMappingFunction.class, cw);

        // Generate constructor
        Method m = Method.getMethod("void <init> ()");
        // A public no-argument constructor that only calls the superclass constructor; the
        // newInstance call at the end needs it.
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(CompiledContextMappingFunction.class), m);
        ga.returnValue();
        ga.endMethod();

        // Generate the map() method

        m = Method.getMethod("net.sf.saxon.om.SequenceIterator map(net.sf.saxon.expr.XPathContext)");
        visitAnnotation(compiler, "SlashExpressionCompiler - map");
        ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
        // Pushing method info for map makes the nested compile of the step emit into this method.
        // Popping it after endMethod returns the compiler to the caller's method.
        compiler.pushNewMethodInfo(ga, true, 0, -1);
        visitLineNumber(compiler, ga, step);
        // The step's iterator is left on the stack and returned as the result of map, which
        // receives a context for each start item.
        compiler.compileToIterator(step);
        ga.returnValue();
        ga.endMethod();
        compiler.popCurrentMethodInfo();

        cv.visitEnd();

        verify(cw, "Step expression at line " + step.getLocation().getLineNumber(), compiler.isDebugByteCode());
        Class mappingFunction = compiler.makeClass(cw, className);

        try {
            return (CompiledContextMappingFunction) mappingFunction.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CannotCompileException(step, e.getMessage());
        }
    }

    /**
     * Builds a class extending CompiledAxisMappingFunction whose map method takes a single item
     * and returns the iterator for the step's axis and node test, starting from that item. Unlike
     * generateMappingFunction, it compiles no nested expression and takes no context.
     */
    private static CompiledAxisMappingFunction generateAxisMappingFunction(
            CompilerService compiler, AxisExpression step)
            throws CannotCompileException {


        compiler.checkMaxClassesLimit();
        final int flags = compiler.getFlags();
        ClassWriter cw = new ClassWriter(flags);
        ClassVisitor cv = cw;
        String className = "gen_AxisMappingFunction_" + CompilerService.getUniqueNumber();
        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        cv.visitSource(step.getLocation().getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null,
                "com/welromex/ee/bytecode/map/CompiledAxisMappingFunction", new String[0]);

        compiler.pushNewClassInfo(className, CompiledAxisMappingFunction.class, cw);

        // Generate constructor

        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(CompiledAxisMappingFunction.class), m);
        ga.returnValue();
        ga.endMethod();

        // Generate the map() method

        m = Method.getMethod("net.sf.saxon.tree.iter.AxisIterator map(net.sf.saxon.om.Item)");
        visitAnnotation(compiler, "SlashExpressionCompiler - axisMap");
        ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
        compiler.pushNewMethodInfo(ga, false, 0, -1);
        visitLineNumber(compiler, ga, step);
        // Argument 0 is the item passed to map; the axis code emitted next navigates from it.
        ga.loadArg(0);
        AxisExpressionCompiler.iterate(compiler, step.getAxis(), step.getNodeTest());
        // The cast is needed because the declared return type is AxisIterator, and the verifier
        // checks it against whatever type the axis code leaves.
        ga.checkClass(AxisIterator.class);
        ga.returnValue();
        ga.endMethod();
        compiler.popCurrentMethodInfo();

        cv.visitEnd();

        verify(cw, "Step expression at line " + step.getLocation().getLineNumber(), compiler.isDebugByteCode());
        Class mappingFunction = compiler.makeClass(cw, className);

        try {
            return (CompiledAxisMappingFunction) mappingFunction.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CannotCompileException(step, e.getMessage());
        }
    }


    /**
     * Generate code for a compiled slash expression in push mode
     *
     * @param expr  the slash expression
     * @param compiler the compiler service
     * @throws CannotCompileException if the expression cannot be compiled
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expr)
            throws CannotCompileException {

        Expression select = ((ContextSwitchingExpression) expr).getSelectExpression();
        Expression action = ((ContextSwitchingExpression) expr).getActionExpression();

        // Generates:
        //   context2 = context.newMinorContext();
        //   iter = new FocusTrackingIterator(select.iterator());
        //   context2.setCurrentIterator(iter);
        //   while (iter.next() != null) {
        //     action();   // evaluated with context2 as the context
        //   }

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SlashExpressionCompiler-Push");
        visitLineNumber(compiler, ga, expr);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "newMinorContext");
        int context2Var = methodInfo.allocateLocal(XPathContext.class);
        visitAnnotation(compiler, "SlashExpressionCompiler - newMinorContext");
        // The minor context is kept in a local because the action reads it on every iteration,
        // long after this setup.
        ga.storeLocal(context2Var);

        ga.loadLocal(context2Var);

        ga.newInstance(FocusTrackingIterator.class);
        ga.dup();
        compiler.compileToIterator(select);
        ga.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.dup();
        ga.storeLocal(iterVar);

        ga.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);

        // Until it is popped after the loop, code compiled for the action uses the minor context
        // as its context.
        methodInfo.pushContextVariableInfo(context2Var, false);
        LabelInfo forEachDone = methodInfo.newLabel("forEachDone");
        LabelInfo loop = methodInfo.placeNewLabel("forEachLoop");

        ga.loadLocal(iterVar);
        ga.showObjectVariable(compiler, "forEachSelectIterator", iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // ifNull consumes the item returned by next, so the action does not receive it on the
        // stack; it sees the current item through the minor context's focus iterator. The null
        // returned at the end of the sequence exits the loop.
        ga.ifNull(forEachDone.label());
        visitAnnotation(compiler, "SlashExpressionCompiler - compileAction");
        compiler.compileToPush(action);

        ga.goTo(loop);

        methodInfo.placeLabel(forEachDone);

        // NOTE: we assume that the action leaves no state on the stack.

        methodInfo.popContextVariableInfo();
        // Locals are released only after the loop's exit label, so both slots stay reserved across
        // every iteration of the action's code.
        methodInfo.releaseLocal(context2Var);

        methodInfo.releaseLocal(iterVar);

    }

}
