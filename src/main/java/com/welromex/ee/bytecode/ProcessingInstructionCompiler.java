package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.ProcessingInstruction;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.s9api.Location;

/**
 * Compiler for processing instruction constructors (xsl:processing-instruction and XQuery computed
 * processing instructions)
 */
public class ProcessingInstructionCompiler extends SimpleNodeConstructorCompiler {

    @Override
    protected boolean isNamedNodeKind() {
        return true;
    }

    /**
     * Leaves the name of the processing instruction on the stack as a String: the value of the name
     * expression with surrounding whitespace removed, which must be an NCName other than "xml"
     */
    @Override
    protected void compileNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
        ProcessingInstruction pi = (ProcessingInstruction) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // An invalid name is XTDE0890 in XSLT and XQDY0041 in XQuery.
        String code = pi.isXSLT() ? "XTDE0890" : "XQDY0041";
        // An empty name expression gives "", which then fails the NCName test.
        compiler.compileToPrimitive(pi.getNameExp(), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        ga.invokeInstanceMethod(Object.class, "toString");
        // Surrounding whitespace is removed before validation, so " foo " is accepted as "foo".
        ga.invokeInstanceMethod(String.class, "trim");
        LabelInfo valid = methodInfo.newLabel("piNameValid");
        LabelInfo notXml = methodInfo.newLabel("piNameNotXml");
        // dup keeps the name on the stack as the result; only the copy is consumed by the test.
        ga.dup();
        ga.invokeStaticMethod(NameChecker.class, "isValidNCName", CharSequence.class);
        ga.ifTrue(valid);
        compiler.generateParameterizedDynamicError(new MessageTemplate(ga,
                "Processing instruction name {$1} is not a valid NCName", -1), code, expression.getLocation(), false);
        methodInfo.placeLabel(valid);
        // The comparison ignores case, so "XML" and "Xml" are rejected too. XQuery uses XQDY0064
        // here rather than XQDY0041.
        ga.dup();
        ga.push("xml");
        ga.invokeInstanceMethod(String.class, "equalsIgnoreCase", String.class);
        ga.ifFalse(notXml);
        compiler.generateDynamicError("A processing instruction must not be named 'xml' in any mixture of case",
                pi.isXSLT() ? "XTDE0890" : "XQDY0064", expression.getLocation(), false);
        methodInfo.placeLabel(notXml);
    }

    /**
     * The content is converted to a String and leading whitespace removed; the sequence "?&gt;" is
     * not allowed in it: XSLT inserts a space to separate the two characters, XQuery raises an error
     */
    @Override
    protected void checkContent(CompilerService compiler, Expression expression) {
        ProcessingInstruction pi = (ProcessingInstruction) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // stripLeading removes only leading whitespace; trailing whitespace is kept.
        ga.invokeInstanceMethod(Object.class, "toString");
        ga.invokeInstanceMethod(String.class, "stripLeading");
        if (pi.isXSLT()) {
            // In XSLT every "?>" becomes "? >"; for example, "a?>b" gives "a? >b".
            ga.push("?>");
            ga.push("? >");
            ga.invokeInstanceMethod(String.class, "replace", CharSequence.class, CharSequence.class);
        } else {
            LabelInfo ok = methodInfo.newLabel("piContentOK");
            // In XQuery the content is kept by the dup, and any "?>" in it raises XQDY0026.
            ga.dup();
            ga.push("?>");
            ga.invokeInstanceMethod(String.class, "contains", CharSequence.class);
            ga.ifFalse(ok);
            compiler.generateDynamicError("Invalid characters (?>) in processing instruction", "XQDY0026",
                    expression.getLocation(), false);
            methodInfo.placeLabel(ok);
        }
    }

    @Override
    protected void pushNode(CompilerService compiler, Expression expression) {
        Generator ga = compiler.getCurrentGenerator();
        // Loc.NONE is passed as the location, so the event carries no source position; the cast
        // matches the Location parameter.
        allocateStatic(compiler, Loc.NONE);
        ga.checkClass(Location.class);
        // ReceiverOption.NONE: no special options for this event.
        ga.push(ReceiverOption.NONE);
        // Expects the outputter, the name and the content already on the stack
        ga.invokeInstanceMethod(Outputter.class, "processingInstruction", String.class, CharSequence.class, Location.class, int.class);
    }
}
