package com.welromex.ee.xtupdate;

import com.welromex.ee.update.RenameExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:rename instruction
 */
public class SaxonRename extends StyleElement {

    private Expression select;
    private Expression newName;

    /**
     * Test whether this is an instruction
     *
     * @return true, if this instruction element is an instruction.
     */
    @Override
    public boolean isInstruction() {
        return true;
    }

    /**
     * Test whether this type of instruction contains a template body
     *
     * @return true if the type of instruction can have a template-body
     */
    @Override
    public boolean mayContainSequenceConstructor() {
        return false;
    }

    /*
     * Prepare attributes
     */
    @Override
    public void prepareAttributes() {
        String selectAtt = null;
        String toAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            // Attributes are matched by display name, so prefixed forms fall through to
            // checkUnknownAttribute.
            String f = attName.getDisplayName();
            String value = att.getValue();
            if (f.equals("select")) {
                selectAtt = value;
                select = makeExpression(selectAtt, att);
            } else if (f.equals("to")) {
                toAtt = value;
                newName = makeExpression(toAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // With no select attribute, the rename applies to the context item.
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
        // The to attribute is required, because it supplies the new name.
        if (toAtt == null) {
            reportAbsence("to");
        }
    }

    /**
     * Handle validation of an element at compile time
     */
    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // feature code 2: enterprise XSLT
        getConfiguration().checkLicensedFeature(2, "saxon:rename", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        newName = typeCheck("to", newName);
        SaxonUpdate.checkContainment(this);
    }

    /**
     * Compile a saxon:rename instruction
     */
    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // The namespace context of this stylesheet element is passed along with the name
        // expression.
        return new RenameExpression(select, newName, getAllNamespaces(), getDefaultXPathNamespace());
    }
}
