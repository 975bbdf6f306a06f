package com.welromex.ee.extfn.js;

import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;

/**
 * The factory for the interactive XSLT instructions, in the namespace
 * http://welromex.com/ns/interactiveXSLT. These instructions act on the page in which a
 * stylesheet runs in the browser: they are accepted when a stylesheet is compiled, but they
 * cannot be executed on the Java platform, where evaluating one raises a dynamic error.
 */
public class IXSLElementFactory implements ExtensionElementFactory {

    @Override
    public Class<? extends StyleElement> getExtensionClass(String localname) {
        // Every local name maps to the same class, so no ixsl element name is rejected at compile
        // time.
        return IXSLInstruction.class;
    }

    /**
     * An interactive XSLT instruction. Its attributes and content are those of the browser
     * platform and are not checked here.
     */
    public static class IXSLInstruction extends StyleElement {

        @Override
        public boolean isInstruction() {
            return true;
        }

        @Override
        public boolean mayContainSequenceConstructor() {
            return true;
        }

        @Override
        public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
            // The error is created while compiling but raised only if the ErrorExpression is
            // evaluated. A stylesheet whose ixsl instructions are never reached still runs.
            XPathException err = new XPathException(
                    "ixsl:" + getLocalPart() + " can only be executed in the browser", "XTDE1450");
            err.setLocation(allocateLocation());
            ErrorExpression exp = new ErrorExpression(new XmlProcessingException(err));
            exp.setLocation(allocateLocation());
            return exp;
        }
    }
}
