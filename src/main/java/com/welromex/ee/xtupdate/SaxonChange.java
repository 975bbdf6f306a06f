package com.welromex.ee.xtupdate;

import com.welromex.ee.update.ReplaceValueExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:change instruction
 */
public class SaxonChange extends StyleElement {

    private Expression select;
    private Expression newValue;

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

        // Attributes are matched by display name, so a prefixed "select" or "to" goes to
        // checkUnknownAttribute.
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String value = att.getValue();
            String f = attName.getDisplayName();
            if (f.equals("select")) {
                selectAtt = value;
                select = makeExpression(selectAtt, att);
            } else if (f.equals("to")) {
                toAtt = value;
                newValue = makeExpression(toAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // With no select attribute, the change applies to the context item.
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
        // The to attribute is required, because this instruction takes no sequence constructor for
        // the new value.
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
        getConfiguration().checkLicensedFeature(2, "saxon:change", getPackageData().getLocalLicenseId());
        // Type checking runs only after the licence check has passed.
        select = typeCheck("select", select);
        newValue = typeCheck("to", newValue);
        // This is a compile error unless a saxon:modify element encloses this one, with only
        // conditional or for-each instructions in between.
        SaxonUpdate.checkContainment(this);
    }

    /**
     * Compile a saxon:change instruction
     */
    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        return new ReplaceValueExpression(select, newValue);
    }
}
