package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.DeepUpdate;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:deep-update instruction: returns a copy of the tree of maps and arrays given by its
 * root attribute, in which each map or array chosen by its select attribute is replaced by the
 * result of its action attribute
 */
public class SaxonDeepUpdate extends StyleElement {

    private Expression root;
    private Expression select;
    private Expression action;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String f = attName.getDisplayName();
            // Matching is on display name, so a prefixed attribute is passed to
            // checkUnknownAttribute.
            if (f.equals("root")) {
                root = makeExpression(att.getValue(), att);
            } else if (f.equals("select")) {
                select = makeExpression(att.getValue(), att);
            } else if (f.equals("action")) {
                action = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // All three attributes are required.
        if (root == null) {
            // Each missing attribute is reported separately, so one pass names them all.
            reportAbsence("root");
        }
        if (select == null) {
            reportAbsence("select");
        }
        if (action == null) {
            reportAbsence("action");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(8, "saxon:deep-update", getPackageData().getLocalLicenseId());
        // Each expression is checked under its own attribute name, so errors point at the right
        // attribute.
        root = typeCheck("root", root);
        select = typeCheck("select", select);
        action = typeCheck("action", action);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // The expressions passed are those type-checked in validate; root, select and action keep
        // these roles in DeepUpdate.
        return new DeepUpdate(root, select, action);
    }
}
