/*
 * Supplies the element-specific steps of element construction when the element name is known at
 * compile time. The name is embedded as a static constant, and each namespace binding held on the
 * instruction becomes its own Outputter.namespace call. The generated code is labelled with the
 * element's display name.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;

/**
 * Bytecode generator for FixedElement (for instructions where the element name is known statically)
 */

public class FixedElementCompiler extends ElementCreatorCompiler {

    @Override
    protected void pushNodeName(CompilerService compiler,
                                Expression instruction) throws CannotCompileException {
        NodeName fixedNodeName = ((FixedElement) instruction).getElementName();
        allocateStatic(compiler, fixedNodeName);
    }

    @Override
    protected void outputNamespaceNodes(CompilerService compiler, Expression instruction) {
        FixedElement instr = (FixedElement) instruction;
        NamespaceMap activeNamespaces = instr.getActiveNamespaces();
        Generator generator = compiler.getCurrentGenerator();
        // A null map emits no namespace calls; otherwise the loop unrolls at compile time into one
        // outputter fetch and call per binding, so two bindings give two calls.
        if (activeNamespaces != null) {
            for (NamespaceBinding ns : activeNamespaces) {
                compiler.generateGetOutputter();
                generator.push(ns.getPrefix());
                generator.push(ns.getURI());
                generator.push(ReceiverOption.NONE);
                generator.invokeInstanceMethod(Outputter.class, "namespace",
                                               String.class, String.class, int.class);
            }
        }
    }


    @Override
    public void identifyExpression(CompilerService compiler, Expression expression, String evalMode) {
        visitAnnotation(compiler, "FixedElement-"+ ((FixedElement)expression).getElementName().getDisplayName());
    }

}
