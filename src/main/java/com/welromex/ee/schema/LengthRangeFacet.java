/*
 * Holds a non-negative integer length bound for a facet and checks atomic values against it, while
 * subclasses decide the actual comparison through testLength. The bound is set either from schema
 * text by setValue or directly by setNumericValue, and is read back as a string, a long, or
 * through a one-argument function item. testAtomicValue measures strings by their string length
 * and hexBinary or base64Binary values in octets, then passes that number to testLength.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

public abstract class LengthRangeFacet extends Facet {

    /**
     * Stays 0 until setValue or setNumericValue is called.
     */
    int requiredLength;


    public  String getValue() {
        return "" + requiredLength;
    }

    public long toLong() {
        return requiredLength;
    }

    public void setNumericValue(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("length facet < 0");
        }
        requiredLength = value;
    }


    /**
     * Parses with Integer.parseInt, so "5" gives 5, while "5.0", " 5" or a number above
     * Integer.MAX_VALUE raises a SchemaException naming the facet; "-1" parses but then fails the
     * sign check below.
     */
    public void setValue(String value) throws SchemaException {
        try {
            requiredLength = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        if (requiredLength < 0) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " must be a positive integer");
        }
    }

    public boolean testAtomicValue(AtomicValue value) {
        if (value instanceof StringValue) {
            return testLength(((StringValue)value).getStringLength());
        } else if (value instanceof HexBinaryValue) {
            return testLength(((HexBinaryValue)value).getLengthInOctets());
        } else if (value instanceof Base64BinaryValue) {
            return testLength(((Base64BinaryValue)value).getLengthInOctets());
        } else if(value instanceof QualifiedNameValue) {
            // QName values are accepted without measuring them, so a length facet never rejects
            // one.
            return true;
        } else {
            // Any other value type is treated as an internal error rather than as a validation
            // failure.
            throw new AssertionError("Length facet found on unexpected type");
        }
    }

    /**
     * Receives the measured length and returns true when it satisfies this facet's bound.
     */
    public abstract boolean testLength(int actualLength);

    /**
     * Get the facet in the form of a function
     *
     * @return the Function with arity(1) that can be called with arguments "class", "implementation",
     * "value", and "fixed"
     */
    @Override
    public Function getFacetAsFunctionItem() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the first argument is read as the key; an unknown key
                // yields the empty sequence.
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue(getName());
                    case "implementation":
                        return new ObjectValue(LengthRangeFacet.this);
                    case "value":
                        // Typed as xs:nonNegativeInteger, which matches the sign rule both setters
                        // enforce.
                        return new Int64Value(requiredLength, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    case "fixed":
                        return BooleanValue.get(LengthRangeFacet.this.isFixed());
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
