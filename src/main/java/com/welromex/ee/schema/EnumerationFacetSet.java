package com.welromex.ee.schema;

import com.welromex.ee.validate.CompactStringValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Represents the enumeration facet in a user-defined simple type: a set of allowable values. The
 * facet can be implemented as multiple enumeration values in the schema document; here these
 * values are grouped as a set.
 */

public class EnumerationFacetSet extends Facet {

    /**
     * Enumeration values keyed by their schema-comparable form, so membership tests use schema
     * equality rather than lexical equality; a later value with an equal key replaces the earlier
     * one.
     */
    private HashMap<Comparable, AtomicSequence> typedValues = new HashMap<>(20);

    /**
     * The string values, as supplied when each enumeration value was added, in the order
     * in which they were added.
     */
    private List<String> stringValues = new ArrayList<>(20);

    @Override
    public String getName() {
        return "enumeration";
    }

    public List<String> getStringValues() {
        return stringValues;
    }

    /**
     * Add a value to the set of enumerated values
     * @param val the typed value
     * @param stringValue the string form of the value
     */
    public void addEnumerationValue(AtomicSequence val, String stringValue) {
        // String values are stored in compact form; the schema-comparable key is computed after
        // the conversion.
        if (val instanceof StringValue) {
            val = new CompactStringValue(val.getStringValue());
        }
        typedValues.put(val.getSchemaComparable(), val);
        // Every supplied string is appended, even when its typed value duplicated an existing key,
        // so this list can be longer than the typed map.
        stringValues.add(stringValue);
    }

    /**
     * Display for use in diagnostic messages
     * @return a textual representation of the facet
     */
    @Override
    public String getValue() {
        // Lists the typed values in hash-map order, not the order in which they were added.
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.C64);
        for (AtomicSequence v : typedValues.values()) {
            sb.append(v.getStringValue());
            sb.append(", ");
        }
        // Drops the trailing ", " after the last value; with no values added the length would
        // become negative.
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    /**
     * @param type the derived type (enclosing) type in which the facet occurs
     * @param base the base type from which this facet is derived
     * @param compiler the compiler for access to configuration information
     */
    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) {
        // No restriction here to be checked
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // Succeeds only if the value's schema-comparable form equals that of one of the
        // enumeration values.
        return typedValues.containsKey(value.getSchemaComparable());
    }

    @Override
    public boolean testListValue(AtomicSequence value) {
        // A list value is compared as a whole sequence, so it must match one enumerated list in
        // full.
        return typedValues.containsKey(value.getSchemaComparable());
    }

    /**
     * @param value a value in lexical form
     * @return the stored string value of one of the enumeration values, if it is equal to the
     * supplied value; otherwise the supplied value itself
     */

    public String getSharedInstance(String value) {
        // Linear scan; returns the stored instance so equal strings can share one object.
        for (String s : stringValues) {
            if (s.equals(value)) {
                return s;
            }
        }
        return value;
    }

    /**
     * Returns null, not the supplied value, when no enumeration value has an equal comparable
     * form.
     */
    public AtomicSequence getSharedInstance(AtomicSequence value) {
        return typedValues.get(value.getSchemaComparable());
    }

    /**
     * Serialize this facet, typically as a schema document fragment
     *
     * @param serializer used to output the serialized form.
     */
    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        // Writes one enumeration element per distinct typed value, in map order.
        for (AtomicSequence v : typedValues.values()) {
            serializer.startElement("enumeration");
            boolean namespaceSensitive = false;
            for (AtomicValue av : v) {
                // QName-valued members need their prefix bound in the output so the lexical value
                // can be read back.
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue) av).getPrefix();
                    String uri = ((QualifiedNameValue) av).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }
            serializer.emitAttribute("value", v.getStringValue());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }

    @Override
    public Function getFacetAsFunctionItem() {
        // Property accessor for the facet: unknown keys yield an empty sequence.
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                default: return EmptySequence.getInstance();
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    List<StringValue> list = new ArrayList<>();
                    for (String s : stringValues) {
                        list.add(new StringValue(s));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                case "typed-value":
                    // Typed values are returned as array members, so a list-valued enumeration
                    // stays one member.
                    List<GroundedValue> members = new ArrayList<>(typedValues.values());
                    return new SimpleArrayItem(members);
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }


}
