package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.ValidationContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Implementation of SchemaType to represent user-defined atomic types in a schema.
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    // This counter is used for deciding when to compile code to validate this type
    private int counter = 0;

    // The type becomes a candidate for compilation once the counter reaches this threshold
    private int thresholdForCompilation = 100;

    // Flag set to true if it has been detected that this type is not compilable
    private boolean uncompilable = false;

    // Cache the result
    private Boolean namespaceSensitive;

    // Cache the stringConverter for speed
    private StringConverter stringConverter;

    // Compiled code to perform validation
    private AtomicTypeValidator compiledValidator;

    // The conversion rules for which the compiled code was compiled
    private ConversionRules compiledConversionRules;

    /**
     * Create an (empty) on-the-fly user-defined atomic type
     */

    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
        thresholdForCompilation = config.getConfigurationProperty(Feature.THRESHOLD_FOR_COMPILING_TYPES).intValue();
    }

    /**
     * Test if this Simpletype is an atomic type
     *
     * @return true, since this is always an atomic type
     */

    public boolean isAtomicType() {
        return true;
    }

    /**
     * Test if this is a plain Type. Overridden because an atomic type is always a plain type.
     *
     * @return true, this is a plain type
     */

    public boolean isPlainType() {
        return true;
    }

    /**
     * Ask whether this type is an ID type, that is, whether its built-in base type is an ID type
     *
     * @return true for ID and types derived from it
     */

    public boolean isIdType() {
        return getBuiltInBaseType().isIdType();
    }

    /**
     * Ask whether this simpleType is an IDREF type or an IDREFS type (in either case, whether
     * its variety is atomic or list)
     *
     * @return true for IDREF and IDREFS and their dederivations
     */

    public boolean isIdRefType() throws MissingComponentException {
        return getBaseType().isIdRefType();
    }

    /**
     * Returns the name of the basic type, for example "string"
     *
     * @return the name of the basic type, for example "string"
     */

    public String getBasicAlphaCode() {
        return ((AtomicType) getBuiltInBaseType()).getBasicAlphaCode();
    }

    /**
     * Test if this is a built-in type. User-defined types are never built-in.
     *
     * @return false, this is not a built-in type
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Test if this is a primitive type. User-defined types are never primitive.
     *
     * @return false, this is not a primitive type
     */

    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * Get the UType: a value that identifies the type in a compact form, that is,
     * in a single 64-bit word
     *
     * @return the UType of the primitive type of this type
     */

    public UType getUType() {
        return getPrimitiveItemType().getUType();
    }

    /**
     * Test if this is an ordered type
     *
     * @param optimistic ignored; the primitive type is always tested non-optimistically
     * @return true if the primitive type of this type is ordered
     */

    public boolean isOrdered(boolean optimistic) {
        return getPrimitiveItemType().isOrdered(false);
    }

    /**
     * Return false to indicate that this is not an abstract type.
     *
     * @return false
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Get a converter from strings in the lexical space to values of this type
     *
     * @param rules the conversion rules to be used
     */

    public StringConverter getStringConverter(ConversionRules rules) {
        // The converter is built on first use and cached, so rules passed on later calls are
        // ignored. The exception is a ValidationContext with validation parameters, which always
        // gets a fresh converter.
        if (stringConverter == null) {
            AtomicType prim = getPrimitiveItemType();
            StringConverter sc;
            // Only the primitive type with this fingerprint gets a string-to-string converter. All
            // other primitives parse with the primitive type's converter and then down-cast to
            // this type.
            if (prim.getFingerprint() == StandardNames.XS_STRING) {
                if (getBuiltInBaseType() == BuiltInAtomicType.STRING) {
                    sc = new StringConverter.StringToStringSubtype(rules, this);
                } else {
                    // Derived string types (e.g. ID, token) don't have the same normalization rules
                    sc = new StringConverter.StringToDerivedStringSubtype(rules, this);
                }
            } else {
                StringConverter first = getPrimitiveItemType().getStringConverter(rules);
                Converter.DownCastingConverter second = new Converter.DownCastingConverter(this, rules);
                sc = new StringConverter.StringToNonStringDerivedType(first, second);
            }
            // A converter built for a context with validation parameters is returned without
            // caching, so it is never reused for calls with other rules.
            if (rules instanceof ValidationContext && ((ValidationContext)rules).hasValidationParams()) {
                return sc;
            }
            stringConverter = sc;
        }
        return stringConverter;
    }

    /**
     * Validate that this type definition is consistent (including circularity checking)
     *
     * @param compiler the schema compiler used for reporting errors
     * @return return true if validation succeeded without errors, false (or exception) otherwise
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }

        // A base type still in schema-document form is replaced by its working type in the
        // reference. Later lookups through getBaseType, including getPrimitiveItemType below, then
        // see the working type.
        if (getBaseType() instanceof SimpleTypeDefinition) {
            SimpleType simpleType = ((SimpleTypeDefinition) getBaseType()).getWorkingType();
            getBaseTypeReference().setTarget(simpleType);
        }

        // Check that all the known local facets are applicable to the primitive type,
        // which is identified here by its fingerprint

        AtomicType prim = getPrimitiveItemType();
        // A primitive fingerprint not listed below leaves allowed null, and then any facet at all
        // is reported as not applicable.
        Set<Class> allowed = null;
        switch (prim.getFingerprint()) {
            case StandardNames.XS_STRING:
            case StandardNames.XS_HEX_BINARY:
            case StandardNames.XS_BASE64_BINARY:
            case StandardNames.XS_ANY_URI:
            case StandardNames.XS_QNAME:
            case StandardNames.XS_NOTATION:
                allowed = STRING_FACETS;
                break;
            case StandardNames.XS_BOOLEAN:
                allowed = BOOLEAN_FACETS;
                break;
            case StandardNames.XS_DECIMAL:
            case StandardNames.XS_INTEGER:
                allowed = DECIMAL_FACETS;
                break;
            case StandardNames.XS_FLOAT:
            case StandardNames.XS_DOUBLE:
            case StandardNames.XS_DURATION:
            case 633:
            case 634:
                allowed = ORDERED_FACETS;
                break;
            case StandardNames.XS_DATE_TIME:
            case StandardNames.XS_TIME:
            case StandardNames.XS_DATE:
            case 522:
            case 523:
            case 524:
            case 525:
            case 526:
                allowed = CALENDAR_FACETS;
                break;
        }
        for (Facet fac : getExtendedFacetList()) {
            // Matching is by exact class, so a facet subclass is rejected even when its superclass
            // is listed. Only the first offending facet is reported.
            if (allowed == null || !allowed.contains(fac.getClass())) {
                compiler.error("The " + fac.getName() + " facet is not applicable to types derived from " + prim.getDisplayName(), this);
                return false;
            }
        }

        return true;
    }

    // -----------------------------------------------------------------------
    // Methods for constraint checking

    /**
     * Test whether a given item conforms to this type
     *
     * @param item    The item to be tested
     * @param th      The type hierarchy cache
     * @return true if the item is an instance of this type; false otherwise
     */

    public boolean matches(Item item, TypeHierarchy th) {
        // Non-atomic items never match. An atomic value matches when its own type is this type or
        // a subtype of it. The type hierarchy argument is not consulted.
        return item instanceof AtomicValue && Type.isSubType(((AtomicValue) item).getItemType(), this);
    }


    /**
     * Compilation is ruled out for a namespace-sensitive built-in base, because the compiled
     * validator receives only the string and no namespace resolver. It is also ruled out when any
     * facet is a preprocess facet.
     */
    public boolean isCompilable() {
       BuiltInAtomicType base = (BuiltInAtomicType)getBuiltInBaseType();
       if (base.isNamespaceSensitive()) {
           return false;
       }
       for (Facet f : getExtendedFacetList()) {
           if (f instanceof PreprocessFacet) {
               return false;
           }
       }
        return true;
    }


    /**
     * Check whether a given input string is valid according to this SimpleType
     *
     * @param value      the input string to be checked
     * @param nsResolver a NamespaceResolver used to resolve namespace prefixes if the type
     *                   is namespace sensitive. The value supplied may be null; in this case any namespace-sensitive
     *                   content will throw an UnsupportedOperationException.
     * @param rules the conversion rules to be used
     * @return null if validation succeeds (the value is acceptable); return a ValidationFailure
     *         object if it fails.
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {

        // A compiled validator is used only when the same ConversionRules object is passed,
        // compared by identity. With other rules the code below may compile again for those rules,
        // replacing the stored validator and its recorded rules.
        if (compiledValidator != null) {
            if (rules == compiledConversionRules) {
                return compiledValidator.validate(value);
            }
        } else if (!uncompilable) {
            // Compilability is worked out only while no validator exists and the type is not
            // already marked uncompilable.
            uncompilable = !isCompilable();
        }

        if (!uncompilable) {

            // counter counts calls that reach this test. With the default threshold of 100, calls
            // 1 to 100 see counter 0 to 99, and the 101st call is the first to try compilation.
            // After that, every later call tries again until a validator exists or compilation is
            // given up.
            if (counter++ >= thresholdForCompilation) {
                Configuration config = getConfiguration();
                // licensed feature 1: schema validation
                if (config.isLicensedFeature(1) &&
                        config.getBooleanProperty(Feature.GENERATE_BYTE_CODE)) {
                    try {
                        CompilerService byteCodeCreator = new CompilerService(config, HostLanguage.XSLT);
                        compiledValidator = byteCodeCreator.compileAtomicValidator(this, rules);
                        compiledConversionRules = rules;

                        if (compiledValidator != null) {
                            if (config.getBooleanProperty(Feature.DEBUG_BYTE_CODE)) {
                                config.getLogger().info("Compiled bytecode for type " + getDescription());
                            }
                            return compiledValidator.validate(value);
                        }
                    } catch (CannotCompileException e) {
                        // A compile failure is final for this type: the flag is set and the
                        // threshold is raised out of reach, so clearing the flag later does not on
                        // its own restart attempts.
                        thresholdForCompilation = Integer.MAX_VALUE;
                        uncompilable = true;
                    }
                } else {
                    // Without the licence or with bytecode generation turned off, compilation is
                    // abandoned for this instance. A later change to the configuration is not
                    // seen.
                    uncompilable = true;
                }
            }
        }

        // Interpreted path. It is also reached when a compiled validator exists but belongs to
        // different rules.
        StringConverter converter = getStringConverter(rules);
        if (isNamespaceSensitive()) {
            if (nsResolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            converter = (StringConverter) converter.setNamespaceResolver(nsResolver);
        }
        return converter.validate(value);
    }

    /**
     * Check whether a given input string is valid according to this SimpleType
     *
     * @param value      The value to be checked
     * @param nsResolver a NamespaceResolver used to resolve any namespace prefixes contained in the value
     * @param rules      the conversion rules to be used
     * @return an object representing the value in the value space of the type, if validation
     *         succeeds
     * @throws ValidationException if the value is invalid
     */

    public AtomicValue getTypedValue(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules)
            throws ValidationException {
        // Unlike validateContent, a null resolver is not rejected here but passed on, and the
        // compiled validator is never used.
        StringConverter converter = getStringConverter(rules);
        assert converter != null;
        if (isNamespaceSensitive()) {
            converter = (StringConverter) converter.setNamespaceResolver(nsResolver);
        }
        return converter.convertString(value).asAtomic();
    }

    /**
     * Determine the primitive item type
     *
     * @return the primitive type, as an instance of AtomicType. If the base type
     *         is something like xs:anyURI, the AtomicType object that is returned will represent
     *         xs:anyURI.
     */

    public AtomicType getPrimitiveItemType() {
        // A base that is not a plain type makes this type its own primitive. A base that is not an
        // ItemType at all is accepted only when it is anySimpleType, or when this type's own
        // fingerprint is a primitive atomic type. Otherwise it is logged and rethrown.
        try {
            ItemType s = (ItemType) getBaseType();
            if (!s.isPlainType()) {
                return this;
            } else {
                return (AtomicType) s.getPrimitiveItemType();
            }
        } catch (ClassCastException err) {
            if (getBaseType() == AnySimpleType.getInstance()) {
                return this;
            }
            if (Type.isPrimitiveAtomicType(getFingerprint())) {
                return this;
            }
            getConfiguration().getLogger().warning("Internal failure on type " + getDescription());
            throw err;
        }
    }

    /**
     * Get the built-in type from which this type is derived by restriction
     *
     * @return an integer identifying the type. This is the type fingerprint with flags
     *         included (used to identify anyType and anySimpleType)
     */

    public int getPrimitiveType() {

        // Follows atomic base types upward. The first non-atomic base ends the walk with this
        // type's own fingerprint.
        SchemaType s = getBaseType();
        if (s.isAtomicType()) {
            return ((AtomicType) s).getPrimitiveType();
        } else {
            return getFingerprint();
        }
    }

    /**
     * Ask whether this atomic type is QNameOrNotation or a built-in type derived from it
     * (or union containing such a type)
     *
     * @return true if this is a built-in type derived from QNameOrNotation
     */

    public boolean isNamespaceSensitive() {

        // The result is cached after the first full computation. When a complex base has no simple
        // content type, true is returned without caching, so a later call computes it again.
        Boolean sensitive = namespaceSensitive;
        if (sensitive == null) {
            SimpleType base = this;
            int fp = base.getFingerprint();
            // walk up the base types until a built-in type is reached
            while (fp > 1023) {
                // A complex base contributes its simple content type, so the walk continues
                // through types with simple content.
                SchemaType b = base.getBaseType();
                if (b instanceof ComplexType) {
                    try {
                        base = ((ComplexType) b).getSimpleContentType();
                    } catch (MissingComponentException e) {
                        return true;
                    }
                } else {
                    base = (SimpleType) b;
                }

                fp = base.getFingerprint();
            }
            // The walk stops at a fingerprint of 1023 or below. Only these two fingerprints make
            // the result true.
            sensitive = (fp == StandardNames.XS_QNAME || fp == StandardNames.XS_NOTATION);
            namespaceSensitive = sensitive;
        }
        return sensitive;
    }

    /**
     * Get the atomized type.
     */

    public AtomicType getAtomizedItemType() {
        return this;
    }

    /**
     * Return true if and only if instances of this type are atomizable
     */

    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    public String getSharedInstance(String value) {
        EnumerationFacetSet facet = (EnumerationFacetSet) getFacet(EnumerationFacetSet.class);
        if (facet == null) {
            return value;
        } else {
            return facet.getSharedInstance(value);
        }
    }

    public String toString() {
        return getTypeName().getEQName();
    }

    public String toExportString() {
        if (isAnonymousType()) {
            // Anonymous types export under their nearest named type, which must be atomic for this
            // cast.
            return ((AtomicType) getNearestNamedType()).toExportString();
        } else {
            return toString();
        }
    }

    /**
     * The hash is the name fingerprint, so all types without a name share the hash value -1.
     */
    public int hashCode() {
        return getFingerprint();
    }

    @Override
    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules) {

        // A primitive built-in base needs no check of its own. A non-primitive base is checked
        // first, and its failure is returned before this type's facets are tried.
        BuiltInAtomicType base = (BuiltInAtomicType) getBuiltInBaseType();
        ValidationFailure vf;
        if (base.isPrimitiveType()) {
            // no additional checks needed
        } else {
            vf = base.validate(primValue, lexicalValue, rules);
            if (vf != null) {
                return vf;
            }
        }
        return checkAgainstFacets(primValue, lexicalValue, getExtendedFacetList(), rules);
    }

    /**
     * The method outputs the attributes "variety" and "primitiveType"
     */
    @Override
    public void serializeVariety(SchemaModelSerializer out) throws XPathException {
        out.emitAttribute("variety", "atomic");
        out.emitAttribute("primitiveType", "#" + getPrimitiveItemType().getName());
    }

    /**
     * Get the plain types. For an atomic type, the set contains just the type itself.
     *
     * @return the plain types
     */
    @Override
    public Set<? extends PlainType> getPlainMemberTypes() {
        // The returned set is immutable.
        return Collections.singleton(this);
    }

    /**
     * Clearing the flag lets the counter test run again, but it does not lower a threshold raised
     * after a compile failure.
     */
    public void setUncompilable(boolean b) {
        uncompilable = b;
    }

    // Static constant definitions of sets of allowable facets

    private static final Set<Class> STRING_FACETS = new HashSet<>(16);
    private static final Set<Class> BOOLEAN_FACETS = new HashSet<>(16);
    private static final Set<Class> ORDERED_FACETS = new HashSet<>(16);
    private static final Set<Class> CALENDAR_FACETS = new HashSet<>(16);
    private static final Set<Class> DECIMAL_FACETS = new HashSet<>(16);

    static {
        // Every set allows pattern, whitespace, assertion and preprocess facets. Only the string
        // set has length facets, only the decimal set has digit facets, and only the calendar set
        // has explicitTimezone. The boolean set has no enumeration.
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);

        BOOLEAN_FACETS.add(PatternFacet.class);
        BOOLEAN_FACETS.add(WhitespaceFacet.class);
        BOOLEAN_FACETS.add(AssertionFacet.class);
        BOOLEAN_FACETS.add(PreprocessFacet.class);

        ORDERED_FACETS.add(PatternFacet.class);
        ORDERED_FACETS.add(EnumerationFacet.class);
        ORDERED_FACETS.add(EnumerationFacetSet.class);
        ORDERED_FACETS.add(WhitespaceFacet.class);
        ORDERED_FACETS.add(MinInclusiveFacet.class);
        ORDERED_FACETS.add(MaxInclusiveFacet.class);
        ORDERED_FACETS.add(MinExclusiveFacet.class);
        ORDERED_FACETS.add(MaxExclusiveFacet.class);
        ORDERED_FACETS.add(AssertionFacet.class);
        ORDERED_FACETS.add(PreprocessFacet.class);

        CALENDAR_FACETS.add(PatternFacet.class);
        CALENDAR_FACETS.add(EnumerationFacet.class);
        CALENDAR_FACETS.add(EnumerationFacetSet.class);
        CALENDAR_FACETS.add(WhitespaceFacet.class);
        CALENDAR_FACETS.add(MinInclusiveFacet.class);
        CALENDAR_FACETS.add(MaxInclusiveFacet.class);
        CALENDAR_FACETS.add(MinExclusiveFacet.class);
        CALENDAR_FACETS.add(MaxExclusiveFacet.class);
        CALENDAR_FACETS.add(ExplicitTimezoneFacet.class);
        CALENDAR_FACETS.add(AssertionFacet.class);
        CALENDAR_FACETS.add(PreprocessFacet.class);

        DECIMAL_FACETS.add(TotalDigitsFacet.class);
        DECIMAL_FACETS.add(FractionDigitsFacet.class);
        DECIMAL_FACETS.add(PatternFacet.class);
        DECIMAL_FACETS.add(EnumerationFacet.class);
        DECIMAL_FACETS.add(EnumerationFacetSet.class);
        DECIMAL_FACETS.add(WhitespaceFacet.class);
        DECIMAL_FACETS.add(MinInclusiveFacet.class);
        DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        DECIMAL_FACETS.add(MinExclusiveFacet.class);
        DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        DECIMAL_FACETS.add(AssertionFacet.class);
        DECIMAL_FACETS.add(PreprocessFacet.class);
    }

}
