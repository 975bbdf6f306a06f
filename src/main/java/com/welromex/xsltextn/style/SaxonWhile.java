package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.While;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:while instruction: evaluates its content repeatedly for as long as the condition in
 * its test attribute is true
 */
public class SaxonWhile extends StyleElement {

    private Expression test;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    public void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            // Only test is accepted as an attribute; the body comes from the content.
            if (attName.getDisplayName().equals("test")) {
                test = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // The test attribute is required, because it supplies the loop condition.
        if (test == null) {
            reportAbsence("test");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(8, "saxon:while", getPackageData().getLocalLicenseId());
        test = typeCheck("test", test);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression action = compileSequenceConstructor(exec, decl, true);
        // With no content the body becomes an empty sequence, so the loop still runs and only the
        // test is evaluated on each pass.
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        // The test passed here is the expression type-checked in validate.
        return new While(test, action);
    }
}
