package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents a list type, or more accurately, a user-defined list type (these
 * are never built-in).
 */

public class UserListType extends UserSimpleType implements ListType {

    private TypeReference itemType = null;

    public UserListType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    public boolean isAtomicType() {
        return false;
    }


    public boolean isIdType() throws MissingComponentException {
        return getItemType().isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        return getItemType().isIdRefType();
    }

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isListType() {
        return true;
    }

    /**
     * Splits a lexical list into item tokens; by default on whitespace, replaced by a regex
     * tokenizer via setTokenSeparator or copied from a base type via inheritSeparator.
     */
    private Function<CharSequence, AtomicIterator<StringValue>> tokenizerFactory = Whitespace.Tokenizer::new;

    /**
     * A list type derived from a built-in list type has an implicit min-length=1 facet unless it
     * defines length or min-length itself. For ease of validation, we add it implicitly to the facet
     * list, rather than dealing with it as a special case during validation.
     */

    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        localFacets = super.addInheritedFacets(localFacets);
        // special case if this is derived from one of the built-in list types such as xs:IDREFS or xs:ENTITIES.
        // If the facets already contain length or min-length, no implicit min-length facet is added
        for (int i = 0; i < localFacets.size(); i++) {
            Facet f = localFacets.get(i);
            if (f instanceof LengthFacet || f instanceof MinLengthFacet) {
                return localFacets;
            }
        }
        // Walks the whole base-type chain, so a type derived indirectly from a built-in list type
        // such as xs:IDREFS still gets the implicit min-length of 1; the loop ends when
        // getBaseType returns null.
        SchemaType base = this;
        while (base != null) {
            base = base.getBaseType();
            if (base instanceof BuiltInListType) {
                // Copies the list before adding the facet, so the list passed in is left
                // unchanged.
                List<Facet> extendedFacets = new ArrayList<>(localFacets);
                MinLengthFacet minLength = new MinLengthFacet();
                minLength.setNumericValue(1);
                extendedFacets.add(minLength);
                return extendedFacets;
            }
        }
        return localFacets;
    }

    /**
     * Perform "load-time" processing of the simple type definition.
     *
     * @param compiler the SchemaCompiler for the schema containing this type
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The item type is elaborated before this type, so it is ready when the inherited
        // elaboration uses it; built-in item types need no elaboration.
        SimpleType st = (SimpleType) itemType.getTarget();
        if (st instanceof UserSimpleType) {
            ((UserSimpleType) st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    /**
     * Get the reference to the item type of this list type
     *
     * @return the item type reference
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    public SimpleType getItemType() throws MissingComponentException {
        return (SimpleType) itemType.getTarget();
    }

    /**
     * Set the itemType of this simple type (for a list type)
     *
     * @param type set the item type
     */

    public void setItemTypeReference(/*@NotNull*/ TypeReference type) {
        itemType = type;
    }

    public void setTokenSeparator(RegularExpression regex) {
        if (regex != null) {
            // A null regex leaves the current tokenizer in place rather than resetting it to
            // whitespace.
            tokenizerFactory = value -> regex.tokenize(value);
        }
    }

    public void inheritSeparator(/*@NotNull*/ UserListType base) {
        tokenizerFactory = base.tokenizerFactory;
    }

    /**
     * Determine whether a given input string is valid according to this SimpleType
     *
     * @param value     The input string to be checked
     * @param nsResolver a namespace resolver used to resolve any namespace prefixes appearing
     *                  in the content of the value. Only required if the type is namespace-sensitive
     * @param rules     The conversion rules to be used. These depend on the configuration rules for the target
     *                  XPath version. Ignored in the case of built-in types, which always use the rules for XPath 2.0
     * @return null if validation succeeds; or a ValidationFailure object if validation fails.
     */

    /*@Nullable*/
    public ValidationFailure validateContent(
            CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // A zero-length value has no tokens, so item validation is skipped and only the list-level
        // facets are checked, with a count of 0; a min-length of 1 will reject it.
        if (value.length() == 0) {
            return checkAgainstListFacets(value, nsResolver, rules, 0);
        }
        SimpleType itemType = null;
        try {
            itemType = getItemType();
        } catch (MissingComponentException e) {
            return new ValidationFailure(e.getMessage());
        }
        // The tokenizer is chosen at schema-build time, so the same separator is used here and in
        // getTypedValue, and the item count matches the typed value's length.
        AtomicIterator<StringValue> iter = tokenizerFactory.apply(value);
        int count = 0;
        StringValue val;
        // Stops at the first invalid token, so list facets are only checked when every item is
        // valid.
        while ((val = iter.next()) != null) {
            ValidationFailure err = itemType.validateContent(
                    val.getStringValueCS(), nsResolver, rules);
            if (err != null) {
                return err;
            }
            count++;
        }
        return checkAgainstListFacets(value, nsResolver, rules, count);
    }

    /**
     * Check a lexical value against facets that apply at the list level, that
     * is, length, pattern, enumeration, and assertion
     */

    /*@Nullable*/
    public ValidationFailure checkAgainstListFacets(
            CharSequence value, NamespaceResolver nsResolver, ConversionRules rules, int count) {

        // The typed value is computed lazily, at most once, and shared by the enumeration,
        // distinct, order and assertion facets; a value with only pattern or length facets is
        // never converted.
        AtomicSequence typedValue = null;
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PatternFacet) {
                // The pattern facet is tested against the whitespace-collapsed lexical form of the
                // whole list, not against the individual items.
                boolean match = f.testAtomicValue(StringValue.makeStringValue(
                        Whitespace.collapseWhitespace(value)));
                if (!match) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " contravenes the pattern facet " + Err.wrap(f.getValue()));
                    vf.setConstraintReference(2, "cvc-pattern-valid", "1");
                    return vf;
                }
            } else if (f instanceof EnumerationFacetSet) {
                try {
                    if (typedValue == null) {
                        // The typed value comes from the base type rather than this type, so the
                        // list facets of this type are not applied again while converting.
                        typedValue = ((SimpleType) getBaseType()).getTypedValue(value, nsResolver, rules);
                    }
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = "List " + Err.wrap(value) +
                                " does not match any of the values in the enumeration facet " + Err.wrap(f.getValue());
                        if (f.getMessage() != null) {
                            message += ". " + f.getMessage();
                        }
                        ValidationFailure vf = new ValidationFailure(message);
                        vf.setConstraintReference(2, "cvc-enumeration-valid", "1");
                        return vf;
                    }
                } catch (XPathException e) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " cannot be compared against the enumeration facet " +
                                    Err.wrap(f.getValue()) + ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-enumeration-valid", "1");
                    return vf;
                }
            } else if (f instanceof DistinctFacet || f instanceof OrderFacet) {
                // the distinct and order facets on the list are Saxon extensions
                try {
                    if (typedValue == null) {
                        typedValue = ((SimpleType) getBaseType()).getTypedValue(value, nsResolver, rules);
                    }
                } catch (ValidationException e) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " cannot be compared against the " + f.getName() + " facet " +
                                    Err.wrap(f.getValue()) + ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-facet-valid", "1");
                    return vf;
                }
                boolean match = f.testListValue(typedValue);
                if (!match) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " does not satisfy the saxon:" + f.getName() + " facet");
                    vf.setConstraintReference(2, "cvc-facet-valid", "1");
                    return vf;
                }
            } else if (f instanceof AssertionFacet) {
                try {
                    if (typedValue == null) {
                        typedValue = ((SimpleType) getBaseType()).getTypedValue(value, nsResolver, rules);
                    }
                    boolean match = ((AssertionFacet) f).testListValue(typedValue, rules);
                    if (!match) {
                        // A message supplied on the assertion facet replaces the default text
                        // entirely, whereas for enumeration it is appended to the default.
                        String message = f.getMessage();
                        if (message == null) {
                            message = "List " + Err.wrap(value) +
                                    " does not satisfy the assertion " + Err.wrap(f.getValue());
                        }
                        ValidationFailure vf = new ValidationFailure(message);
                        vf.setConstraintReference(2, "cvc-assertions-valid", "1");
                        return vf;
                    }
                } catch (XPathException e) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " cannot be compared against the assertion facet " +
                                    Err.wrap(f.getValue()) + ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-assertions-valid", "1");
                    return vf;
                }
            }
            // Every facet gets the length test, including those handled above; count is the number
            // of tokens, not the number of characters.
            if (!f.testLength(count)) {
                ValidationFailure vf = new ValidationFailure("Length of list " +
                        Err.wrap(count + "") +
                        " contravenes the " + f.getName() +
                        " facet " + Err.wrap(f.getValue()));
                vf.setConstraintReference(2, f.getConstraintName(), "1");
                return vf;
            }
        }
        return null;
    }

    /**
     * Get the typed value of the simple type
     *
     * @param value    the string value whose typed value is required
     * @param resolver a namespace resolver, used to manage the namespace context
     *                 if the type uses namespace-sensitive content. May be null if the
     *                 type is known not to use namespace-sensitive content.
     * @param rules    the conversion rules for the target XPath version.
     * @return the typed value, as a sequence of atomic values
     * @throws ValidationException if the item type is missing or a token cannot be converted
     */

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        // An empty string gives an empty sequence without resolving the item type, so a missing
        // item type does not cause a failure here.
        if (value.length() == 0) {
            return EmptyAtomicSequence.getInstance();
        }
        AtomicIterator<StringValue> iter = tokenizerFactory.apply(value);
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        try {
            map.itemType = getItemType();
        } catch (MissingComponentException e) {
            throw new ValidationException(e);
        }
        map.rules = rules;
        try {
            // Each token is converted by the item type's getTypedValue, so an item of a union or
            // list-like item type can contribute several atomic values; the result is gathered
            // eagerly into an AtomicArray, so conversion errors surface here.
            return new AtomicArray(new MappingIterator(iter, map));
        } catch (XPathException err) {
            // Conversion errors come out of the mapping function as XPathException and are turned
            // back into a ValidationException for the caller.
            throw new ValidationException(err);
        }
    }

    /**
     * Determine whether the type is namespace-sensitive
     *
     * @return true if the values of this type are namespace-sensitive
     */

    public boolean isNamespaceSensitive() {
        try {
            return getItemType().isNamespaceSensitive();
        } catch (MissingComponentException e) {
            // If the item type cannot be resolved, the type is reported as namespace-sensitive, so
            // callers keep a namespace resolver available.
            return true;
        }
    }

    /**
     * Mapping function used to map the items in the list into atomic values
     */

    private static class UserListMappingFunction implements MappingFunction {
        /*@Nullable*/ public NamespaceResolver resolver;
        /*@Nullable*/ public SimpleType itemType;
        public ConversionRules rules;

        /*@Nullable*/
        public AtomicIterator<AtomicValue> map(Item item) throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, rules).iterate();
            } catch (ValidationException err) {
                throw new XPathException(err);
            }
        }
    }

    /**
     * Serialize the variety of the schema type. This method is used when building the SchemaSummary, which
     * is a compact representation of the schema information for use by the query optimizer. The "name"
     * part of the element/attribute is generally implicit: what is required is the local information such as
     * attributes/elements and content models.
     *
     * @param serializer the serialization
     */

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }

    public String toString() {
        return getTypeName().getEQName();
    }
}
