package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.SchemaElementTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Schema Component representing an Element Declaration in the schema; either a local or global element.
 */
public class ElementDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, ComponentWithValueConstraint,
        SchemaDeclaration, Term {

    private int block = 0;                  // bitwise-or of SchemaType.DERIVATION_EXTENSION, SchemaType.DERIVATION_RESTRICTION, SchemaType.DERIVATION_SUBSTITUTION
    private ModelGroupDefinition containingModelGroup = null;  // Model group definition that contains this element definition, if any
    private UserComplexType containingComplexType = null; // ComplexContent definition that contains this element definition, if any
    private List<IdentityConstraintReference> constraintRefs = null;    // identity constraints defined on this element
    private int finalProhibitions = 0;           // bitwise-or of SchemaType.DERIVATION_EXTENSION and DERIVATION_RESTRICTION
    private ValueConstraint valueConstraint;              // always null unless value constraint present
    private Comparable fixedValueComparable = null;
    private boolean global;                 // true if it's a global element
    private boolean isAbstract = false;                // indicates if this element is abstract
    private StructuredQName elementName;    // The qualified name of the element
    private int fingerprint = -1;               // fingerprint of the element name
    private NamespaceResolver namespaceResolver; // Used for resolving QName values.
    private boolean nillable = false;               // true if this element is nillable
    private List<SimpleComponentReference> substitutionGroupOwners = null;    // references to the heads of the substitution groups this element belongs to, or null
    private Collection<ElementDecl> substitutionGroupMembers = new ArrayList<>(); // members of this element's substitution group, including itself
    private String targetNamespace;         // the element's targetNamespace
    private TypeReference typeReference = null; // reference to the element's data type (null if no type is specified)
    private Collection<UserComplexType> complexTypesUsingThisElement =
            new ArrayList<>();
    private List<TypeAlternative> typeAlternatives = null; // null unless type alternatives are present
    private String generatedId = null;      // (optional) id attribute for element declarations
                                            // that are not named by the user

    /**
     * Constructor
     *
     * @param config  the Saxon configuration
     * @param global  true if the element is to be created as a global declaration
     * @param locator remembers the location of this definition in the schema document
     */
    public ElementDecl(EnterpriseConfiguration config, boolean global, SourceLocator locator) {
        setLocator(locator);
        this.global = global;
        this.setConfiguration(config);
        constraintRefs = new ArrayList<>(3);
    }

    /**
     * Set the generatedId property (an id assigned by the compiler to anonymous element declarations)
     * @param id the generated id
     */

    @Override
    public void setGeneratedId(String id) {
        generatedId = id;
    }

    /**
     * Set the namespace bindings active in the element declaration
     *
     * @param resolver the namespace resolver of the element declaration
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Get the namespace bindings active in the element declaration
     *
     * @return the namespace resolver of the element declaration
     */
    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Add a child identity constraint definition
     *
     * @param constraint the identity constraint, as a reference.
     */
    public void addIdentityConstraint(IdentityConstraintReference constraint) {
        if (constraint == null) {
            return;
        }
        this.constraintRefs.add(constraint);
    }

    /**
     * Set the ComplexType that contains this element declaration
     *
     * @param type the containing ComplexType
     */
    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Set the ModelGroupDefinition that contains this element declaration
     *
     * @param type the containing ModelGroupDefinition
     */
    public void setContainingModelGroup(ModelGroupDefinition type) {
        containingModelGroup = type;
    }

    /**
     * Returns set value of the block attribute
     *
     * @return the block definition
     */
    public int getBlock() {
        return block;
    }

    /**
     * Returns the value constraint in use, if there is one
     *
     * @return the value constraint, or null
     */
    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Returns final property
     *
     * @return a bit-significant integer indicating the prohibitions. */
    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * Determine if this element declaration allows derivation of a particular class
     *
     * @param derivation the derivation to be tested, for example {@link SchemaType#DERIVATION_SUBSTITUTION}
     * @return true if the derivation is allowed, false if it is blocked
     */
    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Returns the complex type for which this element explicitly defines a local scope, if any.
     *
     * @return the containing complex type, or null if this is a global element
     */
    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }
    /**
     * Get the ModelGroupDefinition that contains this element definition,
     * if any.
     *
     * @return the containing ModelGroupDefinition, or null if there is none
     */

    public ModelGroupDefinition getContainingModelGroup() {
        return containingModelGroup;
    }

    /**
     * Get the fixed value of the element, if there is one
     *
     * @return the fixed value if the element is constrained to have a fixed value, or null otherwise
     */
    @Override
    public AtomicSequence getFixedValue() {
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the fixed value of the element as a string
     *
     * @return if this element is constrained to have a fixed value, the string representation of
     *         that fixed value, otherwise null
     */
    @Override
    public String getFixedValueLexicalForm() {
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the value constraint of the element in the form of a comparable Java value, if there is one
     *
     * @return a comparison key or null
     */
    public Comparable getFixedValueComparisonKey() {
        if (getValueConstraint() != null) {
            return getValueConstraint().getComparisonKey();
        } else {
            return null;
        }
    }

    /**
     * get list of Identity Constraints
     *
     * @return list of references to IdentityConstraint objects
     */
    public List<IdentityConstraintReference> getIdentityConstraints() {
        return constraintRefs;
    }

    /**
     * Get the qualified name of the element declaration as a string (with a prefix, if supplied in the original
     * source)
     *
     * @return the qualified name
     */
    public String getDisplayName() {
        return elementName.getDisplayName();
    }


    public String getName() {
        return elementName.getLocalPart();
    }

    /**
     * Returns the targetNamespace of this element declaration
     *
     * @return targetNamespace
     */
    public String getTargetNamespace() {
        return targetNamespace;
    }

    public int getTypeFingerprint() {
        if (typeReference != null) {
            return typeReference.getTargetFingerprint();
        }
        return -1;
    }

    /**
     * Returns the type of this element declaration
     *
     * @return type
     */
    @Override
    public SchemaType getType() throws MissingComponentException {
        if (typeReference == null) {
            return AnyType.getInstance();
        }
        SchemaType schemaType = (SchemaType) typeReference.getTarget();
        if (schemaType == null ||
                schemaType.getValidationStatus() == ValidationStatus.INVALID) {
            return AnyType.getInstance();
        } else if (schemaType instanceof SimpleTypeDefinition) {
            schemaType = ((SimpleTypeDefinition) schemaType).getWorkingType();
            typeReference.setTarget(schemaType);
        }
        return schemaType;
    }

    /**
     * Get the heads of any substitution groups to which this element declaration belongs.
     *
     * @return Collection of Elements that the current element is in the substitution group for
     */
    public Set<ElementDecl> getSubstitutionGroupOwners()
            throws MissingComponentException {
        if (substitutionGroupOwners != null) {
            Set<ElementDecl> heads = new HashSet<>(substitutionGroupOwners.size());
            for (ComponentReference headRef : substitutionGroupOwners) {
                heads.add((ElementDecl) headRef.getTarget());
            }
            return heads;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Get the collection of elements that are in the substitution group for this element, if any.
     *
     * @return a Collection consisting of zero or more ElementDeclaration objects (including
     * this object itself)
     */
    public Collection<ElementDecl> getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Register another element that may be substituted for
     * the current element declaration
     *
     * @param member   the candidate member element
     * @param compiler reference to the schema compiler
     * @throws SchemaException if the membership is disallowed, or if the schema for the target
     *                         namespace has already been used and can no longer be extended
     */
    public synchronized void addSubstitutionGroupMember(
            ElementDecl member, SchemaCompiler compiler) throws SchemaException {

        // Adding an existing member is a no-op, so repeated cycle walks can call this freely
        // without recompiling the using types again.
        if (!substitutionGroupMembers.contains(member)) {
            EnterpriseConfiguration config = getConfiguration();
            if (member != this) {
                // The member must be fixed up first so its type and heads are resolved before
                // substitutability is checked against them.
                member.fixup(compiler);
                String reason = member.isValidlySubstitutable(this);
                if (reason != null) {
                    boolean isError = false;
                    // Under XSD 1.1 a blocked derivation method is a hard error; every other
                    // reason, and every reason under 1.0, only yields a warning and the member is
                    // left out.
                    if (compiler.getConfiguration().getXsdVersion() == Configuration.XSD11) {
                        if (reason.startsWith("required type derivation method")) {
                            isError = true;
                        }
                    }

                    String memberName = member.getDisplayName();
                    String msg = "Element " + Err.wrap(memberName, Err.ELEMENT)
                    + " cannot participate in the substitution group of element " + Err.wrap(getName(), Err.ELEMENT)
                    + ": " + reason;

                    // The hint about an ancestor head is cosmetic; a head that cannot be resolved
                    // just leaves the message without it.
                    try {
                        Set<ElementDecl> grandFathers = getSubstitutionGroupOwners();
                        for (ElementDecl grandFather : grandFathers) {
                            if (member.isValidlySubstitutable(grandFather) == null) {
                                msg += ". However, element " + Err.wrap(memberName, Err.ELEMENT) + " can substitute for element " + Err.wrap(grandFather.getDisplayName(), Err.ELEMENT);
                                break;
                            }
                        }

                    } catch (MissingComponentException e) {
                        // no action
                    }
                    if (isError) {
                        compiler.error(msg, member);
                        throw new SchemaException("Disallowed substitution group membership");
                    } else {
                        compiler.warning(msg, member);
                        return;
                    }

                }
            }

            // A sealed namespace has already been used for validation or compilation, so widening
            // its substitution groups would change results already produced. Adding the element to
            // itself is still allowed.
            if (member != this && config.isSealedNamespace(getTargetNamespace())) {
                String msg = "It is not possible to add to the substitution group of element " + getName() +
                        " in namespace '" + getTargetNamespace() + "', because the schema for that namespace has already been used " +
                        "for validating instance documents, or for compiling queries or stylesheets";
                SchemaException err = new SchemaException(msg);
                err.setLocator(member);
                throw err;
            }
            substitutionGroupMembers.add(member);
            // Linear contains() is cheap for small groups; past ten members the collection becomes
            // a HashSet, which also drops any ordering the list had.
            if (substitutionGroupMembers.size() > 10) {
                // Switch to a HashSet if the number of members is large
                substitutionGroupMembers = new HashSet<>(substitutionGroupMembers);
            }

            // Content models were compiled against the old membership, so every registered complex
            // type must recompile to accept the new member. The head adding itself needs no
            // recompile.
            if (member != this) {
                // Recompile the complex types that use this element, so that they accept the new member
                for (UserComplexType type : complexTypesUsingThisElement) {
                    type.recompile(compiler);
                }
            }
        }
    }

    /**
     * Registration is what lets addSubstitutionGroupMember find the types to recompile; a type not
     * registered will not see later members.
     */
    public synchronized void registerComplexTypeUsingThisElement(UserComplexType type) {
        // Used to force a recompile of any using type
        if (!complexTypesUsingThisElement.contains(type)) {
            complexTypesUsingThisElement.add(type);
            // Same size threshold as the member collection: above ten entries, switch to a HashSet
            // for faster lookups.
            if (complexTypesUsingThisElement.size() > 10) {
                // Switch to a HashSet if the number of members is large
                complexTypesUsingThisElement = new HashSet<>(complexTypesUsingThisElement);
            }
        }
    }

    /**
     * Returns value of abstract property
     *
     * @return true if the element is declared with abstract='true'
     */
    @Override
    public boolean isAbstract() {
        return this.isAbstract;
    }

    /**
     * Returns value of nillable property
     *
     * @return true if nillable
     */
    @Override
    public boolean isNillable() {
        return this.nillable;
    }

    /**
     * Test whether this element declaration is global
     *
     * @return true if the element has been declared as a global element, else false
     */
    public boolean isGlobal() {
        return this.global;
    }

    /**
     * Sets the value of abstract property
     *
     * @param isAbstract true if abstract is to be true; false if abstract is to be false
     */
    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Sets the value of block attribute
     *
     * @param block the block definition
     */
    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Declare the exclusions (final attribute) for this element declaration.
     *
     * @param finalValue int {EXT, RST } uses bit-significant values from SchemaType
     */
    public void setFinalProhibitions(int finalValue) {
        this.finalProhibitions = finalValue;
    }

    /**
     * Sets the value constraint on the element declaration
     *
     * @param vc the value constraint
     */
    @Override
    public void setValueConstraint(ValueConstraint vc) {
        this.valueConstraint = vc;
    }

    /**
     * Set the value of the nillable property (external method)
     *
     * @param nillable true if nillable
     */
    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Set the name of the element (external method)
     *
     * @param elementName ElementName value
     * @param fingerprint fingerprint value
     */
    public void setElementName(StructuredQName elementName, int fingerprint) {
        this.elementName = elementName;
        this.fingerprint = fingerprint;
        this.targetNamespace = elementName.getURI();
        // Both setElementName overloads add the element to its own group; calling either twice
        // adds it again because there is no contains() check.
        this.substitutionGroupMembers.add(this);
    }

    /**
     * Set the name of the element (external method)
     *
     * @param elementName ElementName value
     */
    public void setElementName(StructuredQName elementName) {
        this.elementName = elementName;
        // The fingerprint comes from the configuration's name pool, so two declarations with the
        // same URI and local name get the same fingerprint.
        fingerprint = (getConfiguration().getNamePool().allocateFingerprint(elementName.getURI(), elementName.getLocalPart()));
        this.targetNamespace = elementName.getURI();
        this.substitutionGroupMembers.add(this);
    }

    /**
     * Get the name of the element (external method)
     *
     * @return the element name
     */
    @Override
    public StructuredQName getComponentName() {
        return elementName;
    }

    /**
     * Get the fingerprint of the element (external method)
     *
     * @return fingerprint value
     */
    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Add another element at the head of which the given
     * element declaration may be substituted
     *
     * @param qName name of the head element to add
     */
    public void addSubstitutionGroupHead(StructuredQName qName) {
        if (substitutionGroupOwners == null) {
            substitutionGroupOwners = new ArrayList<>(2);
        }
        // The reference is resolved later, in fixup or lookForCycles, since the head may be
        // declared after this element.
        SimpleComponentReference headRef = new SimpleComponentReference(801, qName, getConfiguration());
        headRef.setLocator(this);
        substitutionGroupOwners.add(headRef);
    }

    /**
     * Set the type reference of this element to be a forward reference; the details
     * will come later
     */

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    public void addTypeAlternative(TypeAlternative alternative) {
        if (typeAlternatives == null) {
            typeAlternatives = new ArrayList<>(5);
        }
        typeAlternatives.add(alternative);
    }

    @Override
    public boolean hasTypeAlternatives() {
        return typeAlternatives != null;
    }

    public List<TypeAlternative> getTypeAlternatives() {
        return typeAlternatives;
    }

    /**
     * Internal method used to generate cycle-detection information
     * in the substitution group defined by this element declaration.
     *
     * @param references the parent part of this structure, if any
     * @param compiler   the Compiler containing the reporting method
     * @throws SchemaException if the substitution group definition is circular, or if
     *                         a member cannot be added to a substitution group
     */

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // The stack holds every element below this one in the current chain of heads. Meeting this
        // element again means the chain loops; any other entry is a transitive member and is added
        // to this group.
        for (Object reference : references) {
            ElementDecl member = (ElementDecl) reference;
            if (member == this) {
                compiler.error(
                        "Element declaration " + this.getDisplayName() +
                                " participates in a substitution group whose definition is circular", this);
                throw new SchemaException("Circular definition found");
            } else {
                addSubstitutionGroupMember(member, compiler);
            }
        }
        if (substitutionGroupOwners != null) {
            // This element is pushed while its heads are visited so they add it as a member, and
            // popped afterwards so sibling chains do not see it.
            references.push(this);

            for (ComponentReference headRef : substitutionGroupOwners) {
                // An unresolved head is skipped here; fixupSubstitutionGroup has already warned
                // about undeclared heads.
                headRef.tryToResolve(compiler, false);
                if (headRef.isResolved()) {
                    ElementDecl head = (ElementDecl) headRef.getTarget();
                    head.lookForCycles(references, compiler);
                }
            }

            references.pop();
        }
    }

    /**
     * Set up references to other components, and perform any necessary fixup actions.
     * This method is called after all schema components have been created, before any
     * of the components are validated.
     *
     * @param compiler the SchemaCompiler being used to compile the schema
     * @return true if the fixup succeeded
     * @throws SchemaException
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // The VALIDATING status marks work in progress, so a reference cycle back to this element
        // skips the body instead of recursing without end.
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);

            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(headRef, compiler, false);
                    // An unresolvable head makes the declaration invalid, and the owner list is
                    // dropped so later steps do not follow the broken reference.
                    if (decl == null) {
                        setFixupStatus(ValidationStatus.INVALID);
                        substitutionGroupOwners = null;
                        return false;
                    }
                    result &= decl.fixup(compiler);
                }

            }

            // Fix up the type
            if (typeReference != null && !typeReference.isDangling()) {
                SchemaType type;
                try {
                    type = (SchemaType) PreparedSchema.validateReference(typeReference, compiler, false);
                } catch (MissingComponentException e) {
                    type = null;
                }
                if (type == null) {
                    setFixupStatus(ValidationStatus.INVALID);
                    // The failed type is replaced with a new TypeReference so later code still
                    // finds a non-null reference.
                    typeReference = new TypeReference(StandardNames.XS_ERROR, getConfiguration(), this);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    result &= ((UserSchemaComponent)type).fixup(compiler);
                }
            }

            if (hasTypeAlternatives()) {
                for (TypeAlternative ta : getTypeAlternatives()) {
                    result &= ta.fixup(compiler);
                }
            }

            for (IdentityConstraintReference icr : constraintRefs) {
                icr.tryToResolve(compiler, false);
            }

        } else if (getFixupStatus() == ValidationStatus.INVALID) {
            return false;
        }
        // Status is valid unless any of the fixups failed
        setFixupStatus(result ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return result;
    }

    /**
     * Make a NodeTest that will match elements with this name and type annotation
     *
     * @return an ElementTest
     */
    @Override
    public NodeTest makeSchemaNodeTest() throws MissingComponentException {
        return new SchemaElementTest(this);
    }

    /**
     * Perform validation of the element declaration.
     *
     * @throws net.sf.saxon.type.SchemaException if the object is invalid
     *
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Validation runs at most once per declaration; later calls return true at once.
        if (!isValidationNeeded()) {
            return true;
        }
        setValidationStatus(ValidationStatus.VALIDATING);

        boolean result = true;

        boolean checkFirstSubstitutionGroup = true;
        if (typeReference != null) {
            typeReference.tryToResolve(compiler, false);
        } else if (substitutionGroupOwners != null) {
            // An element with no declared type takes the type of its first substitution group head
            ElementDecl head = (ElementDecl)PreparedSchema.validateReference(substitutionGroupOwners.get(0), compiler, false);
            if (head != null) {
                SchemaType headType = head.getType();
                typeReference = new TypeReference(headType.getFingerprint(), getConfiguration(), this);
                typeReference.setTarget(headType);
                checkFirstSubstitutionGroup = false;
            } else {
                // We know the reference cannot be resolved, but let's avoid a SchemaException
                typeReference = new TypeReference(AnyType.getInstance().getFingerprint(), getConfiguration(), this);
                typeReference.setTarget(AnyType.getInstance());
                checkFirstSubstitutionGroup = false;
            }
        }

        if (typeReference != null) {
            PreparedSchema.validateReference(typeReference, compiler, false);
            if (!typeReference.isResolved()) {
                setValidationStatus(ValidationStatus.INVALID);
                return false; // we have already reported the error
            }
        }
        SchemaType type = getType();
        if (type != null) {
            if (type.isComplexType()) {
                if (type instanceof UserComplexType) {
                    result = ((UserComplexType)type).validate(compiler);
                }
            } else if (type.isSimpleType()) {
                SimpleType simpleType = (SimpleType)type;
                if (simpleType instanceof UserSimpleType) {
                    result = ((UserSimpleType)simpleType).validate(compiler);
                }
                // In XSD 1.0, an element cannot have a fixed or default value if its type is ID or a subtype of ID
                if (result && compiler.getLanguageVersion() == Configuration.XSD10 && getValueConstraint() != null && simpleType.getBuiltInBaseType().getFingerprint()==StandardNames.XS_ID) {
                    compiler.error("An element of type xs:ID must have no fixed or default value", this);
                    result = false;
                }
            }
            if (getFixedValue() != null) {
                result &= validateSimpleValue(type, "fixed", compiler);
            }
            if (getDefaultValueLexicalForm() != null) {
                result &= validateSimpleValue(type, "default", compiler);
            }

            // check the head elements
            boolean first = true;
            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    if (checkFirstSubstitutionGroup || !first) {
                        ElementDecl head = (ElementDecl)PreparedSchema.validateReference(headRef, compiler, false);
                        if (head != null) {
                            SchemaType headType = head.getType();
                            try {
                                compiler.getConfiguration().checkTypeDerivationIsOK(type, headType, head.finalProhibitions);
                            } catch (SchemaException err) {
                                compiler.error("Element " + getDisplayName()
                                        + " cannot be in the substitution group of " + head.getDisplayName()
                                        + ". " + err.getMessage(), this);
                                result = false;
                            }
                        }
                    }
                    // an element can participate in substitution groups for more than one head,
                    // but not when using xsd 1.0
                    if (compiler.getLanguageVersion() == Configuration.XSD10 && !first) {
                        compiler.error("In XML Schema 1.0, an element can participate in one substitution group only", this);
                    }
                    first = false;
                }
            }

            for (IdentityConstraintReference constraintRef : constraintRefs) {
                // Identity constraints are checked against the type later, once every component
                // has been compiled.
                compiler.addPendingTypeCheck(constraintRef, type);
            }
        }

        // Check the Type Alternatives

        if (hasTypeAlternatives()) {
            for (TypeAlternative ta : getTypeAlternatives()) {
                SchemaType altType = ta.getSchemaType();
                if (altType instanceof UserDefinedType) {
                    result &= ((UserSchemaComponent)altType).validate(compiler);
                }
                // The error type marks an alternative that rejects the element, so it is excused
                // from the derivation check.
                if (altType != ErrorType.getInstance()) {
                    try {
                        compiler.getConfiguration().checkTypeDerivationIsOK(altType, type, finalProhibitions);
                    } catch (SchemaException err) {
                        compiler.error("Invalid alternative type. " + err.getMessage(), ta);
                        result = false;
                    }
                }
            }
        }

        // Resolve references to identity constraint definitions

        for (IdentityConstraintReference icr : constraintRefs) {
            icr.tryToResolve(compiler, false);
            if (!icr.isResolved()) {
                compiler.error("Cannot resolve integrity constraint reference " +
                        icr.getTargetComponentName().getDisplayName(), this);
                return false;
            } else {
                // Validate the form of the reference (it must name the correct kind of constraint)
                IdentityConstraint ic = icr.getTarget();
                // The numbers name the kind of constraint the reference expects, matched here
                // against keyref, key and unique in that order.
                switch (icr.getExpectedKindOfConstraint()) {
                    case 600:
                        if (!(ic instanceof KeyRef)) {
                            compiler.error("Target of xs:keyref reference must be an xs:keyref element", icr);
                            result = false;
                        }
                        break;
                    case 599:
                        if (!(ic instanceof Key)) {
                            compiler.error("Target of xs:key reference must be an xs:key element", icr);
                            result = false;
                        }
                        break;
                    case 625:
                        if (!(ic instanceof Unique)) {
                            compiler.error("Target of xs:unique reference must be an xs:unique element", icr);
                            result = false;
                        }
                        break;
                }
            }
        }

        setValidationStatus(result ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return result;
    }

    /**
     * Here we check whether this element declaration is validly substitutable for some other element declaration.
     * A source element declaration is validly substitutable for a target element declaration if the
     * source element declaration is the same as or belongs to the substitution group of the target element
     * declaration, substitution is not blocked, and no blocked derivation method is used in deriving its
     * type from the target element declaration's type.
     *
     * @param other the element declaration to check against
     * @return null if all checks pass, a string explaining the failure if one occurs
     * @throws MissingComponentException if the object references something undeclared
     */

    private String isValidlySubstitutable(ElementDecl other)
            throws MissingComponentException {
        // The block read here belongs to the head, not to this element, as the substitution rule
        // requires.
        int block = other.getBlock();
        if (this == other) {
            return null;
        }
        if ((block & SchemaType.DERIVATION_SUBSTITUTION) != 0) {
            return "substitution has been blocked";
        }
        // find whether this element is a member of the other element's substitution group
        boolean found = false;
        Set<ElementDecl> unsearched = new HashSet<>(4);
        unsearched.add(this);
        // Breadth-style walk over the transitive heads of this element. A cycle of heads could
        // loop forever, which is why lookForCycles rejects circular groups first.
        while (!unsearched.isEmpty()) {
            if (unsearched.contains(other)) {
                found = true;
                break;
            }
            ElementDecl first = unsearched.iterator().next();
            unsearched.remove(first);
            unsearched.addAll(first.getSubstitutionGroupOwners());
        }
        if (!found) {
            return "element declaration is not a member of the substitution group";
        }
        // now check the type derivation
        int actualDerivations = 0;
        int prohibitedDerivations = block;
        SchemaType t = this.getType();
        SchemaType ot = other.getType();
        if (ot == null) {
            ot = AnyType.getInstance();
        }
        // Walks up from this type toward the head's type, collecting each derivation method used
        // and every block met on the way. Reaching anyType ends the walk, and so does a null base.
        while (t != null && t != AnyType.getInstance() && !t.isSameType(ot)) {
            actualDerivations |= t.getDerivationMethod();
            t = t.getBaseType();
            prohibitedDerivations |= t.getBlock();
        }
        // Example: if restriction was used on the way up and the head blocks restriction, the
        // bitwise and is non-zero and substitution fails.
        if ((actualDerivations & prohibitedDerivations) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";
        }
        return null;
    }

    private boolean validateSimpleValue(SchemaType type, String property, SchemaCompiler compiler) throws SchemaException {
        SimpleType simpleType;
        if (type.isSimpleType()) {
            simpleType = (SimpleType)type;
        } else if (((ComplexType)type).isSimpleContent()) {
            simpleType = ((ComplexType)type).getSimpleContentType();
        } else if (((ComplexType)type).isMixedContent()) {
            if (!((ComplexType)type).isEmptiable()) {
                compiler.error("An element with mixed content may have a " + property + " value only if its type is emptiable", this);
                return false;
            }
            simpleType = BuiltInAtomicType.STRING;
        } else {
            compiler.error("An element with a " + property + " value must have simple or mixed content", this);
            return false;
        }
        assert simpleType != null;
        boolean result = true;
        if (simpleType instanceof SimpleTypeDefinition) {
            result = ((SimpleTypeDefinition)simpleType).validate(compiler);
            if (!result) {
                return false;
            }
            // From here on the working type stands in for the definition wrapper, as in getType.
            simpleType = ((SimpleTypeDefinition)simpleType).getWorkingType();
        }
        if (valueConstraint != null) {
            // The check and conversion use this declaration's namespace bindings, so QName values
            // in a fixed or default value resolve in its scope.
            return valueConstraint.makeTypedValue(compiler, simpleType, getNamespaceResolver(), this);
        }
        return result;
    }

    protected void fixupSubstitutionGroup(SchemaCompiler compiler) throws SchemaException {
        // warn about head elements that are not declared, then check for cycles
        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                ElementDecl head = (ElementDecl) PreparedSchema.validateReference(headRef, compiler, false);
                if (head == null) {
                    String err = "Element " + Err.wrap(headRef.getTargetComponentName().getDisplayName(),
                            Err.ELEMENT) + " is referenced as head of a substitution group for " +
                            Err.wrap(getDisplayName()) +
                            ", but is not declared in the schema";
                    compiler.warning(err, this);
                }
            }
            // A fresh stack per call; lookForCycles both detects loops and fills in the transitive
            // membership of every head.
            lookForCycles(new Stack<ElementDecl>(), compiler);
        }
    }

    /**
     * Ask whether two element declarations are the same for the purposes of finding out
     * whether they can share a type table.
     *
     * @param other the other element declaration
     * @return true if both element declarations have the same name, generated id, block and final
     *         properties, and type
     */

    public boolean isSameDeclaration(ElementDecl other) {
        if (this == other) {
            return true;
        }
        // Cheap integer tests come before the type comparison. Two declarations compared here need
        // a non-null generatedId on this side.
        if (this.getFingerprint() != other.getFingerprint()) {
            return false;
        }
        if (!generatedId.equals(other.generatedId)) {  // id is set on an anonymous definition
            return false;
        }
        if (this.getBlock() != other.getBlock()) {
            return false;
        }
        if (this.getSubstitutionGroupExclusions() != other.getSubstitutionGroupExclusions()) {
            return false;
        }
        // When only one side has a type reference, the declarations count as the same.
        if (typeReference != null && other.typeReference != null) {
            if (typeReference.isAnonymousType()) {
                return other.typeReference.isAnonymousType();
            } else {
                return typeReference.getTargetFingerprint() == other.typeReference.getTargetFingerprint();
            }
        }
        return true;
    }

    /**
     * Ask whether a declaration has the same type table (type alternatives and line-by-line) as another declaration
     * @param other -- this other element declaration
     * @return true if it can safely share the other's type table.
     */

    public boolean hasSameTypeTable(ElementDecl other) throws MissingComponentException {
        if (isSameDeclaration(other)) {
            return true;
        } else if (typeAlternatives == null && other.typeAlternatives == null) {
            return true;
        } else if (typeAlternatives == null || other.typeAlternatives == null) {
            return false;
        } else if (typeAlternatives.size() != other.typeAlternatives.size()) {
            return false;
        } else if (!getType().isSameType(other.getType())) {
            return false;
        } else {
            // Alternatives are compared by position, because the first alternative whose test
            // matches is the one chosen.
            for (int i = 0; i < typeAlternatives.size(); i++) {
                TypeAlternative ownAlt = typeAlternatives.get(i);
                TypeAlternative otherAlt = other.typeAlternatives.get(i);

                XPathExpression ownCondition = ownAlt.getCondition();
                XPathExpression otherCondition = otherAlt.getCondition();
                // Exactly one of the two conditions is null, so the alternatives differ.
                if (ownCondition == null ^ otherCondition == null) {
                    return false;
                }
                if ((ownCondition != null) && !ownCondition.getInternalExpression().isEqual(otherCondition.getInternalExpression())) {
                    return false;
                }

                if (!ownAlt.getDefaultElementNamespace().equals(otherAlt.getDefaultElementNamespace()))
                    return false;

                if (!ownAlt.getBaseURI().equals(otherAlt.getBaseURI())) {
                    return false;
                }

                if (!ownAlt.getSchemaType().isSameType(otherAlt.getSchemaType())) {
                    return false;
                }

                Set<String> ownPrefixes = new HashSet<>();
                Iterator<String> ownIterator = ownAlt.getNamespaceContext().iteratePrefixes();
                while (ownIterator.hasNext()) {
                    ownPrefixes.add(ownIterator.next());
                }

                // Every prefix on the other side must also be bound here. Together with the URI
                // check below, this makes the two contexts hold the same bindings.
                Iterator<String> otherIterator = otherAlt.getNamespaceContext().iteratePrefixes();
                while(otherIterator.hasNext()) {
                    String prefix = otherIterator.next();
                    if (!ownPrefixes.contains(prefix)) {
                        return false;
                    }
                }

                for (String p : ownPrefixes) {
                    if (!ownAlt.getNamespaceContext().getURIForPrefix(p, false).equals(otherAlt.getNamespaceContext().getURIForPrefix(p, false))) {
                        return false;
                    }
                }
            }
            // Well we have gotten this far therefore they must be the same
            return true;
        }
    }

    /**
     * Get string identification for an element decl
     */
    @Override
    public String toString() {
        return "ElementDeclaration " + getName();
    }

    /**
     * Output the definition in the form of an XML representation of the Schema Component Model containing
     * all the properties of the element as defined in the specification
     *
     * @param serializer the output destination for the serialized definition
     * @throws XPathException
     */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("element");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValueLexicalForm() != null) {
            serializer.emitAttribute("default", getDefaultValueLexicalForm());
        }
        serializer.emitAttribute("nillable", isNillable() ? "true" : "false");
        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & SchemaType.DERIVATION_EXTENSION) != 0) {
                ex = "extension";
            }
            if ((finalProhibitions & SchemaType.DERIVATION_RESTRICTION) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }
        if (block != 0) {
            String dis = "";
            if ((block & SchemaType.DERIVATION_EXTENSION) != 0) {
                dis = "extension";
            }
            if ((block & SchemaType.DERIVATION_RESTRICTION) != 0) {
                dis += (dis.isEmpty() ? "" : " ") + "restriction";
            }
            if ((block & SchemaType.DERIVATION_SUBSTITUTION) != 0) {
                dis += (dis.isEmpty() ? "" : " ") + "substitution";
            }
            serializer.emitAttribute("block", dis);
        }
        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");
        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                serializer.startElement("substitutionGroupAffiliation");
                serializer.emitAttribute("ref", serializer.getId(headRef.getTarget(), false));
                serializer.endElement();
            }
        }

        if (hasTypeAlternatives()) {
            for (TypeAlternative alt : getTypeAlternatives()) {
                alt.serialize(serializer);
            }
        }

        for (IdentityConstraintReference icr : getIdentityConstraints()) {
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId(icr.getTarget(), false));
            serializer.endElement();
        }
        if (getValueConstraint() != null) {
            getValueConstraint().serialize(serializer);
        }
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {

        // Lots of opportunities for optimization: not that urgent!
        Callable callable = (context, arguments) -> {
                            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Element Declaration");
                case "implementation":
                    return new ObjectValue<ElementDecl>(ElementDecl.this);
                case "name":
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(getTargetNamespace());
                case "type definition":
                    return getType().getComponentAsFunction();
                case "type table": {
                    if (hasTypeAlternatives()) {
                        Callable typeTable = (context1, arguments1) -> {
                                            String key1 = arguments1[0].head().getStringValue();
                            switch (key1) {
                                case "class":
                                    return new StringValue("Type Table");
                                case "alternatives":
                                    List<Function> list = new ArrayList<>();
                                    for (TypeAlternative ta : getTypeAlternatives()) {
                                        list.add(ta.getComponentAsFunction());
                                    }
                                    return SequenceExtent.makeSequenceExtent(list);
                                case "default type definition":
                                    // The last alternative in the list serves as the default type
                                    // definition.
                                    return typeAlternatives.get(typeAlternatives.size() - 1).getComponentAsFunction();
                                default:
                                    return EmptySequence.getInstance();
                            }
                        };
                        return new CallableFunction(1, typeTable, COMPONENT_FUNCTION_TYPE);
                    } else {
                        return EmptySequence.getInstance();
                    }
                }
                case "scope": {
                    Callable scopeFunction = (context1, arguments1) -> {
                            String key1 = ((StringValue) arguments1[0].head()).getStringValue();
                        switch (key1) {
                            case "class":
                                return new StringValue("Scope");
                            case "variety":
                                return new StringValue(isGlobal() ? "global" : "local");
                            case "parent":
                                if (isGlobal()) {
                                    return EmptySequence.getInstance();
                                }
                                if (getContainingComplexType() != null) {
                                    return getContainingComplexType().getComponentAsFunction();
                                } else if (getContainingModelGroup() != null) {
                                    return getContainingModelGroup().getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            default:
                                return EmptySequence.getInstance();
                        }
                    };
                    return new CallableFunction(1, scopeFunction, COMPONENT_FUNCTION_TYPE);
                }
                case "value constraint":
                    return getValueConstraintAsFunction(this);
                case "nillable":
                    return BooleanValue.get(isNillable());
                case "identity-constraint definitions":
                    List<Function> constraints = new ArrayList<>();
                    for (IdentityConstraintReference ic : getIdentityConstraints()) {
                        constraints.add(ic.getTarget().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(constraints);
                case "substitution group affiliations":
                    List<Function> groups = new ArrayList<>();
                    for (ElementDecl decl : getSubstitutionGroupOwners()) {
                        groups.add(decl.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(groups);
                case "substitution group exclusions":
                    List<StringValue> exclusions = new ArrayList<>();
                    if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_EXTENSION) != 0) {
                        exclusions.add(new StringValue("extension"));
                    }
                    if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        exclusions.add(new StringValue("restriction"));
                    }
                    return SequenceExtent.makeSequenceExtent(exclusions);
                case "disallowed substitutions": {

                    List<StringValue> exclusions1 = new ArrayList<>();
                    if ((getBlock() & SchemaType.DERIVATION_EXTENSION) != 0) {
                        exclusions1.add(new StringValue("extension"));
                    }
                    if ((getBlock() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        exclusions1.add(new StringValue("restriction"));
                    }
                    if ((getBlock() & SchemaType.DERIVATION_SUBSTITUTION) != 0) {
                        exclusions1.add(new StringValue("substitution"));
                    }
                    return SequenceExtent.makeSequenceExtent(exclusions1);
                }
                case "abstract":
                    return BooleanValue.get(isAbstract());
            }
            return EmptySequence.getInstance();
        };
        // Every property key maps to a zero-argument view; a key that is not recognised yields an
        // empty sequence instead of an error.
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ElementDecl)) {
            return false;
        }
        ElementDecl that = (ElementDecl) other;
        return this.getFingerprint() == that.getFingerprint() &&
                this.getTypeFingerprint() == that.getTypeFingerprint() &&
                this.getBlock() == that.getBlock() &&
                this.getSubstitutionGroupExclusions() == that.getSubstitutionGroupExclusions() &&
                (this.getFixedValueLexicalForm()==null || this.getFixedValueLexicalForm().equals(that.getFixedValueLexicalForm()));
    }

    @Override
    public int hashCode() {
        // Combines the two fields that equals compares; equal objects always have equal
        // fingerprints, so the hashes agree.
        return getFingerprint() ^ (getTypeFingerprint() << 10);
    }

}
