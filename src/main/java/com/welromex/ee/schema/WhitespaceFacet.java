package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Handles the whiteSpace facet
 */

public class WhitespaceFacet extends Facet {

    /**
     * The value is 0 until setValue is called. getValue() returns null for any value other than
     * the three constants.
     */
    int action;

    /**
     * Ask whether the facet is a constraining facet (that is, whether it does more than affect whitespace processing)
     * @return false for the whitespace facet
     */

    public boolean isConstraining() {
        return false;
    }

    /**
     * Get the name of the facet
     *
     * @return the string "whiteSpace"
     */

    public String getName() {
        return "whiteSpace";
    }

    /**
     * Set the value of the facet
     *
     * @param value the string must be one of the values "preserve", "replace", "collapse".
     * @throws net.sf.saxon.type.SchemaException if the string is not one of these values.
     */

    public void setValue(String value) throws SchemaException {
        if (value.equals("preserve")) {
            action = Whitespace.PRESERVE;
        } else if (value.equals("replace")) {
            action = Whitespace.REPLACE;
        } else if (value.equals("collapse")) {
            action = Whitespace.COLLAPSE;
        } else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    /**
     * Test which whitespace normalization action is implied by this facet
     * @return one of Whitespace.PRESERVE, Whitespace.REPLACE, Whitespace.COLLAPSE
     */

    public int getWhitespaceAction() {
        return action;
    }

    /**
     * Get the value of the facet, as a string.
     *
     * @return one of "preserve", "replace" or "collapse"
     */

    public String getValue() {
        switch (action) {
            case Whitespace.PRESERVE:
                return "preserve";
            case Whitespace.REPLACE:
                return "replace";
            case Whitespace.COLLAPSE:
                return "collapse";
            default:
                return null;
        }
    }

    /**
     * A list base requires collapse. A union base rejects the facet outright. Derivation from
     * xs:anySimpleType allows any value.
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (base.isListType()) {
            if (action != Whitespace.COLLAPSE) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
            // OK
        } else if (base.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        } else if (base instanceof AnySimpleType) {
            // no more restrictions
        } else {
            // This is reached only when the base is neither a list, a union nor xs:anySimpleType,
            // so it is treated as atomic.
            int primitiveType = ((AtomicType) base).getPrimitiveType();
            // xs:string itself is exempt from the checks that follow.
            if (type.getFingerprint() == StandardNames.XS_STRING) {
                // no restriction
            } else if (primitiveType == StandardNames.XS_STRING) {
                // This relies on the constants being ordered PRESERVE < REPLACE < COLLAPSE, so a
                // derived string type may only keep or strengthen its base's normalization.
                if (action < base.getWhitespaceAction()) {
                    throw new SchemaException("The whiteSpace normalization must not be weaker than that of the base type");
                }
            } else {
                if (action != Whitespace.COLLAPSE) {
                    throw new SchemaException("The whiteSpace facet must be {collapse} unless the type is derived from string");
                }
            }
        }
        // no more checks needed
    }

    /**
     * Whitespace only affects how the lexical form is normalized, never whether a typed value is
     * valid.
     */
    public boolean testAtomicValue(AtomicValue value) {
        // always succeeds
        return true;
    }

    @Override
    public Function getFacetAsFunctionItem() {
        Callable impl = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments)
                    throws XPathException {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue(getName());
                    case "implementation":
                        return new ObjectValue<>(WhitespaceFacet.this);
                    case "value":
                        switch (action) {

                            case Whitespace.PRESERVE:
                                return new StringValue("preserve");
                            case Whitespace.REPLACE:
                                return new StringValue("replace");
                            case Whitespace.COLLAPSE:
                                return new StringValue("collapse");
                            // An unset or unknown action is reported as "preserve" here, whereas
                            // getValue() returns null in that case.
                            default:
                                return new StringValue("preserve");
                        }
                    case "fixed":
                        return BooleanValue.get(isFixed());
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, impl, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
