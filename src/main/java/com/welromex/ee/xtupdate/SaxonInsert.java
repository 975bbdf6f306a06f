/*
 * Compiles a saxon:insert stylesheet element into an InsertExpression. prepareAttributes reads the
 * select target (defaulting to the context item) and a position keyword (defaulting to "last").
 * validate type-checks select and requires an enclosing SaxonUpdate element, using
 * SaxonUpdate.checkContainment. compile builds the inserted content from the element's child
 * instructions and turns the keyword into a numeric code with interpretPosition. encodePosition
 * maps a code back to its keyword.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.InsertExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * The saxon:insert instruction
 */
public class SaxonInsert extends StyleElement {

    /**
     * Target of the insertion; set in prepareAttributes and then replaced by the type-checked
     * expression in validate.
     */
    private Expression select;
    /**
     * Holds the trimmed keyword; it is never null once prepareAttributes has finished, so compile
     * always has a value to map.
     */
    private String positionAtt;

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
        // True because the content to insert comes from the element's body, not from an attribute.
        return true;
    }

    /*
     * Prepare attributes
     */
    @Override
    public void prepareAttributes() {
        String selectAtt = null;
        String contentAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String value = att.getValue();
            // Matching is on the display name, so an attribute such as p:select carrying a prefix
            // falls through to checkUnknownAttribute.
            switch (attName.getDisplayName()) {
                case "select":
                    selectAtt = value;
                    select = makeExpression(selectAtt, att);
                    break;
                case "position":
                    // Trimming lets a value such as " after " pass the keyword check and be stored
                    // as "after".
                    String val = Whitespace.trim(value);
                    if (!(val.equals("after") || val.equals("before") || val.equals("first") || val.equals("last"))) {
                        invalidAttribute("position", "after|before|first|last");
                    }
                    positionAtt = val;
                    break;
                default:
                    checkUnknownAttribute(attName);
            }
        }
        // With no select attribute, the target is the context item, and it gets this element's
        // location for error reporting.
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
        if (positionAtt == null) {
            positionAtt = "last";
        }
    }

    /**
     * Handle validation of an element at compile time
     */
    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // feature code 2: enterprise XSLT
        getConfiguration().checkLicensedFeature(2, "saxon:insert", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        SaxonUpdate.checkContainment(this);
    }

    /**
     * Compile a saxon:insert instruction
     */
    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression content = compileSequenceConstructor(exec, decl, false);
        // An empty body still gives InsertExpression a non-null content expression, namely the
        // empty sequence.
        if (content == null) {
            content = Literal.makeEmptySequence();
        }
        // For example, with no position attribute positionAtt is "last", which maps to 117.
        int pos = interpretPosition(positionAtt);
        return new InsertExpression(content, select, pos, Validation.PRESERVE, true, true);
    }

    /**
     * Map a position keyword to the numeric insert position code: first=116, last=117, after=118, before=119
     */
    public static int interpretPosition(String p) {
        switch (p) {
            case "first":
                return 116;
            case "last":
                return 117;
            case "before":
                return 119;
            case "after":
                return 118;
            default:
                // Any string other than the four keywords gives -1.
                return -1;
        }
    }

    /**
     * Reverse of interpretPosition: for each of the four keywords k,
     * encodePosition(interpretPosition(k)) returns k. Any other code gives "??".
     */
    public static String encodePosition(int p) {
        switch (p) {
            case 116:
                return "first";
            case 117:
                return "last";
            case 118:
                return "after";
            case 119:
                return "before";
            default:
                return "??";
        }
    }
}
