package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.NamespaceConstructor;
import net.sf.saxon.om.NameChecker;

/**
 * Compiler for namespace node constructors (xsl:namespace and XQuery computed namespace
 * constructors)
 */
public class NamespaceConstructorCompiler extends SimpleNodeConstructorCompiler {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    @Override
    protected boolean isNamedNodeKind() {
        return true;
    }

    /**
     * Leaves the prefix on the stack as a String: the value of the name expression with surrounding
     * whitespace removed, which must be empty or an NCName other than "xmlns"
     */
    @Override
    protected void compileNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
        NamespaceConstructor nc = (NamespaceConstructor) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        String code = nc.isXSLT() ? "XTDE0920" : "XQDY0074";
        // An empty name expression gives the zero-length string, which is accepted as the empty
        // prefix. Whitespace is trimmed before any check, so " p " is tested as "p".
        compiler.compileToPrimitive(nc.getNameExp(), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        ga.invokeInstanceMethod(Object.class, "toString");
        ga.invokeInstanceMethod(String.class, "trim");
        LabelInfo valid = methodInfo.newLabel("nsPrefixValid");
        LabelInfo invalid = methodInfo.newLabel("nsPrefixInvalid");
        LabelInfo notXmlns = methodInfo.newLabel("nsPrefixNotXmlns");
        ga.dup();
        ga.invokeInstanceMethod(String.class, "isEmpty");
        // The zero-length prefix skips both checks. Each test consumes one copy, so the prefix
        // itself stays on the stack on every path.
        ga.ifTrue(valid);
        ga.dup();
        ga.invokeStaticMethod(NameChecker.class, "isValidNCName", CharSequence.class);
        ga.ifFalse(invalid);
        ga.dup();
        ga.push("xmlns");
        ga.invokeInstanceMethod(String.class, "equals", Object.class);
        // A prefix equal to "xmlns" falls through to the error; any other valid NCName jumps past
        // it.
        ga.ifFalse(notXmlns);
        methodInfo.placeLabel(invalid);
        // This is reached both for an invalid NCName and for "xmlns". The error code depends on
        // whether the constructor is XSLT or XQuery.
        compiler.generateParameterizedDynamicError(new MessageTemplate(ga,
                "Namespace prefix {$1} is invalid", -1), code, expression.getLocation(), false);
        methodInfo.placeLabel(notXmlns);
        methodInfo.placeLabel(valid);
    }

    /**
     * The namespace URI (the content) is converted to a String, which must not be zero-length
     */
    @Override
    protected void checkContent(CompilerService compiler, Expression expression) {
        NamespaceConstructor nc = (NamespaceConstructor) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The URI is converted before the test, and the String stays on the stack for pushNode.
        ga.invokeInstanceMethod(Object.class, "toString");
        LabelInfo notEmpty = methodInfo.newLabel("nsUriNotEmpty");
        ga.dup();
        ga.invokeInstanceMethod(String.class, "isEmpty");
        ga.ifFalse(notEmpty);
        compiler.generateDynamicError("Cannot bind a namespace prefix to a zero-length URI",
                nc.isXSLT() ? "XTDE0930" : "XQDY0101", expression.getLocation(), false);
        methodInfo.placeLabel(notEmpty);
    }

    /**
     * Expects the outputter, the prefix and the URI on the stack. The xml prefix and the XML
     * namespace must appear only together; then the namespace is written to the outputter.
     */
    @Override
    protected void pushNode(CompilerService compiler, Expression expression) {
        NamespaceConstructor nc = (NamespaceConstructor) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // Test (prefix == "xml") != (uri == XML_NS)
        LabelInfo ok = methodInfo.newLabel("nsXmlOK");
        // Prefix and URI are copied so the originals survive for the final call. The tests are
        // uri.equals(XML_NS) and then, after the swap, prefix.equals("xml").
        ga.dup2();
        ga.push(XML_NS);
        ga.invokeInstanceMethod(String.class, "equals", Object.class);
        ga.swap();
        ga.push("xml");
        ga.invokeInstanceMethod(String.class, "equals", Object.class);
        // Equal booleans pass: both true (prefix xml bound to XML_NS) or both false. Prefix xml
        // with another URI, or another prefix with XML_NS, is thrown as an error.
        ga.ifICmp(Generator.EQ, ok.label());
        // The exception is built from a further copy of prefix and URI, plus the location. With no
        // location, null and line -1 are passed.
        ga.dup2();
        ga.push(nc.isXSLT());
        if (expression.getLocation() != null) {
            ga.push(expression.getLocation().getSystemId());
            ga.push(expression.getLocation().getLineNumber());
        } else {
            ga.pushNull();
            ga.push(-1);
        }
        ga.invokeStaticMethod(Callback.class, "makeXmlNamespaceException", String.class, String.class, boolean.class,
                String.class, int.class);
        ga.throwException();
        methodInfo.placeLabel(ok);
        ga.push(ReceiverOption.NONE);
        ga.invokeInstanceMethod(Outputter.class, "namespace", String.class, String.class, int.class);
    }
}
