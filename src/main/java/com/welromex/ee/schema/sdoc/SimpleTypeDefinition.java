package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.EnumerationFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.FractionDigitsFacet;
import com.welromex.ee.schema.MaxExclusiveFacet;
import com.welromex.ee.schema.MaxInclusiveFacet;
import com.welromex.ee.schema.MinExclusiveFacet;
import com.welromex.ee.schema.MinInclusiveFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.TotalDigitsFacet;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserListType;
import com.welromex.ee.schema.UserSchemaComponent;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * Represents a simpleType element, as written in the XSD file. This is
 * immediately post-processed to yield either a UserListType, a
 * UserUnionType, or a UserAtomicType.
 */

public class SimpleTypeDefinition extends UserSimpleType
    implements UserSchemaComponent {

    private boolean isSimpleContent = false;
    private TypeReference itemTypeReference = null;
    private RegularExpression tokenSeparator = null;
    private List<TypeReference> members = null;

    /*@Nullable*/ private UserSimpleType workingType = null;

    /**
     * Create a simple type definition.
     *
     * @param config the configuration
     */
    public SimpleTypeDefinition(EnterpriseConfiguration config) {
        this.setConfiguration(config);
    }

    /**
     * Set the reference to the item type of a derived list
     * @param itemType the resolved item type
     */

    public void setItemTypeReference(TypeReference itemType) {
        itemTypeReference = itemType;
    }

    /**
     * Determine if the type is atomic (that is, neither a list nor a union type)
     */

    public boolean isAtomicType() {
        return !isListType() && !isUnionType();
    }

    /**
     * Determine if the type is a list type
     * <p>
     * A subtype of a list is regarded as a list, as is a type to which both the
     * list and the union derivation methods are applied.
     * </p>
     */

    public boolean isListType() {
        // A restriction of a list base is also a list, so this asks the base type; getBaseType is
        // read only when a base reference exists.
        return itemTypeReference != null ||
                getDerivationMethod() == DERIVATION_RESTRICTION && getBaseTypeReference() != null && ((SimpleType) getBaseType()).isListType();
    }

    /**
     * Determine if the type is a union type
     */

    public boolean isUnionType() {
        // As with lists, a restriction of a union base counts as a union.
        return members != null ||
                getDerivationMethod() == DERIVATION_RESTRICTION && getBaseTypeReference() != null && ((SimpleType) getBaseType()).isUnionType();
    }

    /**
     * Say that this simple type is being used for the content of a complex type. (We still
     * don't know whether it is being used as the base type for simple content, or as
     * the content type for complex simple content.)
     * @param b indicates whether or not the simple type is used as the content of a complex
     * type with simple content
     */

    public void setIsSimpleContent(boolean b) {
        isSimpleContent = b;
    }

    /**
     * Add this simple type as a member of a union
     * @param memberType the type to be added to the list of member types, which must be a
     * simple type
     */

    public void addMemberType(TypeReference memberType) {
        if (members == null) {
            members = new ArrayList<TypeReference>(5);
        }
        members.add(memberType);
    }

    /**
     * Register the token separator to be applied to a list type
     * @param separator the regular expression defining the separator
     */

    public void setTokenSeparator(RegularExpression separator) {
        tokenSeparator = separator;
    }

    /**
     * Get the internal type object that represents the simple type based on the
     * declaration in the schema document.
     *
     * @return the internal object (which could be a list type, a union type,
     *         or an atomic type)
     */

    /*@Nullable*/
    public UserSimpleType getWorkingType() {
        return workingType;
    }


    /**
     * Prepare for validation
     *
     * @return true if the type is valid
     * @throws net.sf.saxon.type.SchemaException if the schema is invalid
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Only an UNVALIDATED definition does the work; it is marked VALIDATING first so that a
        // circular reference back to this type reaches the else branch and returns true instead of
        // recursing forever.
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);
            // A simpleType with no base reference gets xs:anySimpleType as its base, so later code
            // can always assume a base reference exists.
            if (getBaseTypeReference() == null) {
                TypeReference ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, compiler.getConfiguration(), this);
                ref.setTarget(AnySimpleType.getInstance());
                setBaseTypeReference(ref);
            }

            TypeReference baseRef = getBaseTypeReference();
            // A reference that is already resolved, for example to a built-in type, needs no fixup
            // and skips straight to the list and union handling.
            if (baseRef != null && !baseRef.isResolved()) {
                SchemaType typeDef = (SchemaType) PreparedSchema.validateReference(baseRef, compiler, true);
                if (typeDef == null) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
                if (typeDef instanceof UserSchemaComponent) {
                    boolean b = ((UserSchemaComponent) typeDef).fixup(compiler);
                    if (!b) {
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    // The base reference is retargeted to the base's working type, so this type
                    // derives from the list, union or atomic object rather than from the raw
                    // definition.
                    if (typeDef instanceof SimpleTypeDefinition) {
                        SchemaType s = ((SimpleTypeDefinition) typeDef).getWorkingType();
                        if (s != null) {
                            baseRef.setTarget(s);
                        }
                    } else if (typeDef.isComplexType()) {
                        // A complex base is accepted only when this simple type was marked as
                        // simple content; it is then replaced by the complex type's simple content
                        // type reference.
                        if (!isSimpleContent) {
                            compiler.error("A simple type cannot have a complex type " + Err.wrap(typeDef.getDescription()) + " as its base type", this);
                            setFixupStatus(ValidationStatus.INVALID);
                            return false;
                        }
                        if (!((ComplexType) typeDef).isSimpleContent()) {
                            compiler.error("A complex type with simple content " + Err.wrap(typeDef.getDescription()) + " cannot have a type with complex content as its base type", this);
                            setFixupStatus(ValidationStatus.INVALID);
                            setValidationStatus(ValidationStatus.INVALID);
                            return false;
                        }
                        if (typeDef instanceof UserComplexType) {
                            final TypeReference ref = ((UserComplexType) typeDef).getSimpleContentTypeReference();
                            if (ref != null) {
                                PreparedSchema.validateReference(ref, compiler, false);
                                if (!ref.isResolved()) {
                                    setFixupStatus(ValidationStatus.INVALID);
                                    return false;
                                }
                            }
                            // The base reference becomes the complex type's simple content type,
                            // which may be null when the complex type has none.
                            setBaseTypeReference(ref);
                        }
                    }
                }
            }
            // else may be resolved directly to a built-in type


            // If we're deriving a list, then fix up the item type
            if (itemTypeReference != null) {
                boolean badItemType = false;
                SchemaType type =
                        (SchemaType) PreparedSchema.validateReference(itemTypeReference, compiler, false);
                if (type == null) {
                    badItemType = true;
                } else if (type instanceof UserSchemaComponent) {
                    boolean r = ((UserSchemaComponent) type).fixup(compiler);
                    if (!r) {
                        badItemType = true;
                    } else if (type instanceof SimpleTypeDefinition) {
                        SchemaType s = ((SimpleTypeDefinition) type).getWorkingType();
                        if (s != null) {
                            itemTypeReference.setTarget(s);
                        }
                    } else if (type.isComplexType()) {
                        badItemType = true;
                        compiler.error("A list type cannot have a complex type " + Err.wrap(type.getDescription()) + " as its item type", this);
                    }
                }
                // A bad item type still leaves a working type behind, a list of the error type, so
                // later callers that read the working type do not meet null.
                if (badItemType) {
                    // fault recovery: use a list of the error type as the working type
                    UserListType list = makeListType();
                    list.setItemTypeReference(new TypeReference(StandardNames.XS_ERROR, getConfiguration(), this));
                    workingType = list;
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
            }

            // If we're deriving a union, then fix up the components
            // This must check for illegal component types.

            if (members != null) {
                for (TypeReference o : members) {
                    SchemaType typeDef =
                            (SchemaType) PreparedSchema.validateReference(o, compiler, false);
                    if (typeDef == null) {
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    // Only SimpleTypeDefinition members are fixed up and retargeted; other simple
                    // members are used as resolved.
                    if (typeDef instanceof SimpleTypeDefinition) {
                        boolean b = ((SimpleTypeDefinition) typeDef).fixup(compiler);
                        if (!b) {
                            setFixupStatus(ValidationStatus.INVALID);
                            return false;
                        }
                        SchemaType s = ((SimpleTypeDefinition) typeDef).getWorkingType();
                        if (s != null) {
                            o.setTarget(s);
                        }
                    } else if (typeDef.isComplexType()) {
                        compiler.error("A member of a union type cannot be a complex type " + typeDef.getDescription(), this);
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }
                }
            }

            // The working type is built only after the base, item type and all members are
            // resolved, because makeWorkingType reads their targets.
            boolean result = makeWorkingType(compiler);
            if (result) {
                setFixupStatus(ValidationStatus.VALIDATED);
                return true;
            } else {
                setFixupStatus(ValidationStatus.INVALID);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        } else {
            // already fixed up, or in the course of being fixed up
            return true;
        }
    }

    /**
     * Create the working type to be used for validation at runtime. This will be a list type,
     * union type, or atomic type, whichever is appropriate.
     *
     * @return true if the working type was created successfully. Note that the workingType field may have been set
     *         within this method even if it returns false.
     * @throws net.sf.saxon.type.SchemaException if a schema error is detected
     */

    private boolean makeWorkingType(SchemaCompiler compiler) throws SchemaException {
        if (getDerivationMethod() == DERIVATION_LIST) {
            boolean badItemType = false;
            boolean b = checkFacetsForListType(compiler);
            if (b) {
                // The item type target is read without a null check; this relies on fixup having
                // resolved itemTypeReference before this call.
                SimpleType itemType = (SimpleType) itemTypeReference.getTarget();
                if (!itemType.allowsDerivation(DERIVATION_LIST)) {
                    badItemType = true;
                    compiler.error("The item type of the list type " + getDescription() + " disallows derivation by list", this);
                }
                // Each test below can fire independently, so one list type may report several
                // errors before failing.
                if (itemType instanceof ListType) {
                    badItemType = true;
                    compiler.error("The item type of the list type " + getDescription() + " is itself a list type", this);
                }
                if (itemType == BuiltInAtomicType.ANY_ATOMIC || itemType == AnySimpleType.getInstance()) {
                    badItemType = true;
                    compiler.error("The item type of the list type " + getDescription() + " must not be xs:anySimpleType or xs:anyAtomicType", this);
                }
            } else {
                badItemType = true;
            }

            UserListType list = makeListType();
            workingType = list;
            // The list is stored as the working type even on failure, which is why the method
            // comment warns that workingType may be set when false is returned.
            if (badItemType) {
                // fault recovery, as before
                list.setItemTypeReference(new TypeReference(StandardNames.XS_ERROR, getConfiguration(), this));
                return false;
            } else {
                list.setItemTypeReference(itemTypeReference);
            }

        } else if (getDerivationMethod() == DERIVATION_UNION) {

            // A union with no memberTypes and no member simpleTypes gets an empty list here, so
            // the empty check below can report it.
            if (members == null) {
                members = new ArrayList<TypeReference>();
            }

            if (members.isEmpty()) {
                compiler.error("The union type " + getDescription() + " has no members", this);
                setFixupStatus(ValidationStatus.INVALID);
                // After an empty union is reported, one error-type member is added so the union
                // built below still has a member and later code can loop over it.
                members.add(new TypeReference(StandardNames.XS_ERROR, getConfiguration(), this));
            }

            for (TypeReference member : members) {
                SimpleType mem = (SimpleType) member.getTarget();
                // A member that disallows union derivation is reported and then retargeted to the
                // error type, so the loop goes on and every bad member is reported in one pass.
                if (!mem.allowsDerivation(DERIVATION_UNION)) {
                    compiler.error(
                            "The member type " + mem.getDescription() + " of the type " + getDescription() + " disallows derivation by union", this);
                    setFixupStatus(ValidationStatus.INVALID);
                    member.setTarget(ErrorType.getInstance());
                }
            }

            boolean b = checkFacetsForUnionType(compiler);
            if (!b) {
                setFixupStatus(ValidationStatus.INVALID);
            }

            UserUnionType union = makeUnionType();

            union.setMemberTypeReferences(members);

            workingType = union;
            // Errors above only set the status, not return early, so the union is always built;
            // success depends on no step having marked this type invalid.

        } else {

            SchemaType base = getBaseType();
            if (!base.allowsDerivation(DERIVATION_RESTRICTION)) {
                compiler.error("The base type of the type " + getDescription() + " disallows derivation by restriction", this);
                setFixupStatus(ValidationStatus.INVALID);
            }

            // Take the base type or a suitable surrogate
            // (Note that the working type of the base type may be derived by list or union,
            // but not by restriction)

            if (base instanceof SimpleTypeDefinition) {
                // A base that already has a working type is replaced by it, so the list, union or
                // atomic checks below see the resolved form; a base that is still valid but
                // unbuilt is built here on demand, and an invalid base leaves this type invalid
                // without stopping the checks.
                if (((SimpleTypeDefinition) base).workingType != null) {
                    base = ((SimpleTypeDefinition) base).workingType;
                } else if (base.getValidationStatus() != ValidationStatus.INVALID
                        && ((SimpleTypeDefinition) base).getFixupStatus() != ValidationStatus.INVALID) {
                    ((SimpleTypeDefinition) base).makeWorkingType(compiler);
                    base = ((SimpleTypeDefinition) base).workingType;
                } else {
                    setFixupStatus(ValidationStatus.INVALID);
                }
            }

            if (base != null) {
                if (base.getFingerprint() == StandardNames.XS_ANY_SIMPLE_TYPE
                        && !getTypeName().hasURI("http://www.w3.org/2001/XMLSchema")) {
                    compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                    setFixupStatus(ValidationStatus.INVALID);
                    setBaseTypeReference(new TypeReference(BuiltInAtomicType.STRING.getFingerprint(),
                            getConfiguration(), this));
                }

                if (base.getFingerprint() == StandardNames.XS_ANY_ATOMIC_TYPE
                        && !getTypeName().hasURI("http://www.w3.org/2001/XMLSchema")) {
                    compiler.error("A simple type cannot be derived by restricting xs:anyAtomicType", this);
                    setFixupStatus(ValidationStatus.INVALID);
                    setBaseTypeReference(new TypeReference(BuiltInAtomicType.STRING.getFingerprint(),
                            getConfiguration(), this));
                }
            }

            // A failed facet check empties the local facet list, so the working type built below
            // carries no bad facets into convertFacetValues.
            if (base instanceof SimpleType) {
                try {
                    checkFacetsForRestrictedType((SimpleType) base, compiler);
                } catch (SchemaException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(ValidationStatus.INVALID);
                    setFacetList(Collections.<Facet>emptyList());
                } catch (ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(ValidationStatus.INVALID);
                    setFacetList(Collections.<Facet>emptyList());
                }
                // A restriction of a list or union base stays a list or union; only a base of
                // neither kind leaves workingType null and yields an atomic type below.
                if (base instanceof ListType
                        || (base instanceof SimpleType && ((SimpleType) base).isListType())) {
                    boolean b = checkFacetsForListType(compiler);
                    if (!b) {
                        setFixupStatus(ValidationStatus.INVALID);
                    }
                    UserListType list = makeListType();
                    // A user list base passes on both its item type reference and its separator; a
                    // built-in list base gives only a fresh reference to its item type's
                    // fingerprint.
                    if (base instanceof UserListType) {
                        list.setItemTypeReference(((UserListType) base).getItemTypeReference());
                        list.inheritSeparator((UserListType) base);
                    } else {
                        assert base instanceof ListType;
                        list.setItemTypeReference(new TypeReference(((ListType) base).getItemType().getFingerprint(), compiler.getConfiguration(), this));
                    }
                    workingType = list;
                } else if (base instanceof UserUnionType
                        || (base instanceof SimpleType && ((SimpleType) base).isUnionType())) {
                    boolean b = checkFacetsForUnionType(compiler);
                    if (!b) {
                        setFixupStatus(ValidationStatus.INVALID);
                    }
                    UserUnionType union = makeUnionType();
                    if (base instanceof UserUnionType) {
                        union.setMemberTypeReferences(((UserUnionType) base).getMemberTypeReferences());
                    } else if (base instanceof SimpleTypeDefinition) {
                        union.setMemberTypeReferences(((SimpleTypeDefinition) base).members);
                    }
                    workingType = union;
                } // else it's already known that it's an atomic type
            }

            // workingType is still null only for a restriction of an atomic base; the new atomic
            // type copies all the identity and location properties that makeListType and
            // makeUnionType also copy.
            if (workingType == null) {
                UserAtomicType atomic = new UserAtomicType(getConfiguration());

                atomic.setBaseTypeReference(getBaseTypeReference());
                atomic.setDerivationMethod(getDerivationMethod());
                atomic.setTypeName(getTypeName(), getFingerprint());
                atomic.setFacetList(getLocalFacetList());
                atomic.convertFacetValues();
                atomic.setFinalProhibitions(finalProhibitions);
                atomic.setSystemId(getSystemId());
                atomic.setLineNumber(getLineNumber());
                atomic.setGeneratedId(getGeneratedId());
                atomic.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                atomic.setExtendedTypes(extendedTypes);
                atomic.setRedefinitionLevel(getRedefinitionLevel());
                atomic.setSchemaDocumentURI(getSchemaDocumentURI());
                workingType = atomic;
            }
        }

        // These steps run for every variety, so the enumeration facets are merged and the context
        // component is set on whichever working type was built.
        workingType.mergeEnumerationFacets(compiler);

        workingType.getExtendedFacetList();
        workingType.setContextComponent(getContextComponent());

        if (workingType.getValidationStatus() != ValidationStatus.INVALID && getFixupStatus() != ValidationStatus.INVALID) {
            setFixupStatus(ValidationStatus.VALIDATED);
            // An anonymous type is registered with the super schema only once it is valid, so a
            // failed anonymous type is never added.
            if (getName() == null) {
                getConfiguration().getSuperSchema().addAnonymousType(workingType);
            }
            return true;
        } else {
            setFixupStatus(ValidationStatus.INVALID);
            return false;
        }
    }

    /**
     * Make a UserUnionType from the components of a SimpleTypeDefinition
     *
     * @return the resulting UserUnionType
     * @throws net.sf.saxon.type.SchemaException if there is an error
     */

    private UserUnionType makeUnionType() throws SchemaException {
        // The union shares this definition's base, facets, name and location, so errors and
        // serialization refer to the original simpleType.
        UserUnionType union = new UserUnionType(getConfiguration());
        union.setBaseTypeReference(getBaseTypeReference());
        union.setDerivationMethod(getDerivationMethod());
        union.setTypeName(getTypeName(), getFingerprint());
        union.setFacetList(getLocalFacetList());
        union.convertFacetValues();
        union.setFinalProhibitions(finalProhibitions);
        union.setSystemId(getSystemId());
        union.setLineNumber(getLineNumber());
        union.setGeneratedId(getGeneratedId());
        union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
        union.setExtendedTypes(extendedTypes);
        union.setRedefinitionLevel(getRedefinitionLevel());
        union.setSchemaDocumentURI(getSchemaDocumentURI());
        return union;
    }

    /**
     * Make a UserListType from the components of a SimpleTypeDefinition
     *
     * @return the resulting UserListType
     * @throws net.sf.saxon.type.SchemaException if there is an error
     */

    private UserListType makeListType() throws SchemaException {
        // Unlike the union and atomic copies, the list also takes the token separator set by
        // setTokenSeparator.
        UserListType list = new UserListType(getConfiguration());
        list.setBaseTypeReference(getBaseTypeReference());
        list.setDerivationMethod(getDerivationMethod());
        list.setTypeName(getTypeName(), getFingerprint());
        list.setFacetList(getLocalFacetList());
        list.convertFacetValues();
        list.setFinalProhibitions(finalProhibitions);
        list.setSystemId(getSystemId());
        list.setLineNumber(getLineNumber());
        list.setGeneratedId(getGeneratedId());
        list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
        list.setExtendedTypes(extendedTypes);
        list.setRedefinitionLevel(getRedefinitionLevel());
        list.setSchemaDocumentURI(getSchemaDocumentURI());
        list.setTokenSeparator(tokenSeparator);
        return list;
    }

    /**
     * Test that the facets on a SimpleTypeDefinition that derives by restriction
     * are acceptable. Immediately after this check, the SimpleTypeDefinition is
     * converted to a set of other form depending on what kind of base type it is derived
     * from: atomic, list, or union. So if a facet is not allowed in these cases, we give
     * an error message (for example, *Inclusive facets are not allowed if the base type
     * is derived by list).
     *
     * @throws net.sf.saxon.type.SchemaException if there is an error
     */

    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        List<Facet> facets = getLocalFacetList();
        // Only the first forbidden facet is reported; the check stops at it.
        for (Facet facet : facets) {
            Class name = facet.getClass();
            // The facet class is compared exactly, so a subclass of one of these facet classes is
            // not caught by this test.
            if (name.equals(MaxExclusiveFacet.class) ||
                    name.equals(MaxInclusiveFacet.class) ||
                    name.equals(MinExclusiveFacet.class) ||
                    name.equals(MinInclusiveFacet.class) ||
                    name.equals(TotalDigitsFacet.class) ||
                    name.equals(FractionDigitsFacet.class)) {
                compiler.error("The " + facet.getName() + " facet is not allowed on the list type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Test that the facets on a SimpleTypeDefinition that derives by union
     * are acceptable: only pattern, enumeration and assertion facets are allowed.
     *
     * @throws net.sf.saxon.type.SchemaException if there is an error
     */

    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        List<Facet> facets = getLocalFacetList();
        for (Facet facet : facets) {
            Class facetClass = facet.getClass();
            // Any facet other than pattern, enumeration or assertion is rejected, and only the
            // first one found is reported.
            if (!(facetClass.equals(PatternFacet.class) ||
                    facetClass.equals(EnumerationFacet.class) ||
                    facetClass.equals(AssertionFacet.class))) {
                compiler.error("The " + facet.getName() + " facet is not allowed on the union type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check facets against the base type
     */

    private void checkFacetsForRestrictedType(SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        List<Facet> facets = getLocalFacetList();
        for (Facet facet : facets) {
            // Each local facet checks itself against the base; the first one that throws ends the
            // loop, and makeWorkingType catches the exception.
            facet.checkFacetRestriction(this, base, compiler);
        }
    }

    /**
     * Check the validity of the simple type definition
     *
     * @return true if the definition is valid, false if it is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Validity is judged only on the working type, so a definition whose fixup never built one
        // counts as invalid.
        if (workingType != null) {
            return workingType.validate(compiler);
        } else {
            return false;
        }
    }

    /**
     * Get the actual value of a node of this type, using the atomization rules for this type. The resulting value
     * is chosen from the value space of the type.
     *
     * @param value    the string value
     * @param resolver the namespace resolver, passed to the working type
     * @param rules    the conversion rules, passed to the working type
     * @return the actual value, as an AtomicValue; or a sequence if the node has a list type
     */
    @Override
    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        // Typed values come only from the working type; calling this before fixup has built one
        // throws instead of guessing.
        if (workingType != null) {
            return workingType.getTypedValue(value, resolver, rules);
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    /**
     * Determine whether this is a built-in type or a user-defined type
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Determine whether this type is namespace-sensitive
     */

    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Test whether a given string conforms to the definition
     * @param value the value to be validated
     * @param nsResolver provides namespaces needed for use with QNames
     * @param rules provides conversion rules as needed
     * @return a ValidationFailure indicating the outcome
     */
    @Override
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // An invalid definition with no working type returns a ValidationFailure instead of
        // throwing; one that is just not yet resolved throws.
        if (workingType != null) {
            return workingType.validateContent(value, nsResolver, rules);
        } else if (getValidationStatus() == ValidationStatus.INVALID) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    /**
     * Serialize the definition of this type, by delegating to the working type.
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        if (workingType != null) {
            workingType.serialize(serializer);
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    /**
     * Serialize the variety property
     *
     * @param serializer the schema model serializer
     */
    protected void serializeVariety(SchemaModelSerializer serializer) {
        // Serialization goes through the working type, so reaching this method always throws.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * The message includes the fingerprint and its Clark name, so an unresolved anonymous type can
     * still be traced.
     */
    private String getUnresolvedMessage() {
        return "SimpleTypeDefinition " + this + " should have been resolved by now (" + getDescription() +
                ") #" + getFingerprint() + ": " + getNamePool().getClarkName(getFingerprint());
    }

}
