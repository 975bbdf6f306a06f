package com.welromex.ee.schema;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * A field of an identity constraint: it selects, relative to a node chosen by the selector, the
 * node whose value forms part of the key. The field also records the built-in type of its values,
 * where this is known statically, and (as a Saxon extension) the order in which the values are
 * sorted.
 */

public class IdentityField extends FieldOrSelector {

    private BuiltInAtomicType builtInBaseType;
    /**
     * True when the field's values are of a list type; it is set together with the built-in type.
     */
    private boolean listValued;
    /**
     * Values sort ascending unless set otherwise.
     */
    private boolean ascending = true;

    public IdentityField(String xpath) {
        super(xpath);
    }

    /**
     * Set the built-in type of the values selected by the field
     * @param type the built-in atomic type
     * @param listValued true if the field selects values of a list type
     */

    public void setBuiltInBaseType(BuiltInAtomicType type, boolean listValued) {
        this.builtInBaseType = type;
        this.listValued = listValued;
    }

    public BuiltInAtomicType getBuiltInBaseType() {
        return builtInBaseType;
    }

    public boolean isListValued() {
        return listValued;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * Get the static cardinality of the field expression
     * @param visitor the expression visitor
     * @param contextInfo the static type of the nodes selected by the selector
     * @return the cardinality of the (type-checked) field expression
     */

    public int getCardinality(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) {
        // The result comes from the compiled select expression, which must be set before this is
        // called.
        return getSelectExpression().getCardinality();
    }
}
