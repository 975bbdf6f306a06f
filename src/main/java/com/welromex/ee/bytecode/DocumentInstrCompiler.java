package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.TextFragmentValue;

/**
 * Compiler for DocumentInstr
 */

public class DocumentInstrCompiler extends ToPushCompiler {

    /**
     * Default constructor for the compiler
     */

    public DocumentInstrCompiler() {}

    /**
     * Compile the expression so that is writes its result to the current Outputter
     *
     * @param compiler   encapsulates the byte code generation mechanism
     * @param expression the expression to be compiled
     * @throws CannotCompileException
     *          if the compilation is not possible for some reason
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "DocumentInstrCompiler-Push");
        visitLineNumber(compiler, ga, expression);
        DocumentInstr instr = (DocumentInstr)expression;
        // Type-preserving non-text content is pushed straight into the current Outputter as a
        // start/end document pair, so no intermediate tree is built; every other case builds the
        // document first and then appends it.
        if (instr.isPreservingTypes() && (!instr.isTextOnly())){
            compiler.generateGetOutputter();
            ga.push(ReceiverOption.NONE);  // option flags
            ga.invokeInstanceMethod(Outputter.class, "startDocument", Integer.TYPE);
            compiler.compileToPush(instr.getContentExpression());
            compiler.generateGetOutputter();
            ga.invokeInstanceMethod(Outputter.class, "endDocument");
        } else {
            LabelInfo nonNull = methodInfo.newLabel("docNonNull");
            LabelInfo docDone = methodInfo.newLabel("docDone");
            compileToItem(compiler, instr);
            // The item is duplicated so one copy can be tested for null and the other kept for the
            // append; when the item is null that copy is popped and nothing is written.
            ga.dup();
            ga.ifNonNull(nonNull.label());
            ga.pop();
            ga.goTo(docDone);
            methodInfo.placeLabel(nonNull);
            // append the constructed document to the current Outputter
            compiler.generateGetOutputter();
            // The swap puts the Outputter beneath the document, giving the receiver-first argument
            // order that append expects.
            ga.swap();
            allocateStatic(compiler, instr.getLocation());

            // This option bit value is passed unchanged to append alongside the document and its
            // location.
            ga.push(524288);  // receiver option flags
            ga.invokeInstanceMethod(Outputter.class, "append", Item.class, Location.class, Integer.TYPE);
            methodInfo.placeLabel(docDone);
        }
    }

    /**
    * Create the expression in the form of a tree
    * @param compiler encapsulates the byte code generation mechanism
    * @param expression the expression to be compiled
    */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compiler.getConfiguration();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "DocumentInstrCompiler-Item");
        visitLineNumber(compiler, ga, expression);
        DocumentInstr instr = (DocumentInstr)expression;
        // A text-only document is represented as a text fragment built from a single string rather
        // than as a full tree.
        if (instr.isTextOnly()) {
            allocateStatic(compiler, compiler.getConfiguration());
            // When the content is constant, its string is pushed directly and no loop is
            // generated.
            if (instr.getConstantText() != null) {
                ga.push(instr.getConstantText().toString());
            } else {
                // concatenate the string values of the content items into a buffer
                int fsbVar = methodInfo.allocateLocal(FastStringBuffer.class);
                int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
                ga.newInstance(FastStringBuffer.class);
                ga.dup();
                // This is only the buffer's starting capacity; longer content still appends
                // correctly.
                ga.push(FastStringBuffer.C64);
                ga.invokeConstructor(FastStringBuffer.class, Integer.TYPE);
                ga.storeLocal(fsbVar);
                compiler.compileToIterator(instr.getContentExpression());
                ga.storeLocal(iterVar);
                LabelInfo loopDone = methodInfo.newLabel("docLoopDone");
                LabelInfo loop = methodInfo.placeNewLabel("docLoop");
                ga.loadLocal(iterVar);
                ga.invokeInstanceMethod(SequenceIterator.class, "next");
                // next() returns null at the end of the sequence; the duplicate is compared with
                // null, and the copy left on the stack on exit is popped at loopDone.
                ga.dup();
                ga.ifNull(loopDone.label());
                ga.invokeInstanceMethod(Item.class, "getStringValueCS");
                // Loading the buffer and swapping puts the receiver below the string value, the
                // order that append(CharSequence) needs.
                ga.loadLocal(fsbVar);
                ga.swap();
                ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);
                ga.goTo(loop);
                methodInfo.placeLabel(loopDone);
                ga.pop();
                ga.loadLocal(fsbVar);
                ga.invokeInstanceMethod(FastStringBuffer.class, "condense");
                methodInfo.releaseLocal(fsbVar);
                methodInfo.releaseLocal(iterVar);
            }
            // Stack order for makeTextFragment is the Configuration pushed at the start of the
            // branch, then the text, then the base URI.
            ga.push(instr.getStaticBaseURIString());
            ga.invokeStaticMethod(TextFragmentValue.class, "makeTextFragment",
                    Configuration.class, CharSequence.class, String.class);
        } else {

            // create and configure a Builder for the new document
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            ga.invokeInstanceMethod(Controller.class, "makeBuilder");
            // Each setter returns void, so the Builder is duplicated before every call to keep one
            // reference on the stack.
            ga.dup();
            ga.push(false);
            ga.invokeInstanceMethod(Builder.class, "setUseEventLocation", Boolean.TYPE);
            ga.dup();
            ga.push(instr.getStaticBaseURIString());
            ga.invokeInstanceMethod(Builder.class, "setBaseURI", String.class);
            ga.dup();
            ga.push(false);
            ga.invokeInstanceMethod(Builder.class, "setTiming", Boolean.TYPE);

            // This copy of the Builder is the receiver for setPipelineConfiguration below.
            ga.dup();

            // give the Builder a new pipeline configuration with the package's host language
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            ga.invokeInstanceMethod(Controller.class, "makePipelineConfiguration");
            ga.dup();
            allocateStatic(compiler, instr.getPackageData().getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", HostLanguage.class);
            ga.invokeInstanceMethod(Receiver.class, "setPipelineConfiguration", PipelineConfiguration.class);

            // wrap the Builder in a validating receiver and make it the current Outputter
            ga.dup();
            allocateStatic(compiler, instr.getValidationOptions());
            ga.invokeStaticMethod(ComplexContentOutputter.class, "makeComplexContentReceiver", Receiver.class, ParseOptions.class);
            // The content is compiled with the validating receiver as the current Outputter; it is
            // popped only after close, so later code writes to the outer Outputter again.
            compiler.pushNewOutputterInfo(ga);

            compiler.generateGetOutputter();
            // The sequence is open, startDocument, content, endDocument, close; the root is read
            // from the Builder only after close.
            ga.invokeInstanceMethod(Outputter.class, "open");


            compiler.generateGetOutputter();
            ga.push(ReceiverOption.NONE);  // option flags
            ga.invokeInstanceMethod(Outputter.class, "startDocument", Integer.TYPE);
            compiler.compileToPush(instr.getContentExpression());
            compiler.generateGetOutputter();
            ga.invokeInstanceMethod(Outputter.class, "endDocument");

            compiler.generateGetOutputter();
            ga.invokeInstanceMethod(Outputter.class, "close");
            compiler.popOutputterInfo();

            ga.invokeInstanceMethod(Builder.class, "getCurrentRoot");
        }
    }

    /**
     * Compile the expression so as to return an iterator over the result
     *
     * @param compiler  encapsulates the byte code generation mechanism
     * @param expression the expression to be compiled
     * @throws CannotCompileException
     *          if the compilation is not possible for some reason
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        DocumentInstr documentInstr = (DocumentInstr) expression;
        visitAnnotation(compiler, "DocumentInstrCompiler-Iter");
        // EVALUATE_METHOD means the instruction evaluates to a single item, so the iterator wraps that item;
        // ITERATE_METHOD means iterate() is not implemented and the generated code throws.
        int m = documentInstr.getImplementationMethod();
        LabelInfo notNull = methodInfo.newLabel("notNullDocInstr");
        LabelInfo end = methodInfo.newLabel("endDocInstr");
        if ((m & Expression.EVALUATE_METHOD) != 0) {
            compileToItem(compiler, expression);
            // A null item becomes an empty iterator instead of a singleton holding null.
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
            ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
            methodInfo.placeLabel(end);
        } else if ((m & Expression.ITERATE_METHOD) != 0) {
            ga.throwException(Type.getType(AssertionError.class), "iterate() is not implemented in the subclass ");
        } else {
            // evaluate by sending the output to a sequence-collector
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            // Without bits 1 or 2, the instruction is pushed into a sequence collector and then
            // iterated.
            ga.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter");
            int seqCollectorVar  = methodInfo.allocateLocal(SequenceCollector.class);
            ga.storeLocal(seqCollectorVar);
            ga.loadLocal(seqCollectorVar);
            ga.invokeInstanceMethod(SequenceCollector.class, "getPipelineConfiguration");
            allocateStatic(compiler, documentInstr.getPackageData().getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", HostLanguage.class);
            ga.loadLocal(seqCollectorVar);
            // The collector is the current Outputter only while the content is compiled; it is
            // closed before iterate so that all output is complete.
            compiler.pushNewOutputterInfo(ga);
            compileToPush(compiler, documentInstr);
            compiler.popOutputterInfo();
            ga.loadLocal(seqCollectorVar);
            ga.invokeInstanceMethod(SequenceCollector.class, "close");
            ga.loadLocal(seqCollectorVar);
            ga.invokeInstanceMethod(SequenceCollector.class, "iterate");
        }
    }

}
