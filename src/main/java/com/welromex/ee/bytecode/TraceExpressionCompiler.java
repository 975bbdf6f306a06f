/*
 * Emits code that, at run time, tells the trace listener when evaluation of a traced wrapper
 * starts and ends. Each of the three compile modes follows the same sequence. It fetches the
 * Controller from the dynamic context into a local and emits the guarded enter call. It then
 * compiles the unwrapped child in the same mode and emits the guarded leave call. Whether tracing
 * is active is decided at run time by Controller.isTracing, so the same generated code runs with
 * or without a listener.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComponentTracer;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.Traceable;

/**
 * Bytecode generator for expressions that need to be traced, especially TraceExpression
 * and ComponentTracer
 */
public class TraceExpressionCompiler extends ToIteratorCompiler {

    /**
     * In iterate mode the leave event is emitted as soon as the child's iterator has been built,
     * before any of its items are read.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getController"); // on stack: controller
        // The controller is held in a local because both the enter and the leave code load it
        // again to test isTracing.
        int controllerVar = methodInfo.allocateLocal(Controller.class);
        generator.storeLocal(controllerVar);

        enterTrace(compiler, generator, controllerVar, expression);

        Expression tracedExpression = getTracedExpression(expression);

        // stack: iterator
        compiler.compileToIterator(tracedExpression);
        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        // The iterator is kept in a local rather than on the stack while the leave code runs, and
        // is pushed back afterwards as the result.
        generator.storeLocal(itrVar);

        // Marks the wrapper's line again after the child's code, so the leave code is attributed
        // to the wrapper.
        visitLineNumber(compiler, generator, expression);
        leaveTrace(compiler, generator, controllerVar, expression);

        generator.loadLocal(itrVar);

        // The locals are released only after the iterator has been reloaded, freeing their slots
        // for later code.
        methodInfo.releaseLocal(controllerVar);
        methodInfo.releaseLocal(itrVar);
    }

    /**
     * Unwraps one level: the child of a ComponentTracer or TraceExpression, or the base of any
     * other unary expression. These are tested in that order, and any other expression fails
     * compilation.
     */
    private static Expression getTracedExpression(Expression wrapper) throws CannotCompileException {
        if (wrapper instanceof ComponentTracer) {
            return ((ComponentTracer)wrapper).getChild();
        } else if (wrapper instanceof TraceExpression) {
            return ((TraceExpression)wrapper).getChild();
        } else if (wrapper instanceof UnaryExpression) {
            return ((UnaryExpression)wrapper).getBaseExpression();
        } else {
            throw new CannotCompileException();
        }
    }

    /**
     * Same sequence as iterate mode, but the child is compiled to a single item, held in an Item
     * local across the leave code.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getController"); // on stack: controller
        int controllerVar = methodInfo.allocateLocal(Controller.class);
        generator.storeLocal(controllerVar);

        enterTrace(compiler, generator, controllerVar, expression);

        Expression tracedExpression = getTracedExpression(expression);

        // stack: item
        compiler.compileToItem(tracedExpression);
        int itemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemVar);

        visitLineNumber(compiler, generator, expression);
        leaveTrace(compiler, generator, controllerVar, expression);

        generator.loadLocal(itemVar);

        methodInfo.releaseLocal(itemVar);
        methodInfo.releaseLocal(controllerVar);
    }

    /**
     * Push mode leaves no value on the stack, so only the controller needs a local, and the
     * child's output is pushed between the enter and leave calls.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getController"); // on stack: controller
        int controllerVar = methodInfo.allocateLocal(Controller.class);
        generator.storeLocal(controllerVar);

        enterTrace(compiler, generator, controllerVar, expression);

        Expression tracedExpression = getTracedExpression(expression);

        compiler.compileToPush(tracedExpression);

        visitLineNumber(compiler, generator, expression);
        leaveTrace(compiler, generator, controllerVar, expression);

        methodInfo.releaseLocal(controllerVar);
    }

    /**
     * Emits code that, when tracing is on, calls enter on the trace listener with instrInfo, an
     * empty map and the current context; when it is off, the IFEQ jump skips all of it.
     */
    public void enterTrace(CompilerService compiler, Generator generator, int controllerVar, Traceable instrInfo) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notTracing1 = methodInfo.newLabel("notTracing1");
        generator.loadLocal(controllerVar);
        generator.invokeInstanceMethod(Controller.class, "isTracing");
        // 153 = IFEQ: skip when not tracing
        generator.ifZCmp(153, notTracing1.label());
        generator.loadLocal(controllerVar);
        generator.invokeInstanceMethod(Controller.class, "getTraceListener");
        allocateStatic(compiler, instrInfo);
        // The map is created once, while this code is compiled, and handed to allocateStatic
        // rather than being built on each evaluation.
        allocateStatic(compiler, new HashMap<>());
        compiler.generateGetContext();
        generator.invokeInstanceMethod(TraceListener.class, "enter", Traceable.class, Map.class, XPathContext.class);
        methodInfo.placeLabel(notTracing1);
    }

    /**
     * Mirrors enterTrace with the same isTracing guard, but calls leave with instrInfo alone.
     */
    public void leaveTrace(CompilerService compiler, Generator generator, int controllerVar, Traceable instrInfo) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notTracing2 = methodInfo.newLabel("notTracing2");
        generator.loadLocal(controllerVar);
        generator.invokeInstanceMethod(Controller.class, "isTracing");
        // 153 = IFEQ: skip when not tracing
        generator.ifZCmp(153, notTracing2.label());
        generator.loadLocal(controllerVar);
        generator.invokeInstanceMethod(Controller.class, "getTraceListener");
        allocateStatic(compiler, instrInfo);
        generator.invokeInstanceMethod(TraceListener.class, "leave", Traceable.class);
        methodInfo.placeLabel(notTracing2);
    }
}
