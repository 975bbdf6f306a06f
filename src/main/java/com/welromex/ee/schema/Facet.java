package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * Class representing a facet component in a simple type definition.
 */

public abstract class Facet {

    /**
     * Defaults to false; a subclass's restriction check can refuse changes in derived types when
     * this is set.
     */
    private boolean fixed = false;
    /**
     * Null means no message; serializeFacet then omits the message attribute.
     */
    private String message = null;

    /**
     * Set the "fixed" indicator. Default = false.
     * @param fixed true if the facet is fixed
     */

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Indicate whether the facet is fixed
     * @return true if the facet is fixed
     */

    public boolean isFixed() {
        return fixed;
    }

    public boolean isConstraining() {
        return true;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Get the name of the facet
     * @return the name of the facet as defined in the XSD specifications
     */

    public abstract String getName();

    public String getConstraintName() {
        // For example, a facet named "length" gives "cvc-length-valid".
        return "cvc-" + getName() + "-valid";
    }

    /**
     * Get the value of the facet.
     * @return a textual representation of the value of the facet. Intended for display to humans
     * (in diagnostics and explain() output).
     */

    public abstract String getValue();

    /**
     * Convert an integer-valued facet such as {@link LengthFacet} to a long value
     * @return the value of the facet as a long
     * @throws NumberFormatException if the value of the facet is not a numeric value
     */
    public long toLong() throws NumberFormatException {
        // Only meaningful for facets whose getValue returns a decimal integer within the long
        // range.
        return Long.parseLong(getValue());
    }

    /**
     * Check that this facet is valid when used as a restriction in a simple type definition.
     *
     * <p>The base class implementation does nothing.</p>
     *
     * @param type the derived type (enclosing) type in which the facet occurs
     * @param base the base type from which this facet is derived
     * @param compiler the compiler for access to configuration information
     * @throws SchemaException if the facet definition is invalid
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {

    }


    /**
     * Determine whether this facet is newly introduced when deriving the type for which it is defined
     * from its base type. That is, it is true unless the base type is a user-defined simple type that
     * has a facet of the same class with the same value.
     * @param base the base type, in which the facet may already be defined
     * @return true if this facet has been newly introduced; false if an identical facet exists in the base type.
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        // Looks up the same concrete subclass in the base type, so facets of related classes do
        // not count as the same facet.
        Class thisClass = getClass();
        if (base instanceof UserSimpleType) {
            Facet f = ((UserSimpleType)base).getFacet(thisClass);
            // Equality is by display string, so two values that print identically count as the
            // same facet.
            return f == null || !getValue().equals(f.getValue());
        } else {
            return true;
        }
    }


    /**
     * Test whether a typed value conforms to this facet. The facet is assumed to be on an atomic type.
     * For a list type, the method {@link #testListValue} should be used instead.
     * @param value the value to be tested
     * @return true if the value conforms to the facet; false if not
     */
    public abstract boolean testAtomicValue(AtomicValue value);


    /**
     * Test whether a list value conforms to this facet. For an atomic type, the
     * method {@link #testAtomicValue} should be used instead. The base class implementation
     * throws an exception, as the facet is not applicable to list values.
     * @param value the value to be tested. Can be an empty list
     * @return true if the value conforms to the facet; false if not.
     */
    public boolean testListValue(AtomicSequence value) {
        // Facets that support list types must override this method.
        throw new UnsupportedOperationException("The " + getName() + " facet is not applicable to list values");
    }


    /**
     * Test whether a value conforms to the length facet
     * @param length the length of the value to be tested (actual or implied)
     * @return true if the length conforms to the facet
     */

    public boolean testLength(int length) {
        // The default accepts any length; facets that constrain length override it.
        return true;
    }

    /**
     * Ask whether this facet defines any normalization of whitespace.
     *
     * @return a code for the whitespace action; 0 means none
     */

    public int getWhitespaceAction() {
        return 0;
    }

    /**
     * Serialize this facet, (only used in schema model)
     *
     * @param serializer used to output the serialized form.
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        // The element name is the facet name, for example "minLength".
        serializer.startElement(getName());
        // A facet with no value is an error here rather than an attribute emitted with no value.
        if (getValue() == null) {
            throw new NullPointerException("*** Facet " + getName() + " has no value");
        }
        serializer.emitAttribute("value", getValue());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        if (message != null) {
            serializer.emitAttribute("message", message);
        }
        // Pattern flags are written only when present and non-empty.
        if (this instanceof PatternFacet) {
            String flags = ((PatternFacet)this).getFlags();
            if (flags != null && !flags.isEmpty()) {
                serializer.emitAttribute("flags", flags);
            }
        }
        serializer.endElement();
    }

    public static boolean isFacetName(String name, int xsdVersion) {
        // assertion and explicitTimezone count as facets only when xsdVersion is 11; order and
        // distinct are not listed, although makeFacet builds them.
        return "assertion".equals(name) && xsdVersion == Configuration.XSD11 ||
               "enumeration".equals(name) ||
               "length".equals(name) ||
               "pattern".equals(name) ||
               "maxExclusive".equals(name) ||
               "minExclusive".equals(name) ||
               "maxInclusive".equals(name) ||
               "minInclusive".equals(name) ||
               "maxLength".equals(name) ||
               "minLength".equals(name) ||
               "maxScale".equals(name) ||
               "minScale".equals(name) ||
               "whiteSpace".equals(name) ||
               "totalDigits".equals(name) ||
               "fractionDigits".equals(name) ||
               "explicitTimezone".equals(name) && xsdVersion==Configuration.XSD11;
    }

    public abstract Function getFacetAsFunctionItem();

    /**
     * Each facet is built from its lexical value; setValue may throw SchemaException for a bad
     * value.
     */
    public static Facet makeFacet(String name, String value, EnterpriseConfiguration config, NamespaceResolver resolver) throws SchemaException {
        switch (name) {
            case "pattern": {
                    PatternFacet pf = new PatternFacet(config);
                    pf.setValue(value);
                    return pf;
                }

            case "enumeration": {
                    EnumerationFacet ef = new EnumerationFacet();
                    ef.setValue(value);
                    // Enumeration values can be QNames, so the namespace context is kept for
                    // resolving prefixes later.
                    ef.setNamespaceContext(resolver);
                    return ef;
                }

            case "length": {
                    LengthFacet lf = new LengthFacet();
                    lf.setValue(value);
                    return lf;
                }
            case "minLength": {
                    MinLengthFacet lf = new MinLengthFacet();
                    lf.setValue(value);
                    return lf;
                }
            case "maxLength": {
                    MaxLengthFacet lf = new MaxLengthFacet();
                    lf.setValue(value);
                    return lf;
                }

            case "minInclusive": {
                    ValueRangeFacet vrf = new MinInclusiveFacet();
                    vrf.setValue(value);
                    return vrf;
                }
            case "maxInclusive": {
                    ValueRangeFacet vrf = new MaxInclusiveFacet();
                    vrf.setValue(value);
                    return vrf;
                }
            case "minExclusive": {
                    ValueRangeFacet vrf = new MinExclusiveFacet();
                    vrf.setValue(value);
                    return vrf;
                }
            case "maxExclusive": {
                    ValueRangeFacet vrf = new MaxExclusiveFacet();
                    vrf.setValue(value);
                    return vrf;
                }

            case "totalDigits": {
                    DigitsFacet df = new TotalDigitsFacet();
                    df.setValue(value);
                    return df;
                }
            case "fractionDigits": {
                    DigitsFacet df = new FractionDigitsFacet();
                    df.setValue(value);
                    return df;
                }
            case "explicitTimezone": {
                    ExplicitTimezoneFacet tf = new ExplicitTimezoneFacet();
                    tf.setValue(value);
                    return tf;
                }

            case "whiteSpace": {
                    WhitespaceFacet wf = new WhitespaceFacet();
                    wf.setValue(value);
                    return wf;
                }

            case "order": {
                OrderFacet of = new OrderFacet();
                of.setValue(value);
                return of;
            }
            case "distinct": {
                DistinctFacet df = new DistinctFacet();
                df.setValue(value);
                return df;
            }

            default:
                // Any name not handled above, including unsupported facet names, is rejected.
                throw new SchemaException("Unknown facet: " + name);
        }
    }

}
