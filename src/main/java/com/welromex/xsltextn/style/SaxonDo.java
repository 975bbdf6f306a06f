package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.DoInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:do instruction: evaluates the expression in its select attribute for its side
 * effects, discarding the result
 */
public class SaxonDo extends StyleElement {

    private Expression action;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            // Only an attribute whose display name is action is accepted; every other attribute
            // goes to checkUnknownAttribute.
            if (attName.getDisplayName().equals("action")) {
                action = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // The action attribute is required, because it supplies the expression to evaluate.
        if (action == null) {
            reportAbsence("action");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // The expression is checked under the action name, so errors point at that attribute.
        action = typeCheck("action", action);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // The compiled instruction always yields an empty sequence.
        return new DoInstr(action);
    }
}
