package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A User-Defined Simple Type (the schema component)
 * <p/>
 * <p>A user-defined simple type in the form in which it appears in a schema
 * document.</p>
 */

public abstract class UserSimpleType extends UserDefinedType
        implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    /*@NotNull*/ private List<Facet> facetList = new ArrayList<>(10);
    /**
     * Cache for getExtendedFacetList; null until first requested.
     */
    private List<Facet> extendedFacetList; // avoid a lot of recalculation

    /**
     * Null for global types. The "context" property of the component function reads it for
     * anonymous types.
     */
    private SchemaComponent contextComponent; // object containing the type

    /**
     * Ask whether this type is a simple type or a complex type. ComplexType always
     * returns false, SimpleTypes always return true.
     *
     * @return true if this schema component represents a simple type definition;
     *         false if it represents a complex type definition.
     */

    @Override
    public final boolean isSimpleType() {
        return true;
    }

    /**
     * Ask whether this type is an atomic type.
     *
     * @return true if this type is an atomic type
     */

    @Override
    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether this type is an ID type. This is defined to be any simple type
     * who typed value may contain atomic values of type xs:ID: that is, xs:ID
     * itself, and all types derived by restriction from it.
     *
     */

    @Override
    public boolean isIdType() throws MissingComponentException {
        return false;
    }

    /**
     * Ask whether this type is an IDREF or IDREFS type. This is defined to be any simple type
     * whose typed value may contain atomic values of type xs:IDREF; that is, xs:IDREF or
     * xs:IDREFS, and types derived by restriction therefrom.
     *
     */

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        return false;
    }

    /**
     * Ask whether this type is a list type
     *
     * @return true if this SimpleType is a list type
     */

    @Override
    public boolean isListType() {
        return false;
    }

    /**
     * Ask whether this SimpleType is a union type
     *
     * @return true if this SimpleType is a union type
     */

    @Override
    public boolean isUnionType() {
        return false;
    }

    /**
     * Get the component that contains details of the context in which this SchemaType
     * is defined. This will be null for global types.
     *
     * @return the component in this tree containing context information.
     */

    public SchemaComponent getContextComponent() {
        return contextComponent;
    }

    /**
     * Set the component that contains details of the context in which this SchemaType
     * is defined.
     *
     * @param component the component representing the context
     */

    public void setContextComponent(SchemaComponent component) {
        contextComponent = component;
    }

    /**
     * Get all the facets, including inherited facets
     *
     * @return the list of facets (with possible duplications)
     */

    public List<Facet> getExtendedFacetList() {
        // The extended list is built on the first call and then reused on every later call.
        if (extendedFacetList != null) {
            return extendedFacetList;
        }
        extendedFacetList = addInheritedFacets(facetList);
        return extendedFacetList;
    }

    /**
     * Construct the extended list of all the facets including both inherited and directly-specified ones
     *
     * @param localFacets The list of facets specified directly within this type: for a restriction type, the
     *                    newly-specified facets; for a union or list type, all the facets.
     * @return the extended list, comprising localFacets together with all facets inherited from base types
     *         (which contribute those facets not already present in the localFacets list)
     */
    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            List<Facet> extendedFacetList = new ArrayList<>(10);
            Set<String> facetsFound = new HashSet<>();
            for (Facet facet : localFacets) {
                extendedFacetList.add(facet);
                facetsFound.add(facet.getName());
            }
            List<Facet> baseFacetList = ((UserSimpleType) baseType).getExtendedFacetList();
            for (Facet facet : baseFacetList) {
                // Pattern and assertion facets of every ancestor are kept, because each one still
                // constrains the value. Other facets come from the base only when no facet of the
                // same name is already present, so the nearer definition wins. For example, local
                // [maxLength=5] over a base with [maxLength=10, pattern P] gives [maxLength=5,
                // pattern P].
                if (facet instanceof PatternFacet || facet instanceof AssertionFacet || !facetsFound.contains(facet.getName())) {
                    extendedFacetList.add(facet);
                    facetsFound.add(facet.getName());
                }
            }
            return extendedFacetList;
        }
        // When the base is not a user-defined simple type, the local list object itself is
        // returned, not a copy.
        return localFacets;
    }

    @Override
    public String getEQName() {
        // Builds the expanded name in Q{uri}local form from the target namespace and the local
        // name.
        return "Q{" + getTargetNamespace() + "}" + getName();
    }

    /**
     * Add a facet to the definition of this atomic type
     *
     * @param facet a constraining facet to be added to the type
     */

    public void addFacet(/*@NotNull*/ Facet facet) {
        facetList.add(facet);
    }

    /**
     * Merge enumeration facets (and mergeable pattern facets) present in this type and its ancestors
     *
     * @param compiler supplies a diagnostic reporting destination
     * @throws SchemaException if a basetype of the facet value cannot be determined
     */

    public void mergeEnumerationFacets(/*@NotNull*/ SchemaCompiler compiler)
            throws SchemaException, MissingComponentException {
        boolean enumFound = false;
        EnumerationFacetSet efs = new EnumerationFacetSet();
        PatternFacet pf = null;
        ConversionRules rules = getConfiguration().getConversionRules();
        // The conversion rules are copied before the schema's notation set is attached, so the
        // configuration's shared rules are not altered.
        rules = rules.copy();
        rules.setNotationSet(compiler.getPreparedSchema());
        // Walks the list backwards so that removing entry i leaves the indexes of the entries
        // still to be visited unchanged. Because of this order, the pattern facet kept as the
        // merge target is the last mergeable one in list order, and the earlier ones become its
        // branches.
        for (int i = facetList.size() - 1; i >= 0; i--) {
            if (facetList.get(i) instanceof EnumerationFacet) {
                EnumerationFacet e = (EnumerationFacet) facetList.get(i);
                SchemaType base = getBaseType();
                AtomicSequence val;
                if (base instanceof SimpleType) {
                    try {
                        // The enumeration value is typed against the base type rather than this
                        // type, because this type's own facets include the enumerations being
                        // merged.
                        val = e.getTypedValue((SimpleType) base, rules);
                    } catch (SchemaException se) {
                        compiler.error("Enumeration value does not match base type. " + se.getMessage(), this);
                        setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
                        // Returns at once: the type is marked invalid, enumerations not yet
                        // visited stay in the list, and ancestors are not merged.
                        return;
                    }
                } else {
                    val = new StringValue(e.getValue());
                }

                // Check that the enumeration value is actually valid against (that is: retains validity under) any
                // local non-enumeration facets of this simple type

                if (val.getLength() == 1) {
                    AtomicValue atom = val.head();
                    for (Facet facet : facetList) {
                        if (!(facet instanceof EnumerationFacet) && !(facet instanceof EnumerationFacetSet) && !(facet instanceof AssertionFacet) && !(facet instanceof WhitespaceFacet)) {
                            if (!facet.testAtomicValue(atom)) {
                                String value = atom.getStringValue();
                                String message = "Enumeration value " + Err.wrap(value, Err.VALUE) +
                                        " is not a valid instance of the type: it contravenes the " + facet.getName() + " facet";
                                String userMessage = facet.getMessage();
                                if (userMessage != null) {
                                    message += ". " + userMessage;
                                }
                                compiler.warning(message, this);
                            }
                        }
                    }
                }

                efs.addEnumerationValue(val, e.getValue());
                facetList.remove(i);
                enumFound = true;
            } else if (facetList.get(i) instanceof PatternFacet &&
                    !((PatternFacet) facetList.get(i)).isDoNotMerge()) {
                if (pf == null) {
                    pf = (PatternFacet) facetList.get(i);
                } else {
                    String pat = facetList.get(i).getValue();
                    // Pattern facets given at the same derivation step are alternatives. They are
                    // folded into one facet that matches any of them, and the absorbed facet is
                    // dropped from the list.
                    pf.addBranch(pat);
                    facetList.remove(i);
                }
            }
        }
        if (enumFound) {
            // All enumerations of this step end up in one set, appended after the remaining local
            // facets.
            facetList.add(efs);
        }

        // now check in the base type also

        SchemaType baseType = getBaseType();
        // Ancestors are merged after this type, each against its own local facets.
        if (baseType instanceof UserSimpleType) {
            ((UserSimpleType) baseType).mergeEnumerationFacets(compiler);
        }
    }

    /**
     * Get a facet of the type (including inherited facets) of a given class
     *
     * @param name the class of the Facet required
     * @return the first Facet of the requested class
     */

    public Facet getFacet(Class name) {
        for (Facet f : getExtendedFacetList()) {
            // The class must match exactly, so a subclass of the requested class is not found.
            // Local facets come before inherited ones, so a local facet is returned in preference.
            if (f.getClass() == name) {
                return f;
            }
        }
        return null;
    }

    /**
     * Set the facet list for this type
     *
     * @param facetList the list of facets
     */

    public void setFacetList(/*@NotNull*/ List<Facet> facetList) {
        this.facetList = facetList;
    }

    /**
     * Convert facet values used in ValueRange facets to the target type.
     * The range facets are created before the type is known, and therefore they essentially
     * contain strings. But a minInclusive for a dateTime type must be supplied as a dateTime.
     * So this call converts the facet values to the right type.
     *
     * @throws SchemaException if conversion fails
     */

    public void convertFacetValues() throws SchemaException {
        for (Facet facet : facetList) {
            if (facet instanceof ValueRangeFacet) {
                ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBaseType(), getConfiguration());
            }
        }
    }

    /**
     * Get whitespace normalization required for this type. One of
     * PRESERVE, REPLACE or COLLAPSE
     *
     * @return the whitespace policy for this type
     */

    @Override
    public int getWhitespaceAction() {
        // if no whitespace facet applies, whitespace is implicitly fixed by the type hierarchy
        int action = -1;
        Facet ws = getFacet(WhitespaceFacet.class);
        if (ws != null) {
            action = ws.getWhitespaceAction();
        }
        if (action == -1) {
            if (this instanceof UserAtomicType && ((UserAtomicType) this).getPrimitiveType() == StandardNames.XS_STRING) {
            	TypeHierarchy th = getConfiguration().getTypeHierarchy();
            	// Token is tested before normalizedString because token is itself derived from
            	// normalizedString. In the other order every token-derived type would get REPLACE
            	// instead of COLLAPSE.
            	if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.TOKEN)) {
            		return Whitespace.COLLAPSE;
            	} else if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.NORMALIZED_STRING)) {
            		return Whitespace.REPLACE;            		
            	}
                return Whitespace.PRESERVE;
            } else if (isUnionType()) {
                // Unions without a whitespace facet preserve whitespace; lists and non-string
                // atomic types collapse it.
                return Whitespace.PRESERVE;
            } else {
                return Whitespace.COLLAPSE;
            }
        }
        return action;
    }

    /**
     * Perform whitespace normalization
     *
     * @param value the value to be normalized
     * @return the normalized value
     */

    public CharSequence applyWhitespaceNormalization(CharSequence value) {
        int action = getWhitespaceAction();
        return Whitespace.applyWhitespaceNormalization(action, value);
    }

    /**
     * Get the built-in type from which this type is ultimately derived
     *
     * @return the type this type is derived from by extension or restriction
     */

    @Override
    public SchemaType getBuiltInBaseType() {
        SchemaType base = this;
        do {
            // Starts from the base, so this type itself is never returned. Stops at the first
            // ancestor whose fingerprint is 1023 or less.
            base = base.getBaseType();
            assert base != null;
        } while (base.getFingerprint() > 1023);
        return base;
    }

    @Override
    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        String s = isTypeDerivationOK(this, type, block);
        if (s != null) {
            throw new SchemaException(s);
        }
    }

    /**
     * Validate this type.
     *
     * @param compiler supplies a diagnostic reporting destination
     * @return true if validation is successful
     * @throws net.sf.saxon.type.SchemaException
     *          if a base type cannot be determined
     */

    @Override
    public boolean validate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {
        if (!isValidationNeeded()) {
            return true;
        }
        // The status shows the work in progress while the base type is being validated.
        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATING);
        if (getFingerprint() < 1023) {
            setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
            return true; // built-in types need no validation
        }
        SchemaType base = getBaseType();
        if (base == null) {
            // no base type: default to xs:anySimpleType
            TypeReference ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, getConfiguration(), this);
            ref.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(ref);
        } else if (base instanceof UserSimpleType) {
            UserSimpleType baseUT = (UserSimpleType) base;
            // The base is validated before this type is marked VALIDATED.
            baseUT.validate(compiler);
        } else if (!base.isSimpleType()) {
            compiler.error("The base type of the simple type " +
                                 getDescription() + " is not a simple type", this);
            setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
            return false;
        }
        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }

    @Override
    public void analyzeContentExpression(/*@NotNull*/ Expression expression, int kind) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, kind);
    }

    @Override
    public /*@NotNull*/ AtomicSequence atomize(/*@NotNull*/ NodeInfo node) throws XPathException {
        // A nilled element has an empty typed value, whatever its string content.
        if (node.isNilled()) {
            return EmptyAtomicSequence.getInstance();
        }
        try {
            NamespaceResolver resolver = null;
            if (isNamespaceSensitive()) {
                // Namespace-sensitive values need the in-scope namespaces. A node that is not an
                // element uses those of its parent element.
                resolver = node.getNodeKind() == Type.ELEMENT ? node.getAllNamespaces() : node.getParent().getAllNamespaces();
            }
            return getTypedValue(node.getStringValueCS(), resolver, getConfiguration().getConversionRules());
        } catch (ValidationException err) {
            // The node already carries this type as its annotation, so a failure to convert its
            // string value means annotation and content disagree. It is reported as an internal
            // error rather than a validation error.
            throw new XPathException("Internal error: value doesn't match its type annotation. " + err.getMessage());
        }
    }

    /**
     * Learn whether this simple type definition is derived from another simple type definition
     * by a given kind of derivation
     *
     * @param d the SimpleType to be tested
     * @param b the other simple type definition
     * @param derivation the kind of derivation
     * @return null if derivation is allowed, or a message describing the reason if not.
     * @throws net.sf.saxon.type.MissingComponentException
     *          if this simple type or the one it is being compared with is defined only by
     *          reference and cannot be located
     */

    public static String isTypeDerivationOK(/*@NotNull*/ SimpleType d, /*@NotNull*/ SchemaType b, int derivation)
            throws MissingComponentException {
        // The same object is always derived from itself, whatever the blocked set.
        if (d == b) {
            // quick exit
             return null;
        }
        if ((derivation & DERIVATION_RESTRICTION) != 0) {
            return "Simple type derivation is not OK: 'restriction' is in the set of disallowed derivations";
        }
        SchemaType actualBase = d.getBaseType();
        // A base type that forbids restriction fails here, even if the chain would otherwise reach
        // b.
        if (actualBase != null && !actualBase.allowsDerivation(DERIVATION_RESTRICTION)) {
            return "Simple type derivation is not OK: the base type of type " + d.getDescription() +
                            " does not allow derivation by restriction";
        }
        // Types are matched by identity or by fingerprint, so two objects for the same named type
        // count as the same.
        if (actualBase != b && actualBase.getFingerprint() != b.getFingerprint()) {
            String reason = null;
            // The chain stops at anyType; no further ancestor is tried.
            if (actualBase != AnyType.getInstance()) {
                if (!(actualBase instanceof SimpleType)) {
                    try {
                        // A complex base is checked with the complex-type rules, and success there
                        // means success here.
                        UserComplexType.checkTypeDerivation((ComplexType) actualBase, b, derivation);
                        return null;
                    } catch (SchemaException err) {
                        reason = err.getMessage();
                    }
                } else {
                    // Recurses up the base chain with the same blocked set, so a match at any
                    // ancestor succeeds.
                    reason = isTypeDerivationOK((SimpleType) actualBase, b, derivation);
                    if (reason == null) {
                        return null;
                    }
                }
            }

            // For list and union types, it is sometimes possible for a type to be
            // validly derived from anySimpleType, even if anySimpleType is not
            // directly nominated as the base type.
            // So if we're asking whether this type is derived by restriction from
            // anySimpleType, for example, the answer is always "yes" for a union
            // or list type.
            if ((d.isListType() || d.isUnionType()) && (b == AnySimpleType.getInstance())) {
                return null;
            }

            if (b.isSimpleType() && ((SimpleType) b).isUnionType() && b != ErrorType.getInstance()) {
                // A is validly derived from B if it is validly derived from one of the member types B1 .. Bn.

                // We only make this check if B is a union type with no facets. If B has facets, it is
                // no longer equivalent to the union of its member types, and it's also difficult to check.

                if (((UserUnionType) b).getExtendedFacetList().isEmpty()) {
                    for (TypeReference ref : ((UserUnionType) b).getMemberTypeReferences()) {
                        SimpleType member = (SimpleType) ref.getTarget();
                        // Members are tried in turn, and the first one that accepts d ends the
                        // search. Otherwise the last member's reason is kept for the message.
                        reason = isTypeDerivationOK(d, member, derivation);
                        if (reason == null) {
                            return null;
                        }
                    }
                }
            }

            return "The type " + d.getDescription() + " is not validly derived from the type " + b.getDescription() +
                            (reason != null && !reason.contains(" is not validly derived from the type ") ? ". " + reason : "");
        }
        return null;
    }

    /**
     * Get the list of facets specified directly on this simple type
     *
     * @return the list of facets specified locally
     */

    public List<Facet> getLocalFacetList() {
        return facetList;
    }

    /**
     * Pre-process the string value of an element or attribute according to the preprocess facets of this type,
     * including any inherited facets
     *
     * @param input the value of the node, prior to preprocessing
     * @return the value after processing
     * @throws net.sf.saxon.type.ValidationException if anything goes wrong
     */

    @Override
    public CharSequence preprocess(CharSequence input) throws ValidationException {
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet) f).preprocess(input);
            }
        }
        return input;
    }

    /**
     * Post-process the string value of an element or attribute according to the preprocess facets of this type,
     * including any inherited facets. Some facets require specific handling after the string value
     * of the node has been checked against the facet
     *
     * @param input the value of the node, prior to post-processing
     * @return the value after processing
     * @throws net.sf.saxon.type.ValidationException
     *          if anything goes wrong
     */

    @Override
    public CharSequence postprocess(CharSequence input) throws ValidationException {
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet) f).postprocess(input);
            }
        }
        return input;
    }

    /**
     * Check a value against the facets defined for this type
     *
     * @param primitiveValue the value in primitive form (for a value of this type that is a list, the
     *                       entire value is passed as a single item sequence)
     * @param lexicalValue   the value in string representation, only needed if there are pattern facets; otherwise
     *                       may be null
     * @param facets         the facets to be tested against
     * @param rules          the conversion rules, which in turn determine the version of XML Schema to be enforced
     * @return null if the value conforms, or a ValidationFailure describing the failure otherwise
     */

    public ValidationFailure checkAgainstFacets(
            /*@NotNull*/ AtomicSequence primitiveValue, CharSequence lexicalValue,
            /*@NotNull*/ List<Facet> facets, /*@NotNull*/ ConversionRules rules) {
        StringValue normalizedValue = null;
        // Facets are tested in list order and the first failure is returned, so the order decides
        // which facet the message names.
        for (Facet f : facets) {
            if (f instanceof PatternFacet) {
                // The normalized lexical form is built once, at the first pattern facet, and
                // shared by every later pattern facet.
                if (normalizedValue == null) {
                    if (lexicalValue == null) {
                        // Without a lexical value, the patterns are tested against the string
                        // value of the typed value.
                        normalizedValue = StringValue.makeStringValue(primitiveValue.getStringValueCS());
                    } else {
                        normalizedValue = StringValue.makeStringValue(applyWhitespaceNormalization(lexicalValue));
                        // Side effect: a string typed value takes the whitespace-normalized
                        // lexical form as its content, so it matches what the patterns were tested
                        // against.
                        if (primitiveValue instanceof StringValue) {
                            ((StringValue) primitiveValue).setStringValueCS(normalizedValue.getStringValueCS());
                        }
                    }
                }
                if (!f.testAtomicValue(normalizedValue)) {
                    return makeValidationFailure(primitiveValue, this, f);
                }
            } else if (f instanceof AssertionFacet) {
                if (primitiveValue instanceof AtomicValue) {
                    AtomicValue av = (AtomicValue) primitiveValue;
                    // Assertions also take the conversion rules, which decide the XML Schema
                    // version applied.
                    if (!((AssertionFacet) f).testAtomicValue(av, rules)) {
                        return makeValidationFailure(av, this, f);
                    }
                } else {
                    // list type
                    if (!((AssertionFacet) f).testListValue(primitiveValue, rules)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                }
            } else {
                if (primitiveValue instanceof AtomicValue) {
                    AtomicValue av = (AtomicValue) primitiveValue;
                    if (!f.testAtomicValue(av)) {
                        return makeValidationFailure(av, this, f);
                    }
                } else {
                    // list type
                    if (!f.testListValue(primitiveValue)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Make a validation failure for this type for atomic values
     *
     * @param primitiveValue the actual value that fails validation
     * @param type           the type for which validation fails
     * @param f              the facet that the value contravenes
     * @return a ValidationFailure object containing an error message that explains the failure
     */

    public static ValidationFailure makeValidationFailure(/*@NotNull*/ AtomicSequence primitiveValue, /*@NotNull*/ SimpleType type, /*@NotNull*/ Facet f) {
        String message;
        message = "Value " + Err.wrap(displayValue(primitiveValue), Err.VALUE) + " contravenes the " + f.getName() +
                    " facet " + (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') + "of the type " + type.getDescription();
        if (f.getMessage() != null) {
            message += ". " + f.getMessage();
        }
        ValidationFailure ve = new ValidationFailure(message);
        // constraint defined in part 2 of the XML Schema specification
        ve.setConstraintReference(2, f.getConstraintName(), "1");
        // FORG0001 is the XPath error code for an invalid value in a cast or constructor. Callers
        // get it whichever facet failed.
        ve.setErrorCode("FORG0001");
        return ve;
    }

    /**
     * Get the string value of an atomic value, abbreviated if excessively long
     *
     * @param primitiveValue the atomic value
     * @return its string value, abbreviated if excessively long
     */

    private static String displayValue(/*@NotNull*/ AtomicSequence primitiveValue) {
        String v = primitiveValue.getStringValue();
        // For example, a 40-character value is shown as its first 30 characters followed by "...",
        // 33 characters in all.
        if (v.length() > 30) {
            v = v.substring(0, 30) + "...";
        }
        return v;
    }

    /**
     * Elaborate the content of this schema component, in preparation for its use to validate
     * element or attribute content
     *
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Runs once: any status other than UNVALIDATED skips the work, and the type ends as
        // VALIDATED.
        if (getValidationStatus() == ValidationStatus.UNVALIDATED) {
            // The base is elaborated first, so its facets are converted and merged before this
            // type's.
            if (getBaseType() instanceof UserSchemaComponent) {
                ((UserSchemaComponent) getBaseType()).elaborate(compiler);
            }
            for (Facet facet : facetList) {
                if (facet instanceof ValueRangeFacet) {
                    ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBuiltInBaseType(), getConfiguration());
                }
            }
            // Merging follows conversion, so enumeration values are tested against range facets
            // that already hold typed values.
            mergeEnumerationFacets(compiler);
            setValidationStatus(ValidationStatus.VALIDATED);
        }
    }


    /**
     * Serialize the content of this schema component
     *
     * @param serializer helper used to do the serialization
     */
    @Override
    public void serialize(/*@NotNull*/ SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);

        serializer.startElement("simpleType");
        serializer.emitAttribute("id", id);
        // Anonymous types get neither name nor target namespace; a named type with an empty target
        // namespace omits that attribute.
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }

        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));

        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & DERIVATION_RESTRICTION) != 0) {
                ex = "restriction";
            }
            if ((finalProhibitions & DERIVATION_LIST) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "list";
            }
            if ((finalProhibitions & DERIVATION_UNION) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "union";
            }
            serializer.emitAttribute("final", ex);
        }

        serializeVariety(serializer);

        boolean seenEnumeration = false;
        // Only the first enumeration set in the extended list is written. Local facets come first,
        // so that is the nearest type's set.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof EnumerationFacetSet) {
                if (seenEnumeration) {
                    continue;
                } else {
                    seenEnumeration = true;
                }
            }
            f.serializeFacet(serializer);
        }

        serializer.endElement();
    }


    /**
     * Serialize the variety of this simple type definition
     *
     * @param serializer helper used to do the serialization
     */

    protected abstract void serializeVariety(/*@NotNull*/ SchemaModelSerializer serializer) throws XPathException;



    @Override
    public /*@NotNull*/ Function getComponentAsFunction() {
        return getComponentAsFunction(this);
    }

    /**
     * Get a representation of this schema component as a function, in which component
     * properties can be extracted by supplying the property name
     *
     * @return a function item such that evaluating the function with a property name as the
     * only argument returns the value of the specified property.
     */
    public static Function getComponentAsFunction(final SimpleType type) {
        // The function takes one argument, a property name. An unknown name yields an empty
        // sequence rather than an error.
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Simple Type Definition");
                case "implementation":
                    return new ObjectValue<>(type);
                case "name":
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    }
                    return new StringValue(type.getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    }
                    return new AnyURIValue(type.getTargetNamespace());
                case "final": {
                    List<StringValue> list = new ArrayList<>();
                    int f = type.getFinalProhibitions();
                    if ((f & DERIVATION_RESTRICTION) != 0) {
                        list.add(new StringValue("restriction"));
                    }
                    if ((f & DERIVATION_EXTENSION) != 0) {
                        list.add(new StringValue("extension"));
                    }
                    if ((f & DERIVATION_LIST) != 0) {
                        list.add(new StringValue("list"));
                    }
                    if ((f & DERIVATION_UNION) != 0) {
                        list.add(new StringValue("union"));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "context":
                    if (type.isAnonymousType()) {
                        UserSimpleType stype = (UserSimpleType) type;
                        SchemaComponent contextComponent = stype.getContextComponent();
                        if (contextComponent == null) {
                            return EmptySequence.getInstance();
                        }
                        return contextComponent.getComponentAsFunction();
                    }
                    return EmptySequence.getInstance();
                case "base type definition":
                    return type.getBaseType().getComponentAsFunction();
                case "facets": {
                    // built-in types have no facet objects, so their implicit facets are constructed here
                    if (type instanceof UserSimpleType) {
                        List<Function> list1 = new ArrayList<>();
                        for (Facet f : ((UserSimpleType) type).getExtendedFacetList()) {
                            list1.add(f.getFacetAsFunctionItem());
                        }
                        return SequenceExtent.makeSequenceExtent(list1);
                    } else if (type instanceof BuiltInAtomicType) {
                        // Built-in types have no facet objects of their own, so implicit ones are
                        // built from the type's fingerprint.
                        List<Facet> facetList = getExtendedFacetList((BuiltInAtomicType) type, context.getConfiguration());

                        List<Function> list1 = new ArrayList<>();
                        for (Facet f : facetList) {
                            list1.add(f.getFacetAsFunctionItem());
                        }
                        return SequenceExtent.makeSequenceExtent(list1);
                    } else {
                        return EmptySequence.getInstance();
                    }
                }
                case "fundamental facets":
                    // fundamental facets are not reported
                    return EmptySequence.getInstance();
                case "variety": {
                    String variety = "atomic";
                    if (type.isListType()) {
                        variety = "list";
                    } else if (type.isUnionType()) {
                        variety = "union";
                    }
                    return new StringValue(variety);
                }
                case "primitive type definition":
                    // anyAtomicType has no primitive type definition, so like lists and unions it
                    // yields an empty sequence.
                    if (type != BuiltInAtomicType.ANY_ATOMIC && type.isAtomicType()) {
                        return ((AtomicType) type).getPrimitiveItemType().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "item type definition":
                    if (type.isListType()) {
                        return ((ListType) type).getItemType().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "member type definitions":
                    if (type.isUnionType()) {
                        List<Function> list2 = new ArrayList<>();
                        for (TypeReference member : ((UserUnionType) type).getMemberTypeReferences()) {
                            list2.add(member.getTarget().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list2);
                    } else {
                        return EmptySequence.getInstance();
                    }
                default:
                    return EmptySequence.getInstance();
            }
        };
        // Arity 1, matching the single property-name argument.
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }


    /**
     * Get a list of facets implicitly associated with a built-in atomic type
     *
     * @param type the built-in atomic type
     * @param config the configuration
     * @return the list of facets
     */

    /*@NotNull*/
    private static List<Facet> getExtendedFacetList(BuiltInAtomicType type, Configuration config) {
        // Facets are chosen by primitive type and fingerprint; types not listed get an empty list.
        List<Facet> list = new ArrayList<>(4);
        int prim = type.getPrimitiveType();
        int fp = type.getFingerprint();
        if (prim == StandardNames.XS_INTEGER) {
            IntegerValue min = Int64Value.getMinInclusive(type);
            // A null bound adds no facet, so an integer type may get one bound, both or neither.
            if (min != null) {
                MinInclusiveFacet facet = new MinInclusiveFacet();
                facet.setRequiredValue(min);
                list.add(facet);
            }
            IntegerValue max = Int64Value.getMaxInclusive(type);
            if (max != null) {
                MaxInclusiveFacet facet = new MaxInclusiveFacet();
                facet.setRequiredValue(max);
                list.add(facet);
            }
        } else if (prim == StandardNames.XS_STRING) {
            switch (fp) {
                case 555: {
                    // xs:language
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
                    list.add(pat);
                    break;
                }
                case 556: {
                    // xs:NMTOKEN
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\c+");
                    list.add(pat);
                    break;
                }
                case StandardNames.XS_NAME: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\i\\c*");
                    list.add(pat);
                    break;
                }
                case StandardNames.XS_NCNAME:
                case StandardNames.XS_ID:
                case StandardNames.XS_IDREF:
                case StandardNames.XS_ENTITY: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\i\\c*");
                    list.add(pat);
                    // Both patterns are kept as separate facets and each must match. The second
                    // also excludes colons.
                    pat = new PatternFacet(config);
                    pat.setValue("[\\i-[:]][\\c-[:]]*");
                    list.add(pat);
                    break;
                }
                default:
                    break;
            }
        } else if (fp == 634) {
            PatternFacet pat = new PatternFacet(config);
            pat.setValue("[^YM]*(T.*)?");
            list.add(pat);
        } else if (fp == 633) {
            PatternFacet pat = new PatternFacet(config);
            pat.setValue("[^DT]*");
            list.add(pat);
        } else if (fp == 565) {
            ExplicitTimezoneFacet etf = new ExplicitTimezoneFacet();
            try {
                etf.setValue("required");
            } catch (SchemaException e) {
                // The fixed value "required" is expected to be accepted, so a SchemaException here
                // is treated as a programming error, not a schema error.
                throw new AssertionError(e);
            }
            list.add(etf);
        }
        return list;
    }



}
