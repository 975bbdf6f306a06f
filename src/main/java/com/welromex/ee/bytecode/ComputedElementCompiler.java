package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComputedElement;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiler for an element constructor whose name is computed (xsl:element, or a computed element
 * constructor in XQuery). The element is constructed as one with a fixed name, except that the
 * name is evaluated at run time by the instruction.
 */
public class ComputedElementCompiler extends ElementCreatorCompiler {

    /**
     * Leaves the element name, evaluated and resolved against the in-scope namespaces by the
     * instruction, on the stack
     */
    @Override
    protected void pushNodeName(CompilerService compiler, Expression elementCreator) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        allocateStatic(compiler, elementCreator);
        ga.checkClass(ComputedElement.class);
        compiler.generateGetContext();
        // A null NodeInfo is passed. checkcast accepts null, so the cast only gives the value the
        // static type the call needs.
        ga.pushNull();
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(ComputedElement.class, "getElementName", XPathContext.class, NodeInfo.class);
    }

    @Override
    public void identifyExpression(CompilerService compiler, Expression expression, String mode) {
        // The annotation carries the mode, so the generated code for each mode can be told apart.
        visitAnnotation(compiler, "ComputedElement-" + mode);
    }
}
