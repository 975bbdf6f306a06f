package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.s9api.HostLanguage;

/**
 * An expression compiler that compiles each expression as push-based code:
 * that is, the instruction pushes its results to the current output receiver.
 * Subclasses operating on iterators can make use of this, for example to implement
 * a compileToItem() method for instructions that are designed for write-to-result.
 */
public class ToPushCompiler extends ToIteratorCompiler {

    /**
     * Compile an expression to generate an Iterator over the return value of this expression
     *
     * @param compiler  the compiler
     * @param expression    the XPath expression being compiled
     * @throws CannotCompileException       if generation failed
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The expression is run in push mode into a fresh collector, and the collected items are
        // then read back as an iterator.
        Generator generator = compilePushToSequenceCollector(compiler, expression);
        generator.invokeInstanceMethod(SequenceCollector.class, "iterate");
        // iterator is now on the stack
    }

    /**
     * Compile an expression to push to a SequenceCollector
     *
     * @param compiler  the compiler
     * @param expression    the XPath expression being compiled
     * @throws CannotCompileException       if generation failed
     * @return the generator with the SequenceCollector on the top of stack
     */
    public static Generator compilePushToSequenceCollector(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // Each call gets its own SequenceOutputter from the controller, so nested evaluations do
        // not share a buffer.
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getController");
        generator.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter");
        int seqCollectorVar = methodInfo.allocateLocal(SequenceCollector.class);
        generator.storeLocal(seqCollectorVar);

        // Set the host language in the collector's pipeline
        generator.loadLocal(seqCollectorVar);
        generator.invokeInstanceMethod(SequenceCollector.class, "getPipelineConfiguration");
        // Copy the host language of the compile into the collector's pipeline, so the collected
        // content is built under the same language rules.
        allocateStatic(compiler, compiler.getHostLanguage());
        generator.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", HostLanguage.class);

        // Wrap the collector in a new ComplexContentOutputter and make it the current outputter
        generator.newInstance(ComplexContentOutputter.class);
        generator.dup();
        generator.loadLocal(seqCollectorVar);
        generator.invokeConstructor(ComplexContentOutputter.class, Receiver.class);
        compiler.pushNewOutputterInfo(generator);

        // The compileToPush call is enclosed by the push and pop of the outputter info, so only
        // this body writes to the new outputter.
        compiler.compileToPush(expression);

        compiler.popOutputterInfo();
        generator.loadLocal(seqCollectorVar);
        // The collector is closed before it is read, so iterate() or getFirstItem() sees the
        // finished sequence.
        generator.invokeInstanceMethod(SequenceCollector.class, "close");

        generator.loadLocal(seqCollectorVar);
        return generator;
    }


    /**
     * Compile an expression in 'item' mode
     *
     * @param compiler  the compiler
     * @param expression    the XPath expression being compiled
     * @throws CannotCompileException       if generation failed
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The whole sequence is collected, and then only its first item is used; getFirstItem
        // gives null for an empty result.
        Generator generator = compilePushToSequenceCollector(compiler, expression);
        generator.invokeInstanceMethod(SequenceCollector.class, "getFirstItem");
        // first item is now on the stack
    }
}
