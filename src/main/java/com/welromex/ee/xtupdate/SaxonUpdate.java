/*
 * Compiles a saxon:modify stylesheet element. It copies the nodes chosen by select and runs the
 * element's body as update actions against each copy in turn. checkContainment is shared with the
 * change, insert and rename instructions, which call it from their validate methods to require
 * this element as an ancestor.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.CopyModifyExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLChoose;
import net.sf.saxon.style.XSLForEach;
import net.sf.saxon.style.XSLIf;
import net.sf.saxon.style.XSLOtherwise;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:modify instruction
 */
public class SaxonUpdate extends StyleElement {

    /**
     * Nodes to copy; they default to the context item when the attribute is absent and are
     * type-checked in validate.
     */
    private Expression select;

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
        return true;
    }

    /*
     * Prepare attributes
     */
    @Override
    public void prepareAttributes() {
        String selectAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String f = attName.getDisplayName();
            String value = att.getValue();
            if (f.equals("select")) {
                selectAtt = value;
                select = makeExpression(selectAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
    }

    /**
     * Handle validation of an element at compile time
     */
    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // feature code 2: enterprise XSLT
        getConfiguration().checkLicensedFeature(2, "saxon:modify", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
    }

    /**
     * Compile a saxon:modify instruction
     */
    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression action = compileSequenceConstructor(exec, decl, true);
        if (action == null) {
            // An empty body becomes the empty sequence, so CopyModifyExpression always receives a
            // non-null action.
            action = Literal.makeEmptySequence();
        }
        // The target is the context item, so the expression acts on whichever copy the enclosing
        // ForEach is currently visiting.
        CopyModifyExpression exp = new CopyModifyExpression(action, new ContextItemExpression(), Validation.SKIP);
        // Copies the selected nodes, and setCopyForUpdate marks the copy as being made for
        // updating. The ForEach then evaluates exp once for each copied node.
        CopyOf copy = new CopyOf(select, true, Validation.STRIP, null, false);
        copy.setCopyForUpdate(true);
        return new ForEach(copy, exp);
    }

    /**
     * Walks up from the child's parent and succeeds at the first SaxonUpdate. It climbs only
     * through xsl:if, xsl:choose, xsl:when, xsl:otherwise and xsl:for-each. For example, an
     * instruction inside xsl:if inside xsl:for-each inside SaxonUpdate passes, but any other
     * intervening element, or reaching the top where the parent is null, stops the walk.
     */
    public static void checkContainment(StyleElement child) throws XPathException {
        NodeInfo s = child;
        do {
            s = s.getParent();
            if (s instanceof SaxonUpdate) {
                return;
            }
        } while (s instanceof XSLIf ||
                s instanceof XSLChoose ||
                s instanceof XSLWhen ||
                s instanceof XSLOtherwise ||
                s instanceof XSLForEach);

        // Reached when the walk stopped without meeting a SaxonUpdate; compileError reports it
        // against the child element.
        child.compileError("The " + child.getDisplayName() + " instruction must be contained within saxon:update; " +
                                   "only xsl:if, xsl:choose, and xsl:for-each may intervene");
    }
}
