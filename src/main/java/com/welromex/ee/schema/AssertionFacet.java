package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Represents the XSD 1.1 assertion facet on a simple type: an XPath condition, with the value
 * being validated bound to $value, that must be true.
 */

public class AssertionFacet extends Facet {

    private final Assertion assertion;

    public AssertionFacet(Assertion assertion) {
        this.assertion = assertion;
    }

    public Assertion getAssertion() {
        return assertion;
    }

    @Override
    public String getName() {
        return "assertion";
    }

    @Override
    public String getValue() {
        return assertion.getConditionText();
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // Every test method delegates to testSimple. An atomic value is itself an AtomicSequence,
        // so atomic and list values follow the same path.
        return assertion.testSimple(value);
    }

    /**
     * Test an atomic value against the assertion
     * @param value the value
     * @param rules the conversion rules in force
     * @return true if the assertion is satisfied
     */

    public boolean testAtomicValue(AtomicValue value, ConversionRules rules) {
        // The conversion rules are not used; the result is the same as the one-argument form.
        return assertion.testSimple(value);
    }

    @Override
    public boolean testListValue(AtomicSequence value) {
        return assertion.testSimple(value);
    }

    /**
     * Test a list value against the assertion
     * @param value the list value
     * @param rules the conversion rules in force
     * @return true if the assertion is satisfied
     */

    public boolean testListValue(AtomicSequence value, ConversionRules rules) {
        return assertion.testSimple(value);
    }

    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        // The assertion writes its own "assertion" element, so the facet output is that element
        // nested inside "assert".
        serializer.startElement("assert");
        assertion.serialize(serializer);
        serializer.endElement();
    }

    @Override
    public Function getFacetAsFunctionItem() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    // "value" yields the assertion's component function, not the condition text
                    // that getValue returns.
                    return assertion.getComponentAsFunction();
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
