package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.AutomatonState;
import com.welromex.ee.schema.fsa.CountingState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.NonDeterminizedState;
import com.welromex.ee.schema.fsa.State;
import com.welromex.ee.schema.fsa.SuffixState;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;

/**
 * A complex type (definition)
 */

public class UserComplexType extends UserDefinedType
       implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    private boolean debug = false;

    private int variety;
    private boolean isAbstract = false;
    private boolean allContent = false;

    private AttributeGroupDecl attributes = null;
    private AttributeGroupDecl extendedAttributes = null; // combined with those of ancestors
    private int block = 0;

    private TypeReference simpleContentTypeRef = null;
    private Particle particle; // not used if the type uses simple content

    private Particle extendedParticle = null; // The content model, including the contributions of ancestor types

    private boolean restricted = false; // means "the type is derived using restriction"

    private FiniteStateMachine machine = new FiniteStateMachine(this, false);
    private boolean compiled = false;

    private Set<Assertion> assertions;  // The Set of Assertion objects defined on this content type.
    
    private Wildcard openContentWildcard;
    // open content mode: 0 = absent, 1 = none, 2 = interleave, 3 = suffix
    private int openContentMode = 0;
    private boolean openContentAppliesToEmpty;

    /*@Nullable*/ private Map<StructuredQName, SchemaType> contextDeterminedTypesForElements;
    /*@Nullable*/ private Map<StructuredQName, SimpleType> contextDeterminedTypesForAttributes;
    
    private int xsdVersion = Configuration.XSD10;

    /**
     * Create a new complex type
     */

    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
    }
    
    /**
     * Return the variety of this ComplexType. The result will be one of {@link #VARIETY_EMPTY},
     * {@link #VARIETY_SIMPLE}, {@link #VARIETY_ELEMENT_ONLY}, {@link #VARIETY_MIXED}.
     * @return the variety, as determined algorithmically in XSD 1.1.
     */
    @Override
    public int getVariety() {
        return variety;
    }

    /**
     * Get the extended name of the component
     *
     * @return an extended name expressed as a string in the form Q{uri}local
     */

    @Override
    public String getEQName() {
        // A type named t in namespace u gives Q{u}t. A type with no namespace gives Q{}t when
        // getTargetNamespace() returns an empty string.
        return "Q{" + getTargetNamespace() + "}" + getName();
    }

    public void setSaxonDebug(boolean debug) {
        this.debug = debug;
    }

    public int getLanguageVersion() {
        return xsdVersion;
    }

    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
    }

    /**
     * Add an attribute use
     *
     * @param use the attribute use
     */

    public void addAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
    }

    public void setEmptyCombinedAttributeGroup() {
        extendedAttributes = new AttributeGroupDecl(getConfiguration());
    }

    /**
     * setEmptyCombinedAttributeGroup() must be called first; otherwise extendedAttributes is null.
     * The use goes into both the local and the combined group.
     */
    public void addNonInheritedAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
        extendedAttributes.addAttributeUse(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference attrGroupRef) {
        attributes.addAttributeGroupReference(attrGroupRef);
    }

    /**
     * Get the locally declared attribute group
     * @return the locally declared attribute group (not including any from the ancestor type,
     * but including any specified by attributeGroup references)
     */

    public AttributeGroupDecl getAttributeGroup() {
        return attributes;
    }

    /**
     * Get the combined attribute group, including those declared in ancestor types
     * @return the combined attribute group
     */

    public AttributeGroupDecl getCombinedAttributeGroup() {
        // Callers must not use the combined group before validate(), compile() or elaborate() has
        // built it, and setEmptyCombinedAttributeGroup() also creates it. Asking earlier throws
        // rather than returning a partial group.
        if (extendedAttributes == null) {
            throw new IllegalStateException("Extended attribute group for complex type " + getDescription() + " has not been computed");
        }
        return extendedAttributes;
    }

    /**
     * This builds extendedAttributes once, after which it is memoized; it returns false only when
     * attribute validation fails. When compiler is null, validation of the local attributes is
     * skipped, as it is in elaborate().
     */
    private boolean makeCombinedAttributeGroup(SchemaCompiler compiler) throws SchemaException {
        if (extendedAttributes != null) {
            return true;
        }
        if (getDerivationMethod() == DERIVATION_EXTENSION) {
            if (compiler != null) {
                boolean result = attributes.validate(compiler);
                if (!result) {
                    return false;
                }
            }
            SchemaType base = getBaseType();
            // A simple base type contributes no attributes, so the local group is used as the
            // combined group itself, not as a copy.
            if (base.isSimpleType()) {
                extendedAttributes = attributes;
                return true;
            } else if (base instanceof UserComplexType) {
                boolean result = ((UserComplexType) base).makeCombinedAttributeGroup(compiler);
                if (!result) {
                    return false;
                }
                extendedAttributes = new AttributeGroupDecl(getConfiguration());
                extendedAttributes.setLocator(this);
                // Local uses are added before inherited ones. The combined group therefore holds
                // the local declarations first, followed by those of the base.
                for (AttributeUse att : getAttributeGroup().getAttributeUses()) {
                    extendedAttributes.addAttributeUse(att);
                }
                AttributeGroupDecl baseAtts = ((UserComplexType)base).getCombinedAttributeGroup();
                for (AttributeUse att : baseAtts.getAttributeUses()) {
                    extendedAttributes.addAttributeUse(att);

                }
                AttributeWildcard baseWild = baseAtts.getAttributeWildcard(compiler);
                AttributeWildcard thisWild = attributes.getAttributeWildcard(compiler);
                if (baseWild != null) {
                    if (thisWild != null) {
                        // the combined wildcard is the union of the local and inherited wildcards
                        Wildcard union = Wildcard.makeUnion(thisWild.getWildcard(), baseWild.getWildcard(), getNamePool());
                        // If the union of the two wildcards cannot be expressed as a single
                        // wildcard, the local wildcard is used alone.
                        AttributeWildcard newawc = union.isInexpressible() ? thisWild : new AttributeWildcard(union);
                        extendedAttributes.setAnyAttribute(newawc);
                    } else {
                        extendedAttributes.setAnyAttribute(baseWild);
                    }
                } else {
                    extendedAttributes.setAnyAttribute(thisWild);
                }
            } else {
                extendedAttributes = attributes;
            }
            return true;
        } else {
            if (compiler != null) {
                boolean result = attributes.validate(compiler);
                if (!result) {
                    return false;
                }
            }

            SchemaType base = getBaseType();
            extendedAttributes = new AttributeGroupDecl(getConfiguration());
            extendedAttributes.setLocator(this);

            // This is the restriction rule. Inherited uses are keyed by attribute fingerprint, a
            // local use replaces the inherited use of the same name, and a local prohibited use
            // removes it. For example, base {a, b} with local {a', prohibited b, c} gives {a', c}.
            // The result follows the map's iteration order, not declaration order.
            IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>(20);
            if (base instanceof UserComplexType) {
                ((UserComplexType)base).makeCombinedAttributeGroup(compiler);
                AttributeGroupDecl baseAtts = ((UserComplexType)base).getCombinedAttributeGroup();
                for (AttributeUse att : baseAtts.getAttributeUses()) {
                    // Uses already prohibited in the base are not inherited, so they cannot
                    // reappear unless this type declares them again.
                    if (!att.isProhibited()) {
                        map.put(att.getAttributeDeclaration().getFingerprint(), att);
                    }
                }
                for (AttributeUse att : getAttributeGroup().getAttributeUses()) {
                    int key = att.getAttributeDeclaration().getFingerprint();
                    AttributeUse old = map.get(key);
                    if (old != null) {
                        if (att.isProhibited()) {
                            map.remove(key);
                        } else {
                            map.put(key, att);
                        }
                    } else {
                        // A local use with no inherited counterpart is kept even when it is
                        // prohibited.
                        map.put(key, att);
                    }
                }
                Iterator iter = map.valueIterator();
                while (iter.hasNext()) {
                    extendedAttributes.addAttributeUse((AttributeUse)iter.next());
                }
                // Under restriction only the local wildcard is carried over. An inherited wildcard
                // is not included unless this type redeclares it.
                AttributeWildcard wat = (getAttributeGroup().getAttributeWildcard(compiler));
                if (wat != null) {
                    extendedAttributes.setAnyAttribute(wat);
                }
            } else {
                extendedAttributes = attributes;
            }
            return true;
        }
    }



    /**
     * Get the "block" attribute
     *
     * @return the "block" attribute: a combination of bits
     */

    public int getBlock() {
        return block;
    }

    /**
     * Get the "abstract" attribute
     *
     * @return true if abstract="true"
     */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Test whether the complex type has complex content. True for "mixed" or "element-only". Note that
     * this returns true for empty content, because that is a form of element-only content
     *
     * @return true if this type is a complex type whose content is not empty or simple
     */

    public boolean isComplexContent() {
        return variety != VARIETY_SIMPLE;
    }

    /**
     * Test whether the complex type has simple content (not mixed content)
     *
     * @return true if this type is a complex type whose content is simple
     */

    public boolean isSimpleContent() {
        return variety == VARIETY_SIMPLE;
    }

    /**
     * Test whether the content of this type is "all": that is, an xs:all compositor
     * @return true of this type is defined with an <code>xs:all</code> content model
     */

    public boolean isAllContent() {
        return allContent;
    }

    public boolean computeIsAllContent() throws SchemaException {
        if (isSimpleContent()) {
            return false;
        }
        // A type with no local particle that extends an all-content type has all content itself.
        if (particle instanceof ModelGroupParticle && ((ModelGroupParticle)particle).getGroup().containsAll(true)) {
            allContent = true;
            return true;
        } else if (particle == null && getDerivationMethod() == DERIVATION_EXTENSION) {
            SchemaType base = getBaseType();
            if (base instanceof ComplexType && ((ComplexType)base).isAllContent()) {
                allContent = true;
                return true;
            }
        }
        allContent = false;
        return false;
    }

    /**
     * Ask whether all content is contained in an xs:all compositor
     * @return the compositor if the content model consists entirely of an xs:all compositor, or null if not
     * @throws MissingComponentException if a referenced component is not available
     */

    public ModelGroupParticle getAllCompositor() throws MissingComponentException {
        // For content wrapped in groups, this follows the first member of each nested group until
        // an xs:all group is found. An empty group, a member that is not a group, or a group that
        // refers back to the starting particle is treated as an inconsistent state.
        if (extendedParticle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle) extendedParticle).getGroup();
            if (group instanceof AllModelGroup) {
                return (ModelGroupParticle) extendedParticle;
            } else if (group.containsAll(true)) {
                ModelGroupParticle gpref = (ModelGroupParticle) extendedParticle;
                while (true) {
                    Iterator iter = group.getParticles().iterator();
                    if (!iter.hasNext()) {
                        throw new IllegalStateException("Empty group");
                    }
                    Particle part = (Particle) iter.next();
                    if (part instanceof ModelGroupParticle) {
                        if (part == gpref) {
                            throw new IllegalStateException("Circular group");
                        } else {
                            gpref = (ModelGroupParticle) part;
                            group = gpref.getGroup();
                            if (group instanceof AllModelGroup) {
                                return gpref;
                            }
                        }
                    } else {
                        throw new IllegalStateException("Failure finding xs:all model group");
                    }
                }
            }
            return null;
        } else if (extendedParticle == null && getDerivationMethod() == DERIVATION_EXTENSION) {
            SchemaType base = getBaseType();
            if (base instanceof ComplexType && ((ComplexType)base).isAllContent()) {
                return ((UserComplexType)base).getAllCompositor();
            }
        }
        return null;
    }

    public void setSimpleContentTypeReference(TypeReference ref) {
        this.simpleContentTypeRef = ref;
    }

    /**
     * Without an explicit reference, a simple-content type takes its content type from a simple
     * base, or from a user-defined complex base's content. The result is cached in the field.
     */
    public TypeReference getSimpleContentTypeReference() {
        if (simpleContentTypeRef == null && isSimpleContent()) {
            SchemaType base = getBaseType();
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base instanceof UserComplexType) {
                simpleContentTypeRef = ((UserComplexType) base).getSimpleContentTypeReference();
            } // else built-in complex type with simple content: no effect
        }
        return simpleContentTypeRef;
    }

    /**
     * Get the definition of the simple content type
     *
     * @return the simple content type, if this is a simple-content complex type, or null otherwise
     * @throws MissingComponentException if the simple content type of this complex type is defined
     *                                   as a fixup reference, and the target of that reference has not yet been
     *                                   registered.
     */

    /*@Nullable*/
    public SimpleType getSimpleContentType() throws MissingComponentException {
        TypeReference ref = getSimpleContentTypeReference();
        if (ref == null) {
            return null;
        }
        SimpleType simpleContentType = (SimpleType)ref.getTarget();
        // A simple type definition is replaced by its working type, so callers get the type used
        // for validation.
        if (simpleContentType instanceof SimpleTypeDefinition) {
            simpleContentType = ((SimpleTypeDefinition)simpleContentType).getWorkingType();
        }
        return simpleContentType;
    }

    /**
     * Test whether this type is derived by restriction, as against extension.
     *
     * @return true if this type is derived by restriction
     */

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Test whether this type has empty content
     *
     * @return true if the variety of this type is empty
     */
    @Override
    public boolean isEmptyContent() {
        return variety == VARIETY_EMPTY;
    }

    /**
     * Test whether this complex type has mixed content
     *
     * @return true if the content model is mixed
     */
    @Override
    public boolean isMixedContent() {
        return variety == VARIETY_MIXED;
    }

    /**
     * Determine whether this is a simple type
     *
     * @return false (this is a ComplexType)
     */

    public boolean isSimpleType() {
        return false;
    }

    /**
     * Determine whether this is an atomic type
     *
     * @return false (this is a ComplexType)
     */

    @Override
    public boolean isAtomicType() {
        return false;
    }

    /**
     * Determine whether this is an ID type, that is, if it is derived from ID
     */

    @Override
    public boolean isIdType() throws MissingComponentException {
        return isSimpleContent() && getSimpleContentType().isIdType();
    }

    /**
     * Determine whether this is an IDREF or IDREFS type, that is, if it is derives from
     * IDREF or IDREFS
     */

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        return isSimpleContent() && getSimpleContentType().isIdRefType();
    }

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    public int getOpenContentMode() {
        return openContentMode;
    }

    /**
     * Get the mode as a string (for serialization)
     * @return one of "absent", "none", "interleave" or "suffix" (or null for any other mode value)
     */

    /*@Nullable*/
    public String getOpenContentModeString() {
        switch (openContentMode) {
            case 0:
                return "absent";
            case 1:
                return "none";
            case 2:
                return "interleave";
            case 3:
                return "suffix";
            default:
                return null;
        }
    }

    /**
     * Set whether this type is abstract
     *
     * @param isAbstract set to true if the complex type is abstract.
     */

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Set the attribute wildcard of the complex type
     *
     * @param wildcard the wildcard to be used for the type
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
    }

    /**
     * Use this to set the attribute wildcard for a type that derives by extension from xs:anyType
     * @param wildcard the wildcard to be used for the type
     */

    public void setNonInheritedAnyAttribute(AttributeWildcard wildcard) {
        // As with addNonInheritedAttributeUse(), the combined group must already exist.
        attributes.setAnyAttribute(wildcard);
        extendedAttributes.setAnyAttribute(wildcard);
    }

    /**
     * Set the "block" attribute
     *
     * @param block an integer containing bit-signnificant flags indicating the
     *              values of the block attribute
     */

    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Set the type of content
     * @param variety the variety, for example {@link #VARIETY_EMPTY} or {@link #VARIETY_MIXED}
     *
     */

    public void setVariety(int variety) {
        this.variety = variety;
    }

    /**
     * Say whether this type is derived by restriction or by extension
     *
     * @param restriction true if this type is derived by restriction
     */

    public void setRestriction(boolean restriction) {
        restricted = restriction;
    }

    /**
     * Set the particle in this type definition
     * @param particle the particle (sometimes null)
     */

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    /**
     * Only "interleave", "suffix" and "none" are accepted, giving modes 2, 3 and 1. Mode 0
     * (absent) is the field's initial value and cannot be set here.
     */
    public void setOpenContentWildcard(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        if ("interleave".equals(mode)) {
            openContentMode = 2;
        } else if ("suffix".equals(mode) ) {
            openContentMode = 3;
        } else if ("none".equals(mode) ) {
            openContentMode = 1;
        } else {
            throw new IllegalArgumentException("Invalid value of open content mode - " + mode);
        }
        openContentAppliesToEmpty = appliesToEmpty;
    }

    public void addAssertion(Assertion assertion) {
        if (assertions == null) {
            assertions = new HashSet<Assertion>(4);
        }
        assertions.add(assertion);
    }

    public boolean hasAssertions() {
        return assertions != null && !assertions.isEmpty();
    }

    public Set<Assertion> getAssertions() {
        if (assertions == null) {
            return Collections.emptySet();
        } else {
            return assertions;
        }
    }

    /**
     * This returns a new set holding only the assertions evaluated in the given sweep; changing it
     * does not affect the type.
     */
    public Set<Assertion> getAssertions(Sweep sweep) {
        if (assertions == null) {
            return Collections.emptySet();
        } else {
            return assertions.stream().filter(a -> a.getSweep() == sweep).collect(Collectors.toSet());
        }
    }
    
    /**
     * Protected method to check for cycles during validation/compilation
     *
     * @param references the list of ComplexTypes that have already been seen in following references
     * @throws net.sf.saxon.type.SchemaException if the schema contains a circularity
     */
    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // references holds the chain of types currently being followed. Meeting this type again in
        // it means the base-type chain loops back on itself.
        for (Object reference : references) {
            if (((SchemaType)reference).isSameType(this)) {
                compiler.error("The definition of the complex type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }

        // The push and pop bracket the recursion into the base type, so the stack holds exactly
        // the current chain when the loop above runs again. If an exception is thrown the pop is
        // skipped, but each caller passes a fresh stack.
        references.push(this);
        // An unresolved base reference ends the search quietly. Unresolved names are reported by
        // fixup rather than here.
        getBaseTypeReference().tryToResolve(compiler, false);
        if (getBaseTypeReference().isResolved()) {
            SchemaType base = (SchemaType)getBaseTypeReference().getTarget();
            if (base instanceof UserSchemaComponent) {
                ((UserSchemaComponent)base).lookForCycles(references, compiler);
            }
        }
        references.pop();
    }

    /**
     * Perform fixup (namely, locating references to named components)
     * @param compiler the compilation episode
     * @return false if one or more names could not be resolved
     * @throws SchemaException if a cycle is found
     */
    
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Fixup does its work only while the status is UNVALIDATED. Setting VALIDATING first stops
        // a cycle of references from re-entering this type, and every later call reports failure
        // for an INVALID type and success otherwise.
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);
            if (attributes != null) {
                boolean ok = attributes.fixup(compiler);
                if (!ok) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
            }
            // The simple content type must resolve and fix up successfully, otherwise this type is
            // marked INVALID. For the base type only resolution is required; the result of fixing
            // up the base is not checked here.
            if (simpleContentTypeRef != null) {
                SchemaType type = (SchemaType) PreparedSchema.validateReference(simpleContentTypeRef, compiler, false);
                if (type == null) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    boolean ok = ((UserSchemaComponent)type).fixup(compiler);
                    if (!ok) {
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }
                }
            }
            if (getBaseTypeReference() != null) {
                SchemaType type = (SchemaType) PreparedSchema.validateReference(getBaseTypeReference(), compiler, true);
                if (type == null) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    ((UserSchemaComponent)type).fixup(compiler);
                }
            }
            if (particle != null) {
                particle.fixup(compiler);
            }
        }
        if (getFixupStatus() == ValidationStatus.INVALID) {
            return false;
        }
        setFixupStatus(ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Validate a complex type.
     * This is done after building the complex type, and after any redefines, includes, and imports
     * have been processed. The schema is not ready to process instances against until
     * all its component parts (types and elements) have been validated.
     *
     * @param compiler the schema-building process
     *
     * @return true if validation succeeded, false if it failed.
     *
     * @throws net.sf.saxon.type.SchemaException if validation failed
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // The validation status is set to VALIDATING before any recursion, so a re-entrant call on
        // the same type sees that validation is in progress. The base type is validated first
        // because the checks below read its variety, attributes and particle.
        boolean result = true;
        if (getFixupStatus() == ValidationStatus.INVALID) {
            return false;
        }
        if (!isValidationNeeded()) {
            return true;
        }

        setValidationStatus(ValidationStatus.VALIDATING);
        // The XSD version is recorded at validation time. getLanguageVersion() returns XSD 1.0
        // until this runs.
        xsdVersion = compiler.getLanguageVersion();

        if (particle != null) {
            result = particle.validate(compiler);
            if (!result) {
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }

        if (getBaseTypeReference() != null) {
            PreparedSchema.validateReference(getBaseTypeReference(), compiler, true);
            if (!getBaseTypeReference().isResolved()) {
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }

        // check for cycles (and separately) validate the ancestors

        SchemaType base = getBaseType();
        if (base instanceof UserComplexType) {
            lookForCycles(new Stack<>(), compiler);

            result = ((UserComplexType) base).validate(compiler);
            // Assertions of an ancestor are copied into this type's own set. subsumes() later
            // requires the base's assertions to be a subset of the derived type's, and this
            // copying is what satisfies that for inherited ones.
            for (Assertion a : ((UserComplexType)base).getAssertions()) {
                addAssertion(a);
            }
        }

        // The non-short-circuit & is used, so isSimpleContent() is evaluated even when result is
        // already false; it has no side effects.
        if (result & isSimpleContent()) {
            result &= validateSimpleContent(compiler, base);
        }

        if (result) {
            // The combined attribute group must exist before extendedAttributes is validated
            // below, and before restriction checks compare it with the base.
            result = makeCombinedAttributeGroup(compiler);
        }
        if (result) {
            result = extendedAttributes.validate(compiler);
        }

        // The &= operators keep earlier failures. A failed extension or restriction check cannot
        // turn result back to true.
        if (getDerivationMethod() == DERIVATION_EXTENSION) {
            result &= validateExtension(compiler, base);
        }

        if (getDerivationMethod() == DERIVATION_RESTRICTION) {
            result &= validateRestriction(compiler, base);
        }

        // allContent must be up to date before compile(), which chooses the xs:all path from
        // isAllContent().
        allContent = computeIsAllContent();

        // Only a valid type is compiled. An invalid one keeps no automaton, and compile() would
        // also refuse it because of its INVALID status.
        if (result) {
            compile(compiler);
        }

        setValidationStatus(result ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return result;
    }

    private boolean validateSimpleContent(SchemaCompiler compiler, /*@NotNull*/ SchemaType base) throws SchemaException {
        // An empty simpleContent definition inherits its content type: from the base itself if the
        // base is simple, or from the base's simple content if the base is complex. A base with
        // complex content has nothing to inherit and is an error.
        if (simpleContentTypeRef == null) {
            // an empty <simpleContent> means that it inherits the content of the base type
            if (getValidationStatus() == ValidationStatus.INVALID) {
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base.isComplexType() && ((ComplexType)base).isSimpleContent()) {
                simpleContentTypeRef = ((UserComplexType)base).getSimpleContentTypeReference();
            } else {
                String err = "The complex type " + getDescription();
                err += " has simple content but its base type has complex content";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }
        SimpleType content = (SimpleType)PreparedSchema.validateReference(getSimpleContentTypeReference(), compiler, false);
        if (content instanceof SimpleTypeDefinition) {
            // The type is looked up again by name in the prepared schema, so the reference targets
            // the registered component (unwrapped to its working type) rather than whatever object
            // was resolved first.
            SchemaType type = compiler.getPreparedSchema().getSchemaType(content.getStructuredQName());
            if (type != null) {
                if (type.getValidationStatus() == ValidationStatus.INVALID) {
                    setValidationStatus(ValidationStatus.INVALID);
                    return false;
                }
                if (!type.isSimpleType()) {
                    String err = "The complex type " + getDescription();
                    err += " has simple content that references a complex type";
                    compiler.error(err, this);
                    setValidationStatus(ValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof SimpleTypeDefinition) {
                    type = ((SimpleTypeDefinition)type).getWorkingType();
                }
                getSimpleContentTypeReference().setTarget(type);
            }
            if (getSimpleContentType() instanceof UserSimpleType) {
                return ((UserSimpleType)getSimpleContentType()).validate(compiler);
            }
        }
        return true;
    }

    private boolean validateExtension(SchemaCompiler compiler, /*@NotNull*/ SchemaType base) throws SchemaException {

        if (base instanceof UserDefinedType) {

            // check whether the current type has already been registered as an extension type

            Set<UserComplexType> existingExtensions = ((UserDefinedType)base).getExtensionTypes();
            // A type already registered as an extension of this base has already passed these
            // checks, so validation stops early and succeeds.
            for (UserComplexType ex : existingExtensions) {
                if (ex.getTypeName().equals(getTypeName())
                        && ex.isSameType(this)) {
                    return true;
                }
            }

        }                

        EnterpriseConfiguration config = getConfiguration();
        // Extending a type in a sealed namespace would change how existing validated documents and
        // compiled code see that type, so it is refused.
        if (config.isSealedNamespace(base.getTargetNamespace())) {
            String err = "It is not possible to extend type " + base.getDescription() + " because that type has already been used for validating instance documents or for compiling queries or stylesheets";
            compiler.error(err, this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        if (!base.allowsDerivation(DERIVATION_EXTENSION)) {
            String err = "The complex type " + getDescription();
            err += " is derived by extension, but the base type prohibits extension";
            compiler.error(err, this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }

        // An element-only type that adds nothing to an empty base is itself empty. Dropping the
        // particle here makes later checks treat it as empty content rather than as a content
        // model with no particles.
        if (variety == VARIETY_ELEMENT_ONLY && isLocallyEmpty() && isEmptyContent(base)) {
            variety = VARIETY_EMPTY;
            particle = null;
        }

        if (this.isComplexContent() && base.isSimpleType()) {
            String err = "The type " + this.getDescription() + " has complex content so it cannot be based on the simple type " + base.getDescription();
            compiler.error(err, this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }

        // XSD 1.0 forbids xs:all on either side of a non-empty extension. XSD 1.1 allows an all
        // group to extend another all group with the same minOccurs; both particles are merged
        // into one group by makeExtendedParticle().
        if (compiler.getLanguageVersion() == Configuration.XSD10) {

            if (isAllParticle(particle) && !isEmptyContent(base)) {
                String err = "The type " + getDescription() +
                        " is defined with xs:all so (in XSD 1.0) it cannot be derived by extension from a non-empty type";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }

            if (!isLocallyEmpty() && base instanceof UserComplexType && isAllParticle(((UserComplexType)base).particle)) {
                String err = "In XSD 1.0, a type cannot be derived by extension from a type defined using xs:all unless the extension is empty";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }

        } else { // XSD 1.1 version

            if (isAllParticle(particle) && base instanceof UserComplexType) {
                if (isAllParticle(((UserComplexType) base).particle)) {
                    // a base type using xs:all with mixed content but no elements is treated as if its
                    // compositor were xs:sequence
                    AllModelGroup amg = (AllModelGroup) ((ModelGroupParticle) ((UserComplexType) base).particle).getGroup();
                    // A base that uses xs:all with mixed content but no elements behaves as if it
                    // were a sequence, so an all-group extension of it is rejected.
                    if (amg.getSimplifiedContentModel().isEmpty() && ((UserComplexType)base).isMixedContent()) {
                        String err = "The type " + getDescription() +
                                " defined with xs:all cannot be derived by extension from a base type that is defined using xs:all with mixed content but no element content. This is because the base type is treated as if the compositor were xs:sequence rather than xs:all";
                        compiler.error(err, this);
                        setValidationStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    if (particle.getMinOccurs() != (((UserComplexType) base).particle.getMinOccurs())) {
                        String err = "The type " + getDescription() +
                                " defined with xs:all cannot be derived by extension from a base type that is defined using xs:all because the two xs:all particles have different minOccurs values";
                        compiler.error(err, this);
                        setValidationStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    // The merged all group is built and validated now, so that errors in the
                    // combined model, such as repeated element declarations, are reported during
                    // validation.
                    Particle p = this.makeExtendedParticle(compiler); // this produces the content model of the union (the new type)

                    boolean b = p.validate(compiler);
                    if (!b) {
                        setValidationStatus(ValidationStatus.INVALID);
                        return false;
                    }

                } else if (!((UserComplexType) base).isEmptyContent()) {
                    String err = "The type " + getDescription() +
                            " is defined with xs:all so it cannot be derived by extension unless the base type is empty or is itself defined with xs:all";
                    compiler.error(err, this);
                    setValidationStatus(ValidationStatus.INVALID);
                    return false;
                }
            }


            if (!isLocallyEmpty() && !isAllParticle(particle) &&
                    base instanceof UserComplexType && isAllParticle(((UserComplexType) base).particle)) {
                String err = "A type cannot be derived by extension from a type defined using xs:all unless the extension is empty or the extension is itself defined using xs:all";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }


        if (this.isComplexContent() && base instanceof UserComplexType && ((UserComplexType) base).isSimpleContent()) {
            if (isLocallyEmpty() && compiler.getLanguageVersion() == Configuration.XSD10) {
                setVariety(VARIETY_SIMPLE);
                setValidationStatus(ValidationStatus.UNVALIDATED);
                // A locally empty complex-content extension of a simple-content base is
                // reinterpreted as simple content under XSD 1.0. The status is reset to
                // UNVALIDATED so that validate() is not short-circuited and runs the whole process
                // again with the new variety.
                return validate(compiler);
            } else {
                String err = "The type " + this.getDescription() + " has complex content so it cannot be derived by extension from the complex type " + base.getDescription() + " which has simple content";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }

        if (this.isSimpleContent() && !base.isSimpleType()) {
            if (base instanceof AnyType) {
                String err = "The type " + this.getDescription() + " has simple content so it cannot be derived by extension from xs:anyType";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
            if (!((ComplexType) base).isSimpleContent()) {
                String err = "The type " + this.getDescription() + " has simple content so it cannot be derived by extension from the type " + base.getDescription() + " which has complex content";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }


        if (base.isComplexType()) {
            ComplexType cbase = (ComplexType) base;
            if (this.isMixedContent()) {
                if (!(base instanceof AnyType) && !cbase.isMixedContent() && !cbase.isEmptyContent()) {
                    String err = "The type " + this.getDescription() + " has mixed content, so its base type must have mixed or empty content";
                    compiler.error(err, this);
                    setValidationStatus(ValidationStatus.INVALID);
                    return false;
                }
            } else if (particle != null) {
                if (base instanceof ComplexType && cbase.isMixedContent()) {
                    String err = "The type " + this.getDescription() + " has element-only content, so it cannot be derived by extension from a type with mixed content";
                    compiler.error(err, this);
                    setValidationStatus(ValidationStatus.INVALID);
                    return false;
                }
            } else if (isLocallyEmpty() && base instanceof ComplexType) {
                // this type is locally empty, so it inherits mixed content from the base type
                if (cbase.isMixedContent()) {
                    // A locally empty extension takes its mixedness from the base, so that the
                    // character content the base allows is still allowed.
                    setVariety(VARIETY_MIXED);
                }
            }

            // inherit or combine the open content of the base type

            if (base instanceof UserComplexType) {
            	if (openContentMode == 1) {
                    
                }
                // With no local open content, the base's open content wildcard and mode are
                // inherited unchanged. When both are present their wildcards are combined as a
                // union.
                if (openContentWildcard == null) {
                    openContentWildcard = ((UserComplexType)base).getOpenContentWildcard();
                    openContentMode = ((UserComplexType)base).getOpenContentMode();
                } else {
                    Wildcard baseOpenWildcard = ((UserComplexType)base).getOpenContentWildcard();
                    boolean baseOpenWildcardInterleaved = ((UserComplexType)base).getOpenContentMode() == 2;
                    if (baseOpenWildcard != null) {
                        // An extension cannot change interleaved open content in the base into
                        // suffix open content.
                        if (openContentWildcard != null && baseOpenWildcardInterleaved && openContentMode != 2) {
                            String err = "Invalid extension. The type " + this.getDescription() + " has interleaved open content, but its base type has suffix open content";
                            compiler.error(err, this);
                            setValidationStatus(ValidationStatus.INVALID);
                            return false;
                        } else if (openContentWildcard == null) {
                            String err = "Invalid extension. The base type of type " + this.getDescription() + " allows open content, but this type does not";
                            compiler.error(err, this);
                            setValidationStatus(ValidationStatus.INVALID);
                            return false;
                        } else if (openContentWildcard != null) {
                            openContentWildcard = Wildcard.makeUnion(openContentWildcard, baseOpenWildcard, getNamePool());
                        }
                    }
                }
            }
            
            if (this.isComplexContent()) {

                // The extended content model is built and validated here for every complex-content
                // extension, not only for xs:all.
                Particle p = makeExtendedParticle(compiler);
                boolean ok = p == null || p.validate(compiler);
                if (!ok) {
                    setValidationStatus(ValidationStatus.INVALID);
                    return false;
                }

            }

            for (AttributeUse au : this.attributes.getAttributeUses()) {
                StructuredQName fp = au.getTargetComponentName();
                if (base instanceof UserComplexType) {
                    // an attribute reintroduced by extension must have a type compatible with that
                    // declared in any ancestor type from which it was removed by restriction
                    SchemaType b = base;
                    // This walks up the ancestors. At each step that was a restriction, it checks
                    // any attribute reintroduced here against the type that attribute had before
                    // the restriction. For example, with C extends B restricts A, an attribute
                    // that B prohibited and C declares again must have a type derived from A's
                    // declaration.
                    while (b instanceof UserComplexType) {
                        int derivation = b.getDerivationMethod();
                        SchemaType g = b.getBaseType();
                        if (g instanceof UserComplexType && derivation == SchemaType.DERIVATION_RESTRICTION) {
                            AttributeUse baseAttributeUse = ((UserComplexType)g).getCombinedAttributeGroup().getAttributeUse(fp);
                            if (baseAttributeUse != null) {
                                SchemaType original = baseAttributeUse.getAttributeDeclaration().getType();
                                if (original != null) {
                                    SchemaType derived = au.getAttributeDeclaration().getType();
                                    try {
                                        derived.checkTypeDerivationIsOK(original, 0);
                                    } catch (SchemaException se) {
                                        String err = "The type " + this.getDescription() +
                                                " is derived by extension, and reintroduces attribute " +
                                                fp.getStructuredQName().getEQName() +
                                                " which was defined in the content model of the ancestor type " + g.getDescription() + " with an incompatible type. " + se.getMessage();

                                        compiler.error(err, this);
                                        setValidationStatus(ValidationStatus.INVALID);
                                        return false;
                                    }
                                }
                            }
                        }
                        b = g;
                    }
                }
            }

            if (particle != null) {

                IntHashSet extensionElements = new IntHashSet(10);
                // The names of elements this type's own particle can contain are gathered with
                // wildcards ignored, because only named elements can be compared with an earlier
                // declaration.
                particle.gatherAllPermittedElements(extensionElements, true);

                // an element reintroduced by extension must have a type compatible with that
                // declared in any ancestor type from which it was removed by restriction
                IntIterator extensionElementIter = extensionElements.iterator();
                while (extensionElementIter.hasNext()) {
                    int fp = extensionElementIter.next();
                    SchemaType b = base;
                    while (b instanceof UserComplexType) {
                        int derivation = b.getDerivationMethod();
                        SchemaType g = b.getBaseType();
                        if (g instanceof UserComplexType && derivation == SchemaType.DERIVATION_RESTRICTION) {
                            SchemaType original = ((UserComplexType) g).getElementParticleType(fp, false);
                            if (original != null) {
                                SchemaType derived = this.particle.getElementParticleType(fp);
                                try {
                                    derived.checkTypeDerivationIsOK(original, 0);
                                } catch (SchemaException se) {
                                    String err = "The type " + this.getDescription() +
                                            " is derived by extension, and reintroduces element " +
                                            getNamePool().getClarkName(fp) +
                                            " which was defined in the content model of the ancestor type " +
                                            g.getDescription() + " with an incompatible type. " + se.getMessage();
                                    compiler.error(err, this);
                                    setValidationStatus(ValidationStatus.INVALID);
                                    return false;
                                }

                            }
                        }
                        b = g;
                    }
                }
            }
        }

        // If everything OK, register the fact that this type has been extended by this subtype.
        // This is needed for dynamic validation purposes.
        SchemaType b = base;
        // This registers the new type as an extension of every ancestor, unwrapping simple type
        // definitions to their working types. Built-in simple ancestors are recorded in the
        // prepared schema instead. Queries that consider extensions, such as
        // getElementParticleType(fp, true), depend on this registration.
        while (true) {
            if (b instanceof UserDefinedType) {
                if (b instanceof SimpleTypeDefinition) {
                    b = ((SimpleTypeDefinition)b).getWorkingType();
                }
                ((UserDefinedType)b).registerExtensionType(this);
                b = b.getBaseType();
            } else if (b instanceof SimpleType && ((SimpleType)b).isBuiltInType()) {
                compiler.getPreparedSchema().registerExtensionOfBuiltInType(b.getFingerprint(), this);
                b = b.getBaseType();
            } else {
                break;
            }
        }

        return true;
    }

    private boolean validateRestriction(SchemaCompiler compiler, /*@NotNull*/ SchemaType base) throws SchemaException {
        // Restriction checks run in order: the base must allow restriction, must be complex, and
        // then simple or mixed compatibility is checked before the content model itself.
        if (!base.allowsDerivation(DERIVATION_RESTRICTION)) {
            String err = "The complex type " + getDescription();
            err += " is derived by restriction, but the base type prohibits restriction";
            compiler.error(err, this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }

        // When restricting, a locally empty element-only type becomes empty unless an open content
        // wildcard also applies to empty content. In that case it keeps element-only variety so
        // the wildcard still admits elements.
        if (variety == VARIETY_ELEMENT_ONLY && (openContentWildcard==null || !openContentAppliesToEmpty)) {
            if (isLocallyEmpty()) {
                variety = VARIETY_EMPTY;
                particle = null;
            }
        }

        if (base.isSimpleType()) {
            String err = "The complex type " + getDescription();
            err += " is defined as a restriction of the simple type ";
            err += base.getDescription();
            compiler.error(err, this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }

        if (base.isComplexType()) {
            ComplexType cbase = (ComplexType) base;
            boolean OK = false;
            if (this.isSimpleContent()) {
                if (cbase.isSimpleContent()) {
                    // A restriction of a simple-content base must use a simple content type
                    // validly derived from the base's simple content type. If either type is
                    // unknown the derivation cannot be checked and the type is rejected.
                    SimpleType thisContent = this.getSimpleContentType();
                    SimpleType baseContent = cbase.getSimpleContentType();
                    String reason;
                    if (thisContent != null && baseContent != null) {
                        reason = UserSimpleType.isTypeDerivationOK(thisContent, baseContent, 0);
                    } else {
                        reason = "Cannot establish the simple content type";
                    }
                    if (reason != null) {
                        String err = "The complex type " + getDescription() + " has simple content of a type that is not validly derived from that of the base type. " + reason;
                        compiler.error(err, this);
                        setValidationStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    OK = true;
                }
                if (!OK) {
                    // Simple content may also restrict a complex base, provided that base is mixed
                    // and emptiable. It must then name its own simple type, because it has none to
                    // inherit.
                    if (!cbase.isMixedContent()) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content so its base type, if complex, must have mixed content";
                        compiler.error(err, this);
                        setValidationStatus(ValidationStatus.INVALID);
                        return false;
                    } else if (!((ComplexType) base).isEmptiable()) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content so its base type, if complex, must allow empty content";
                        compiler.error(err, this);
                        setValidationStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    SchemaType simpleContentBase = getSimpleContentType().getBaseType();
                    if (simpleContentBase == null || simpleContentBase instanceof AnySimpleType) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content and its base type is a mixed complex type, so it must specify a simpleType";
                        compiler.error(err, this);
                        setValidationStatus(ValidationStatus.INVALID);
                        return false;
                    }
                }
            } else if (cbase.isSimpleContent()) {
                String err = "The complex type " + getDescription();
                err += " has complex content, but is derived by restriction from a base type that has simple content";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
            if (this.isMixedContent() && !((ComplexType) base).isMixedContent()) {
                String err = "The complex type " + getDescription();
                err += " has mixed content so its base type must also have mixed content";
                compiler.error(err, this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }

            // simplify the local content model where it consists of a pointless group
            if (particle != null) {
                if (particle.isPointless(null)) {
                    ModelGroup group = ((ModelGroupParticle) particle).getGroup();
                    List<Particle> contentModel = group.getSimplifiedContentModel();
                    if (variety == VARIETY_ELEMENT_ONLY && contentModel.isEmpty() &&
                            !(group instanceof ChoiceModelGroup) &&
                            (openContentWildcard == null || !openContentAppliesToEmpty)) {
                        particle = null;
                        // An empty non-choice group is dropped only when no open content applies
                        // to empty content. An empty choice is kept because it admits no content
                        // at all, which differs from having no particle.
                        variety = 0;
                    } else if (contentModel.size() == 1 && !(group instanceof AllModelGroup)) {
                        // A one-member group other than xs:all is replaced by its single member.
                        particle = contentModel.get(0);
                    }
                } else if (particle instanceof ModelGroupParticle &&
                        particle.getMinOccurs() == 1 && particle.getMaxOccurs() == 1) {
                    ((ModelGroupParticle) particle).getGroup().getSimplifiedContentModel();
                }
            }

            // After the local simplifications, the attributes and content model are compared with
            // the base.
            return isValidRestriction(base, compiler);
        }

        return true;
    }

    /**
     * Ask whether this particle is an all particle (one that directly represents an xs:all group)
     * @param particle the particle to test
     * @return true if the particle directly represents an xs:all group
     * @throws MissingComponentException if the particle is defined with a reference to an E, G, or C
     *                                   that cannot be resolved.
     */

    private static boolean isAllParticle(Particle particle) throws MissingComponentException {
        return particle instanceof ModelGroupParticle &&
                ((ModelGroupParticle) particle).getGroup() instanceof AllModelGroup;
    }

    /**
     * Ask whether the content model is empty according to the definition in Schema 1.1, section 5.6
     * @return true if the content model is empty, as defined in section 5.6 of XSD 1.1
     */

    private boolean isLocallyEmpty() throws MissingComponentException {
        // This follows the XSD 1.1 notion of locally empty content. Simple content never counts,
        // and neither does a particle with maxOccurs 0 or no particle at all.
        if (isSimpleContent()) {
            return false;
        }
        if (particle == null || particle.getMaxOccurs() == 0) {
            return true;
        }
        if (particle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle) particle).getGroup();
            // An empty sequence or all group is empty content. An empty choice is empty only when
            // it may be omitted (minOccurs 0), because a required empty choice cannot be
            // satisfied.
            return group.isEmpty() &&
                    (group instanceof AllModelGroup ||
                            group instanceof SequenceModelGroup ||
                            group instanceof ChoiceModelGroup && particle.getMinOccurs() == 0);
        } else {
            return false;
        }
    }

    /**
     * Ask if the specified type is a ComplexType defined to always have empty content
     * @param type the candidate type
     * @return true if it is known to be a ComplexType with empty content
     */

    private boolean isEmptyContent(SchemaType type) {
        return type instanceof ComplexType && ((ComplexType) type).isEmptyContent();
    }

    public boolean isValidRestriction(SchemaType base, SchemaCompiler compiler) throws SchemaException {
        // Any type is a valid restriction of xs:anyType. Comparing a type with itself also
        // succeeds at once.
        if (base instanceof AnyType) {
            return true;
        }
        if (this == base) {
            return true;
        }
        if (getValidationStatus() == ValidationStatus.INVALID
                || base.getValidationStatus() == ValidationStatus.INVALID) {
            return false;
        }

        ComplexType cbase = (ComplexType)base;

        // Both combined attribute groups and both automata must exist before the comparison. The
        // base is compiled here on demand if it has not been compiled yet.
        makeCombinedAttributeGroup(compiler);

        if (cbase instanceof UserComplexType) {
            UserComplexType ucbase = (UserComplexType)cbase;
            ucbase.makeCombinedAttributeGroup(compiler);
            if (!ucbase.compiled) {
                ucbase.compile(compiler);
            }
        }

        if(cbase instanceof UserComplexType && !getCombinedAttributeGroup().isValidRestriction(((UserComplexType)cbase).getCombinedAttributeGroup(), compiler)) {
            compiler.error("The attributes of complex type " + getDescription() + " are not a restricted subset of the attributes of the type " + base.getDescription(), this);
            return false;
        }

        if (!compiled) {
            compile(compiler);
        }

        String subsumeError = isSubsumedBy(cbase, compiler);
        if (subsumeError != null) {
            // isSubsumedBy() prefixes its message with "?" when the check could not be decided
            // either way. The prefix is stripped and the error is worded as undetermined rather
            // than invalid.
            if (subsumeError.startsWith("?")) {
                // a leading "?" means the check could not be decided
                compiler.error("Saxon is unable to determine whether or not the content model of the complex type " + getDescription() + " is a valid restriction of the content model of the type " + base.getDescription() + ". " + subsumeError.substring(1), this);
            } else {
                compiler.error("The content model of the complex type " + getDescription() + " is not a valid restriction of the content model of the type " + base.getDescription() + ". " + subsumeError, this);
            }
            return false;
        }

        return true;
    }

    /**
     * Produce a compiled representation of the content model of this type
     * @param compiler the schema compiler
     * @throws SchemaException if construction of the NFA or DFA fails
     */
    
    public void compile(SchemaCompiler compiler) throws SchemaException {
        if (compiled || getValidationStatus() == ValidationStatus.INVALID) {
            return;
        }
        if (debug) {
            Logger logger = compiler.getConfiguration().getLogger();
            logger.info("==== Compiling complex type " + getDescription());
            logger.info("  simple content: " + isSimpleContent());
            logger.info("  complex content: " + isComplexContent());
            logger.info("  all content: " + isAllContent());
            logger.info("  empty content: " + isEmptyContent());
            logger.info("  emptiable: " + isEmptiable());
            logger.info("  mixed content: " + isMixedContent());
            logger.info("  base type: " + getBaseType().getDescription());
        }
        // The flag is set before any of the work below, so a re-entrant call that reaches this
        // type again returns at the guard above instead of compiling twice. recompile() and
        // cancelValidation() are the only places that clear it.
        compiled = true;
        if (isSimpleContent() || isEmptyContent()) {
            machine.getInitialState().setFinalState(true);
        } else if (isAllContent()) {
            makeExtendedParticle(compiler);
        } else {
            Particle extended = makeExtendedParticle(compiler);
            if (extended == null) {
                machine.getInitialState().setFinalState(true);
                machine.setOpenContentWildcard(openContentWildcard, openContentMode == 2);
            } else {
                // A non-empty content model is not turned into an automaton here. The compiler
                // calls makeAutomaton() later, once every type has been validated, because the
                // automaton may depend on particles of other types that are not yet settled.
                compiler.scheduleAutomaton(this); // defer compilation until all types have been validated
                if (particle != null) {
                    particle.compile(compiler);
                }
            }
        }
        makeCombinedAttributeGroup(compiler);
        
        makeContextDeterminedTypeMapForAttributes();
        makeContextDeterminedTypeMapForElements();
    }

    protected void makeAutomaton(SchemaCompiler compiler) throws SchemaException {

        // This works from extendedParticle, not the local particle, so the automaton covers
        // content inherited from the base type. It relies on makeExtendedParticle() having run in
        // compile() before this type was scheduled.
        Particle extended = extendedParticle;

        NonDeterminizedState finalState = new NonDeterminizedState(machine);
        finalState.setFinalState(true);
        try {
            AutomatonState state = FiniteStateMachine.compileParticle(compiler, extended, finalState, this, machine);
            machine.setInitialState(state);
            if (debug) {
                Logger logger = compiler.getConfiguration().getLogger();
                logger.info("==== NFSA for complex type " + getDescription());
                machine.display(logger);
            }
            // The automaton is built non-deterministic, then replaced by its determinized form.
            // The open content wildcard is attached only after that, so it is set on the machine
            // that is actually kept.
            machine = FiniteStateMachine.determinize(compiler, machine);
            if (debug) {
                Logger logger = compiler.getConfiguration().getLogger();
                logger.info("==== DFSA for complex type " + getDescription());
                machine.display(logger);
            }
            machine.setOpenContentWildcard(openContentWildcard, openContentMode == 2);
        } catch (SchemaException err) {
            compiler.error("Error in complex type " + getDescription() + ": " + err.getMessage(), this);
            throw err;
        }
    }

    public void recompile(SchemaCompiler compiler) throws SchemaException {
        if (debug) {
            getConfiguration().getLogger().info("Recompiling type " + getDescription());
        }
        compiled = false;
        compile(compiler);
    }

    /**
     * When the resolution of a reference to a component is found to be faulty, the referrer should
     * call this method. This partially reverses the effect of any previous validate() or compile() call.
     */
    public void cancelValidation() {
        setValidationStatus(ValidationStatus.UNVALIDATED);
        compiled = false;
    }

    public FiniteStateMachine getFiniteStateMachine() {
        return machine;
    }

    /**
     * Get the first state of the finite state automaton
     *
     * @return the initial state
     */

    public State getInitialState() {
        AutomatonState as = machine.getInitialState();
        // A state that needs occurrence counters is wrapped in a new CountingState starting at
        // count 0 on every call. Each caller therefore gets its own counter rather than sharing
        // one.
        if (as.requiresCounter()) {
            return new CountingState(as, 0);
        } else {
            return as;
        }
    }

    /**
     * Make the extended particle, which combines this type's particle with the particle defined in
     * its base type. If the derivation is by extension, the base particle is used in a sequence (or,
     * for xs:all content, merged into a single xs:all group); if by restriction, the local particle
     * is used, simplified where possible.
     * @param compiler the schema compiler
     * @return the extended particle
     * @throws net.sf.saxon.type.SchemaException if the schema contains a circularity
     */

    public Particle makeExtendedParticle(SchemaCompiler compiler) throws SchemaException {
        // The extended particle is computed once and memoized. A null result is not memoized, so a
        // type with no content recomputes it, which is cheap because the null cases return early.
        if (extendedParticle != null) {
            return extendedParticle;
        }

        // ensure cycles in the schema cause an exception to be thrown so that Saxon doesn't go into
        // infinite recursion processing the cycle.
        if (compiler != null) {
            // Cycle detection runs first so that a circular base chain raises a SchemaException
            // instead of recursing through makeExtendedParticle() without end.
            lookForCycles(new Stack<>(), compiler);
        }

        ModelGroup seq;
        Particle base;
        if (getDerivationMethod() == DERIVATION_EXTENSION) {
            ComplexType cbase = (ComplexType)getBaseType();
            // For ordinary extension, the content model is a sequence of the base's extended
            // particle followed by the local particle. For example, base (a, b) extended by (c)
            // accepts a, b, c in that order.
            if (!isAllContent() && !cbase.isAllContent()) {
                if (cbase instanceof UserComplexType) {
                    seq = new SequenceModelGroup();
                    base = ((UserComplexType) cbase).makeExtendedParticle(compiler);
                    if (base != null) {
                        seq.addParticle(base);
                    }
                    if (particle != null) {
                        seq.addParticle(particle);
                    }
                    // A sequence that adds nothing is collapsed. With no members the type has no
                    // content, and element-only variety becomes empty. With one member that member
                    // is used directly, with no wrapping group.
                    if (seq.isPointless(null)) {
                        List contentModel = seq.getSimplifiedContentModel();
                        if (contentModel.isEmpty()) {
                            extendedParticle = null;
                            if (variety == VARIETY_ELEMENT_ONLY) {
                                variety = VARIETY_EMPTY;
                            }
                        } else if (contentModel.size() == 1) {
                            extendedParticle = (Particle) contentModel.get(0);
                        } else {
                            ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                            mgp.setTarget(seq);
                            extendedParticle = mgp;
                        }
                    } else {
                        ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                        mgp.setTarget(seq);
                        extendedParticle = mgp;
                    }
                    if (extendedParticle != null) {
                        // This is applied to whichever particle ends up as the content model,
                        // including one taken from the base type.
                        extendedParticle.markVulnerableSubParticles();
                    }
                    return extendedParticle;
                } else if (cbase instanceof AnyType) {
                    // Only an empty extension of xs:anyType is allowed: any non-empty extension
                    // would be ambiguous with the xs:any content model of the base type
                    if (this.isLocallyEmpty()) {
                        ElementWildcard any = new ElementWildcard(getConfiguration());
                        any.setMinOccurs(0);
                        // This particle allows any number of elements, processed laxly.
                        any.setMaxOccurs(Particle.UNBOUNDED);
                        any.getWildcard().setProcessContents("lax");
                        extendedParticle = any;
                        return extendedParticle;
                    } else {
                        setValidationStatus(ValidationStatus.INVALID);
                        String err = "xs:anyType cannot be extended, because any non-empty extension creates an ambiguity";
                        if (compiler == null) {
                            throw new IllegalStateException(err);
                        }
                        compiler.error(err, this);
                        // After the error is reported the local particle is still recorded, so
                        // later calls return it rather than retrying the extension.
                        extendedParticle = particle;
                        return particle;
                    }
                } else {
                    throw new IllegalStateException("Unknown implementation of ComplexType: " + (cbase == null ? "null" : cbase.getClass()));
                }
            } else {
                // merging all groups: the particles of the base xs:all group and of the local
                // xs:all group are merged into a single xs:all group
                if (cbase.isEmptyContent()) {
                    extendedParticle = particle;
                } else if (isLocallyEmpty()) {
                    extendedParticle = ((UserComplexType) cbase).getParticle();
                } else {
                    // This is the xs:all extension. The members of the base's all group and the
                    // local all group are merged into one all group, base members first, and it
                    // takes the local particle's minOccurs.
                    ModelGroup all = new AllModelGroup();
                    all.setLocator(this);

                    ModelGroupParticle base1 = (ModelGroupParticle) ((UserComplexType)cbase).makeExtendedParticle(compiler);
                    for (Particle p : base1.getGroup().getParticles()) {
                        all.addParticle(p);
                    }
                    for (Particle p : ((ModelGroupParticle) particle).getGroup().getParticles()) {
                        all.addParticle(p);
                    }
                    all.elaborate(compiler);

                    ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                    mgp.setTarget(all);
                    mgp.setLocator(this);
                    extendedParticle = mgp;
                    extendedParticle.setMinOccurs(particle.getMinOccurs());
                    // Merged all content is element-only unless this type is mixed; an empty
                    // variety is not carried over.
                    variety = variety == VARIETY_MIXED ? VARIETY_MIXED : VARIETY_ELEMENT_ONLY;
                }
                return extendedParticle;
            }
        } else {
            // derivation is by restriction; the combined content model is just the content model of the derived
            // type, subject to checking that it is a factor of the base type.
            if (particle == null) {
                extendedParticle = null;
                return extendedParticle;
            }
            Particle p = particle;
                // Under restriction, a group occurring exactly once that simplifies to a single
                // particle is replaced by that particle. An xs:all group is never unwrapped here,
                // because its member semantics differ from a one-member sequence.
                if (p instanceof ModelGroupParticle && p.getMinOccurs() == 1 && p.getMaxOccurs() == 1) {
                    ModelGroup group = ((ModelGroupParticle)p).getGroup();
                    if (group.getSimplifiedContentModel().size() == 1 && !(group instanceof AllModelGroup)) {
                        p = group.getSimplifiedContentModel().get(0);
                    }
                }
                if (p.isPointless(null)) {
                    if (p instanceof ModelGroupParticle) {
                        List contentModel = ((ModelGroupParticle) p).getGroup().getSimplifiedContentModel();
                        if (variety == VARIETY_ELEMENT_ONLY && contentModel.isEmpty() &&
                                !(((ModelGroupParticle) p).getGroup() instanceof ChoiceModelGroup) && (openContentWildcard==null || !openContentAppliesToEmpty)) {
                            extendedParticle = null;
                            // This mirrors the simplification in validateRestriction(). An
                            // element-only type whose pointless group has no content, is not a
                            // choice, and has no open content applying to empty content, is left
                            // with no particle.
                            variety = 0;
                        } else if (contentModel.size() == 1) {
                            extendedParticle = (Particle) contentModel.get(0);
                        } else {
                            extendedParticle = p;
                        }
                    } else {
                        extendedParticle = p;
                    }
                } else {
                    extendedParticle = p;
                }
        }
        if (extendedParticle != null) {
            extendedParticle.markVulnerableSubParticles();
        }
        return extendedParticle;
    }

    /**
     * Returns the extended content model, once makeExtendedParticle() has been called.
     * @return the extended particle
     */

    public Particle getParticle() {
        return extendedParticle;
    }

    /**
     * Ask whether the content model is emptiable (true if the content may be absent)
     * @return true if the content of instances of this type may be absent
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        Particle p = getParticle();
        return p == null || p.isEmptiable();
    }

    /**
     * Get the schema type of elements in the content model of this complex type.
     *
     * @param elementName the name of the required element(s). The null namespace is represented
     *                    by an empty string; other strings are namespace URIs
     * @param considerExtensions if there is an element wildcard that matches targetElement, and considerExtension is
     * set to true, then AnyType will be returned. Otherwise a null value will be returned in these circumstances.
     * @return the schema type, or null ("untyped") if the element is allowed, but not declared
     */

    /*@Nullable*/
    @Override
    public SchemaType getElementParticleType(int elementName, boolean considerExtensions) throws MissingComponentException {
        // A name the particle declares wins. With considerExtensions true, a match on the open
        // content wildcard gives xs:anyType, and so do two extensions that declare the name with
        // different types. Otherwise the single extension type found, if any, is returned.
        Particle p = getParticle();
        SchemaType child = p == null ? null : p.getElementParticleType(elementName);
        if (child != null) {
            return child;
        } else if (considerExtensions) {
            if (openContentWildcard != null && openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
                return AnyType.getInstance();
            }
            for (UserComplexType ext : getExtensionTypes()) {
                SchemaType st = ext.getElementParticleType(elementName, false);
                if (st != null) {
                    if (child == null) {
                        child = st;
                    } else if (child == st) {
                        continue;
                    } else {
                        return AnyType.getInstance();
                    }
                }
            }
            return child;
        } else {
            return null;
        }
    }


    /**
     * Get the cardinality of elements in the content model of this complex type.
     *
     * @param elementName the name of the required element. The null namespace is represented
     *                    by an empty string; other strings are namespace URIs
     * @param considerExtensions true if the content models of known extension types are also to be considered
     * @return the cardinality, allowing arbitrarily large occurrences
     */

    @Override
    public int getElementParticleCardinality(int elementName, boolean considerExtensions) throws MissingComponentException {
        Particle p = getParticle();
        // With no particle the element cannot occur, so its cardinality starts at zero. Extension
        // cardinalities are then combined with union, and the loop stops once zero-or-more is
        // reached because nothing can widen it further.
        int baseCardinality = p == null ? StaticProperty.ALLOWS_ZERO : p.getElementParticleCardinality(elementName);
            // An element matching the open content wildcard may occur any number of times,
            // whatever the particle or extensions say.
            if (openContentWildcard != null && openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
                return StaticProperty.ALLOWS_ZERO_OR_MORE;
            } else if (considerExtensions) {
            for (UserComplexType ext : getExtensionTypes()) {
                if (baseCardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                    return baseCardinality;
                }
                int extCardinality = ext.getElementParticleCardinality(elementName, false);
                baseCardinality = Cardinality.union(baseCardinality, extCardinality);
            }
        }
        return baseCardinality;
    }

    /**
     * Determine whether a particular attribute is allowed
     *
     * @param attributeName the name of the attribute
     * @return null if the attribute is not declared, not permitted, or prohibited;
     *         otherwise, its simple type (or AnySimpleType if this is untyped)
     */

    /*@Nullable*/
    @Override
    public SimpleType getAttributeUseType(StructuredQName attributeName) throws SchemaException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(attributeName);
        // A prohibited use counts as no declaration, so the search goes on to extensions and then
        // the wildcard.
        if (use != null && !use.isProhibited()) {
            return ((AttributeDecl) use.getTarget()).getType();
        } else {
            SimpleType attType = null;
            for (UserComplexType ext : getExtensionTypes()) {
                SimpleType st = ext.getAttributeUseType(attributeName);
                if (st != null) {
                    if (attType == null) {
                        attType = st;
                    } else if (attType == st) {
                        continue;
                    } else {
                        return AnySimpleType.getInstance();
                    }
                }
            }
            if (attType != null) {
                return attType;
            }
            AttributeWildcard awild = ag.getAttributeWildcard(null);
            if (awild == null) {
                return null;
            } else {
                Wildcard wild = awild.getWildcard();
                if (wild.matches(attributeName, false, getConfiguration(), null)) {
                      // processContents decides the result. With skip, any value is allowed. With
                      // strict, only a global declaration gives a type, otherwise null. With lax
                      // or any other mode, the global declaration is used if there is one,
                      // otherwise anySimpleType.
                      switch (wild.getProcessContents()) {
                        case "skip":
                            return AnySimpleType.getInstance();
                        case "strict": {
                            AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(attributeName);
                            if (decl != null) {
                                return decl.getType();
                            }
                            return null;
                        }
                        default: {
                            AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(attributeName);
                            if (decl != null) {
                                return decl.getType();
                            }
                            return AnySimpleType.getInstance();
                        }
                    }
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public int getAttributeUseCardinality(StructuredQName attributeName) throws SchemaException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(attributeName);
        if (use != null) {
            return use.getCardinality();
        } else {
            // Cardinalities from extension types are combined bitwise, so an attribute optional in
            // one extension and required in another allows both zero and one. Zero means no
            // extension declares it.
            int card = 0;
            for (UserComplexType ext : getExtensionTypes()) {
                int c = ext.getAttributeUseCardinality(attributeName);
                card |= c;
            }
            if (card != 0) {
                return card;
            }
            AttributeWildcard awild = ag.getAttributeWildcard(null);
            if (awild == null) {
                return StaticProperty.EXACTLY_ZERO;
            } else {
                Wildcard wild = awild.getWildcard();
                if (wild.matches(attributeName, false, getConfiguration(), null)) {
                    // An attribute matched only by the wildcard may occur at most once.
                    return StaticProperty.ALLOWS_ZERO_OR_ONE | StaticProperty.ALLOWS_ONE;
                } else {
                    return StaticProperty.EXACTLY_ZERO;
                }
            }
        }
    }


    /**
     * Ask whether this complex type allows attributes
     * @return true if the type allows a non-empty set of attributes
     */

    @Override
    public boolean allowsAttributes() throws MissingComponentException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        if (!ag.getAttributeUses().isEmpty()) {
            return true;
        }
        if (ag.getAttributeWildcard(null) != null) {
            return true;
        }
        for (UserComplexType ext : getExtensionTypes()) {
            if (ext.allowsAttributes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether the content model (or the content models of any extensions)
     * contains an element wildcard.
     * @return true if an element wildcard is present
     */

    @Override
    public boolean containsElementWildcard() throws MissingComponentException {
        if (extendedParticle != null && extendedParticle.containsElementWildcard()) {
            return true;
        }
        for (UserComplexType ext : getExtensionTypes()) {
            if (ext.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each element name permitted in the content model of this type, determine the type of the corresponding
     * element particle
     * @throws SchemaException if a schema component cannot be resolved
     */
    
    public void makeContextDeterminedTypeMapForElements() throws SchemaException {
        // Both context-determined maps are built once. Later calls, including those from compile()
        // and elaborate(), return at once.
        if (contextDeterminedTypesForElements != null) {
            return;
        }
        contextDeterminedTypesForElements = new HashMap<>();
        gatherContextDeterminedTypesForElements(contextDeterminedTypesForElements);
    }

    private void  gatherContextDeterminedTypesForElements(/*@NotNull*/ Map<StructuredQName, SchemaType> map) throws SchemaException {
        SchemaType base = getBaseType();
        // Ancestor entries go in first so this type's own entries overwrite them under the same
        // name.
        if (base instanceof UserComplexType) {
            ((UserComplexType)base).gatherContextDeterminedTypesForElements(map);
        }
        Particle p = getParticle();
        if (p != null) {
            IntHashSet children = new IntHashSet();
            p.gatherAllPermittedElements(children, true);
            IntIterator kids = children.iterator();
            while (kids.hasNext()) {
                int fp = kids.next();
                SchemaType type = getElementParticleType(fp, false);
                map.put(getNamePool().getStructuredQName(fp), type);
            }
        }
    }

    public /*@Nullable*/ SchemaType getContextDeterminedTypeForElement(StructuredQName fp) {
        if (contextDeterminedTypesForElements == null) {
            return null;
        } else {
            return contextDeterminedTypesForElements.get(fp);
        }
    }

    /**
     * For each attribute name used in this type, determine the simple type of the corresponding
     * attribute definition
     */

    public void makeContextDeterminedTypeMapForAttributes() throws SchemaException {
        if (contextDeterminedTypesForAttributes != null) {
            return;
        }
        contextDeterminedTypesForAttributes = new HashMap<>();
        gatherContextDeterminedTypesForAttributes(contextDeterminedTypesForAttributes);
    }

    private void gatherContextDeterminedTypesForAttributes(/*@NotNull*/ Map<StructuredQName, SimpleType> map) throws SchemaException {
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType) {
            ((UserComplexType)base).gatherContextDeterminedTypesForAttributes(map);
        }
        for(AttributeUse use : getAttributeGroup().getAttributeUses()) {
            if (!use.isProhibited()) {
                StructuredQName fp = use.getTargetComponentName();
                SimpleType type = getAttributeUseType(fp);
                map.put(fp, type);
            }
        }

    }

    /*@Nullable*/
    public SimpleType getContextDeterminedTypeForAttribute(StructuredQName fp) {
        if (contextDeterminedTypesForAttributes == null) {
            return null;
        } else {
            return contextDeterminedTypesForAttributes.get(fp);
        }
    }

    /**
     * Get all elements that can be children of a given element according to this type
     *
     * @param children Collector to the children we've found
     * @param ignoreWildcards true if wildcards are to be ignored when looking for children
     */

    @Override
    public void  gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) throws SchemaException {

        Particle p = getParticle();
        if (p == null) {
            return;
        }
        p.gatherAllPermittedElements(children, ignoreWildcards);
        if (extendedTypes != null) {
            for (Object extendedType : extendedTypes) {
                UserComplexType uct = (UserComplexType) extendedType;
                uct.gatherAllPermittedChildren(children, ignoreWildcards);
            }
        }
    }

    /**
     * Get all element names that can be descendants of a given element according to this type
     *
     * @param descendants Collector to the descendants we've found
     */

    @Override
    public void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException {

        Particle p = getParticle();
        if (p == null) {
            return;
        }

        IntHashSet permittedChildren = new IntHashSet(16);

        // First, the children

        gatherAllPermittedChildren(permittedChildren, false);
        final StructuredQName xsInvalidName = StandardNames.SQ_XS_INVALID_NAME;
        // The value -1 stands for a wildcard among the children. Any element may then appear
        // below, so the set is marked with -1 and nothing more is gathered.
        if (permittedChildren.contains(-1)) {
            // add an entry for the wildcard
            descendants.add(-1);
            return;
        }

        // Now the children of the children

        IntIterator kids = permittedChildren.iterator();
        while (kids.hasNext()) {
            int c = kids.next();
            // add() returns false for a name already seen, which stops the recursion on recursive
            // content models. A child of a complex type that is not a user-defined complex type
            // has unknown content, so -1 is added.
            if (descendants.add(c)) {
                // it's not a wildcard and it wasn't there already
                SchemaType childType = getElementParticleType(c, true);
                if (childType == null) {
                    throw new AssertionError("Child particle " + c + " not found");
                }
                if (childType instanceof ComplexType) {
                    if (childType instanceof UserComplexType) {
                        ((UserComplexType) childType).gatherAllPermittedDescendants(descendants);
                    } else {
                        descendants.add(-1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Get the schema type of a descendant element identified by name. This method looks for
     * elements declared anywhere within the content model that have the name given. It does
     * not use any path information found in the schema document (if any).
     *
     * @param elementName the fingerprint of the name of the target element
     * @return the schema type of the target element, or null ("untyped") if it is allowed
     *         but not declared
     * @see net.sf.saxon.type.SchemaType#getDescendantElementType
     */

    /*@Nullable*/
    @Override
    public SchemaType getDescendantElementType(int elementName) throws SchemaException {
        Set<SchemaType> parentsConsidered = new HashSet<>();
        Set<SchemaType> foundTypes = new HashSet<>();
        // No type found gives null, exactly one gives that type, and more than one gives
        // xs:anyType.
        getDescendantElementTypes(elementName, parentsConsidered, foundTypes);
        if (foundTypes.isEmpty()) {
            return null;
        } else if (foundTypes.size() == 1) {
            Iterator<SchemaType> iter = foundTypes.iterator();
            if (iter.hasNext()) {
                return iter.next();
            }
        }
        return AnyType.getInstance();
    }

    /**
     * Get all the types found allowed within a descendant element identified by name.
     *
     * @param elementName     the fingerprint of the name of the target element
     * @param parentsConsidered  a set of types that have already been considered, acts to
     * prevent infinite recursion on circular definitions
     * @param foundTypes collector of the schema types found
     */
    private void getDescendantElementTypes(int elementName, Set<SchemaType> parentsConsidered, Set<SchemaType> foundTypes)
            throws SchemaException {
        Particle p = getParticle();
        if (p == null) {
            return;
        }

        // First, the children

        SchemaType targetType = getElementParticleType(elementName, true);
        if (targetType != null) {
            foundTypes.add(targetType);
            // Once xs:anyType is found the result can be no more specific, so the search stops.
            if (targetType == AnyType.getInstance()) {
                return;
            }
        }

        IntHashSet permittedChildren = new IntHashSet(16);

        // the children

        gatherAllPermittedChildren(permittedChildren, false);
        if (permittedChildren.contains(-1)) {
            foundTypes.add(AnyType.getInstance());
            return;
        }

        // the children's children

        IntIterator kids = permittedChildren.iterator();
        while (kids.hasNext()) {
            int c = kids.next();
            SchemaType childType = getElementParticleType(c, true);
            if (childType == null) {
                throw new AssertionError("Child particle " + c + " not found");
            }
            // parentsConsidered stops recursion through a child type already visited, including a
            // type that contains itself.
            if (!parentsConsidered.contains(childType)) {
                parentsConsidered.add(childType);
                if (childType instanceof ComplexType) {
                    if (childType instanceof UserComplexType) {
                        ((UserComplexType) childType).getDescendantElementTypes(elementName, parentsConsidered, foundTypes);
                    } else {
                        foundTypes.add(childType);
                    }
                }
            }
        }
    }

    /**
     * Test if a descendant element identified by name can be present
     *
     * @param elementFingerprint the fingerprint of the name of the target element
     * @return the cardinality. {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ZERO_OR_ONE} indicates that it can
     * be present at most once. {@link net.sf.saxon.expr.StaticProperty#ALLOWS_MANY} indicates that there can
     * be multiple occurrences. {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ZERO} indicates that
     * this element cannot appear as a descendant in this type at all.
     * @see net.sf.saxon.type.SchemaType#getDescendantElementType
     */

    @Override
    public int getDescendantElementCardinality(int elementFingerprint) throws SchemaException {
        int cardinality = StaticProperty.EXACTLY_ZERO;

        IntHashSet children = new IntHashSet();
        gatherAllPermittedChildren(children, false);

        // A wildcard child means the element may occur any number of times.
        if (children.contains(-1)) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }

        IntIterator kids = children.iterator();
        while (kids.hasNext()) {
            int child = kids.next();
            int childCard = getElementParticleCardinality(child, true);
            if (child == elementFingerprint) {
                // Cardinalities of direct occurrences are added together. Occurrences below a
                // child are the child's cardinality multiplied by the cardinality inside the
                // child's type. For example, two optional children each containing the target once
                // allow many.
                cardinality = Cardinality.sum(cardinality, childCard);
                if (Cardinality.allowsMany(cardinality)) {
                    return cardinality;
                }
            }
            SchemaType childType = getElementParticleType(child, true);
            if (childType != null && childType.isComplexType()) {
                IntHashSet childDescendants = new IntHashSet();
                ((ComplexType)childType).gatherAllPermittedDescendants(childDescendants);
                if (childDescendants.contains(-1)) {
                    return StaticProperty.ALLOWS_ZERO_OR_MORE;
                }
                if (childDescendants.contains(elementFingerprint)) {
                    cardinality = Cardinality.sum(cardinality,
                        Cardinality.multiply(childCard, ((ComplexType)childType).
                                getDescendantElementCardinality(elementFingerprint)));
                    if (cardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                        return cardinality;
                    }
                }
            }
        }
        return cardinality;
    }

    /**
     * Determine whether the content model described by this complex type can be validly
     * restricted to produce a content model as described by some other complex type.
     *
     * @param base the other type, which we are testing to see if the other type is a valid
     *             restriction of this one.
     * @return null if successful; otherwise a message to be displayed to the user
     * @throws SchemaException if a cycle is discovered in the schema (a schema can never be valid
     *                         if its content model contains circularities)
     */

    public String isSubsumedBy(/*@NotNull*/ ComplexType base, SchemaCompiler compiler) throws SchemaException {
        // Open content is compared first. Only when it is compatible does the content model
        // comparison in subsumes() decide.
        if (base instanceof AnyType) {
            return null;
        }

        if (base instanceof Untyped) {
            return "Untyped does not subsume any other type";
        }

        UserComplexType cbase = (UserComplexType)base;

        // compare the open content of the two types
    	Wildcard bw = cbase.getOpenContentWildcard();
    	Wildcard rw = getOpenContentWildcard();
    	if( bw == null ) {
            if (rw != null) {
                // allowed if the base particle is an unbounded optional wildcard that covers the open content
                // of this type, and this type has no other element content
                Particle bp = cbase.getParticle();
                // A restriction may add open content where the base has none only when the base's
                // whole content is an optional, unbounded wildcard covering the new open content,
                // and this type has no other element content.
                if (bp instanceof ElementWildcard && bp.getMinOccurs() == 0 && bp.getMaxOccurs() == Particle.UNBOUNDED &&
                    (this.isEmptyContent() || ((ModelGroup)this.getParticle().getTarget()).getContentModelSize() == 0) &&
                    rw.isSubset(((ElementWildcard)bp).getWildcard(), getNamePool())) {
                    return null;
                }

                return "Restricted type has open content; base type does not";
            }
            // Base has no open content, and neither has this:
        	// Drop through to processing of rest of the particles
        }
    else if( rw != null )
    {
        // Both restricted and base type have open content
    	
        if( !rw.isSubset( bw, compiler.getNamePool() ) )
        {
            return "Restricted type has an open content wildcard that matches names which are not matched by the open content of the base type";
        }
        else if( bw.compareStrength( rw ) > 0 )
        {
            return "The processContents on the open content wildcard of the restricted type is weaker than that on the open content wildcard of the base type";
        }
        else if( !isLocallyEmpty() )
        {
            
            final boolean bInterleaved = cbase.getOpenContentMode() == 2;
            final boolean rInterleaved = getOpenContentMode() == 2;
            if( rInterleaved && !bInterleaved )
            {
                return "Restricted type allows interleaved open content, but base type only allows suffixed open content";
            }
        }
    }
        return cbase.subsumes(this, compiler);

    }


    /**
     * Determine whether the content model described by this complex type A can be validly
     * restricted to produce a content model as described by a complex type B
     *
     * @param sub      B. the other type, which we are testing to see whether the other type is a valid
     *                 restriction of this one.
     * @param compiler the schema being compiled
     * @return null if successful; otherwise a message to be displayed to the user
     * @throws SchemaException if a cycle is discovered in the schema
     */

    private String subsumes(/*@NotNull*/ UserComplexType sub, SchemaCompiler compiler) throws SchemaException {
        computeIsAllContent();

        // assertions of the base type must also appear in the restricted type

        if (!sub.getAssertions().containsAll(getAssertions())) {
            return "The assertions defined on complex type " + getDescription() + " are not a subset of the assertions defined on the type " + sub.getDescription();
        }

        sub.computeIsAllContent();

        if (isAllContent()) {
            return AllModelGroup.allSubsumes(this, sub, compiler);
        } else if (sub.isAllContent()) {
            return subsumesAll(sub, compiler);
        } else if (sub.isEmptyContent()) {
            if (isEmptiable()) {
                return null;
            } else {
                return "Derived type has empty content model, but base type does not allow empty content";
            }
        }
        // The general case compares automata, which are built later. The check is queued and null
        // here means only that it has not failed yet.
        compiler.scheduleAutomatonCheck(this, sub); // defer check until all types have been constructed
        return null;
    }

    /**
     * Determine whether the element declarations in two element particles are compatible
     * @param base the element declaration being tested
     * @param sub the element declaration to be compared
     * @param compiler internal used for issuing warnings
     * @return null if they are compatible, or an error message describing the problem in some detail
     * otherwise
     */
    
    protected static String elementParticleMatches(ElementDecl base, ElementDecl sub, SchemaCompiler compiler) throws MissingComponentException {
        String reason;

        SchemaType baseType = base.getType();
        SchemaType subType = sub.getType();

        // Checks run in order: nillability, fixed value, type derivation, then identity
        // constraints and block.
        if (sub.isNillable() && !base.isNillable()) {
            return "Element " + eName(sub) + " in derived type is nillable but element " + eName(base) + " in base type is not";
        }

        if (base.getFixedValue() != null) {
            if (sub.getFixedValue() == null) {
                return "Element " + eName(base) + " in base type has a fixed value, but element " + eName(sub) + " in derived type does not";
            } else {
                if (!sub.getFixedValue().getSchemaComparable().equals(base.getFixedValue().getSchemaComparable())) {
                    return "Element " + eName(sub) + " in derived type has a different fixed value from element " + eName(base) + " in base type";
                }
            }
        }

        boolean elementTypeOK = true;
        reason = null;

        if (!subType.isSimpleType()) {
            elementTypeOK = false;
            // A complex element type qualifies if it equals the base element's type, or reaches it
            // through restriction steps alone. For example, C restricts B restricts A matches A,
            // but a step by extension anywhere in the chain stops the walk.
            do {
                if (baseType.isSameType(subType)) {     // neither of them is a SimpleType (see above)
                    elementTypeOK = true;
                    break;
                }
                if (subType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                    break;
                }
                subType = subType.getBaseType();
            } while (subType != null);
        } else {
            reason = UserSimpleType.isTypeDerivationOK((SimpleType) subType, baseType, 0);

            elementTypeOK = reason == null;
        }
        if (!elementTypeOK) {
            return "The type of element " + eName(sub)
                    + " in the restricted content model is not validly derived from the type of the corresponding element "
                    + eName(sub) + " in the base content model"
                    + (reason == null ? "" : ". " + reason);
        } else if (base.getFixedValue() != null && !base.getFixedValue().getSchemaComparable().equals(sub.getFixedValue().getSchemaComparable())) {
            return "The fixed value of element " + eName(sub) + " in the base content model is not reflected in the corresponding element "
                    + eName(sub) + " of the restricted content model";
        } else {
            HashSet<IdentityConstraint> baseUniqueSet = new HashSet<IdentityConstraint>(4);
            HashSet<IdentityConstraint> baseKeySet = new HashSet<IdentityConstraint>(4);
            HashSet<IdentityConstraint> baseKeyRefSet = new HashSet<IdentityConstraint>(4);

            for (IdentityConstraintReference icr : base.getIdentityConstraints()) {
                IdentityConstraint ic = icr.getTarget();
                if (ic instanceof Unique) {
                    baseUniqueSet.add(ic);
                } else {
                    if (ic instanceof Key) {
                        baseKeySet.add(ic);
                    } else {
                        if (ic instanceof KeyRef) {
                            baseKeyRefSet.add(ic);
                        }
                    }
                }
            }

            HashSet<IdentityConstraint> subUniqueSet = new HashSet<IdentityConstraint>(4);
            HashSet<IdentityConstraint> subKeySet = new HashSet<IdentityConstraint>(4);
            HashSet<IdentityConstraint> subKeyRefSet = new HashSet<IdentityConstraint>(4);

            for (IdentityConstraintReference icr : sub.getIdentityConstraints()) {
                IdentityConstraint ic = icr.getTarget();
                if (ic instanceof Unique) {
                    subUniqueSet.add(ic);
                } else {
                    if (ic instanceof Key) {
                        subKeySet.add(ic);
                    } else {
                        if (ic instanceof KeyRef) {
                            subKeyRefSet.add(ic);
                        }
                    }
                }
            }
            // Identity constraints are compared only by how many of each kind there are. The
            // derived element may not have fewer unique, key or keyref constraints than the base.
            // Anything more than counting is left as a warning below.
            if (baseUniqueSet.size() > subUniqueSet.size()) {
                return "Element " + eName(base) + "in the base type has an xs:unique constraint that is not present in the restricted type";
            } else if (baseKeySet.size() > subKeySet.size()) {
                return "Element " + eName(sub) + " in the base type has an xs:key constraint that is not present in the restricted type";
            } else if (baseKeyRefSet.size() > subKeyRefSet.size()) {
                return "Element " + eName(sub) + " in the base type has an xs:keyref constraint that is not present in the restricted type";
            }
            if (baseUniqueSet.size() + baseKeySet.size() + baseKeyRefSet.size() > 0) {
                compiler.warning("Saxon is not able to verify that the identity constraints in element " + eName(sub) + " are compatible with those in the the base type", sub);
            }
            // Every substitution the base element blocks must also be blocked in the derived
            // element. For example, base block 3 and derived block 1 give 3 & ~1 = 2, which is
            // nonzero, so the check fails.
            if ((base.getBlock() & ~sub.getBlock()) != 0) {
                return "The disallowed substitutions of element " + eName(sub) + "in the restricted content model (@block) must be a superset of those in the base content model";
            }
            return null;
        }
    }

    private static String eName(/*@NotNull*/ ElementDecl e) {
        return Err.wrap(e.getDisplayName(), Err.ELEMENT);
    }

    /**
     * Checks the given derived content model (real subset at this point)
     * against this content models rules.
     *
     * @param sub      The derived complex type.
     * @param compiler the schema compiler
     * @return null if successful; otherwise a message to be displayed to the user
     * @throws SchemaException if a cycle is discovered in the schema
     */

    public String subsumesAll(/*@NotNull*/ UserComplexType sub, SchemaCompiler compiler) throws SchemaException {
        // A derived all group with a single element particle is checked as if that particle were
        // the whole content model. The particle is swapped in temporarily and restored before
        // returning.
        AllModelGroup subAll = (AllModelGroup)sub.getAllCompositor().getGroup();
        if( subAll.getNumberOfElementParticles() == 1 )
        {
            ModelGroup seq = new SequenceModelGroup();
            seq.addParticle(subAll.getSimplifiedContentModel().get( 0 ) );
            Particle temp = sub.getParticle();
            sub.setParticle(subAll.getSimplifiedContentModel().get( 0 ) );
            String message = this.subsumes(sub, compiler);
            sub.setParticle( temp );
            return message;
        }
        else {

            Particle base = makeExtendedParticle(compiler);
            EnterpriseConfiguration config = getConfiguration();
            if (base instanceof ElementWildcard) {
                int min = 0;
                int max = 0;
                // Against a wildcard base, the all group's occurrence bounds are summed. For
                // example, members a(1..1) and b(0..1) give min 1 and max 2. A base wildcard with
                // minOccurs 2 rejects this, and one with maxOccurs 1 rejects it as well.
                for (Particle p : subAll.getParticles()) {
                    min += p.getMinOccurs();
                    max += p.getMaxOccurs();
                    if (!((ElementWildcard)base).getWildcard().matches(p.getTargetComponentName(), true, config, this)) {
                        String uri = p.getTargetComponentName().getURI();
                        return "The base type does not allow elements in " + ("".equals(uri) ? "no namespace" : "namespace " + uri);
                    }
                }
                if (min < base.getMinOccurs()) {
                    return "The derived type allows fewer elements to appear than the base type requires in its @minOccurs";
                }
                if (base.getMaxOccurs() >= 0 && max > base.getMaxOccurs()) {
                    return "The derived type allows more elements to appear than the base type permits in its @maxOccurs";
                }
                return null;
            } else {
                return "A type using xs:all cannot be validly derived from this base type";
            }
        }
    }

    /**
     * Check that an expression generating the content of this complex type is consistent with the
     * type.
     *
     * @param expression The expression that constructs the content of a
     *                   complex type
     * @param kind       The kind of node to be constructed (document, element, etc)
     * @throws net.sf.saxon.trans.XPathException
     *          if it can be detected that the content is
     *          invalid. However, no exception will be thrown where static type checking is deferred
     *          to run-time checking.
     */

    @Override
    public void analyzeContentExpression(/*@NotNull*/ Expression expression, int kind) throws XPathException {

        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        // First, check attributes

        final AttributeGroupDecl attributes = getAttributeGroup();
        for (AttributeUse use : attributes.getAttributeUses()) {
            if (use.isRequired()) {

                // A required attribute cannot be produced if the expression's item type excludes
                // attributes. Inside a Block, any child that may yield attributes counts as a
                // possible producer, so the check reports only clear omissions.
                if (th.relationship(expression.getItemType(), NodeKindTest.ATTRIBUTE) == Affinity.DISJOINT) {
                    XPathException err = new XPathException("Type " + getDescription() + " defines a mandatory attribute " +
                            use.getTargetComponentName().getDisplayName() + ", but there is no instruction to create such an attribute");
                    err.setLocation(expression.getLocation());
                    err.setIsStaticError(true);
                    throw err;
                } else {
                    if (expression instanceof Block) {
                        Operand[] children = ((Block)expression).getOperanda();
                        boolean foundPossible = false;
                        if (children != null) {
                            for (Operand o : children) {
                                Expression child = o.getChildExpression();
                                if (child instanceof FixedAttribute) {
                                    if (((FixedAttribute) child).getAttributeFingerprint() == use.getAttributeDeclaration().getFingerprint()) {
                                        foundPossible = true;
                                        break;
                                    }
                                } else if (th.relationship(child.getItemType(), NodeKindTest.ATTRIBUTE) != Affinity.DISJOINT) {
                                    foundPossible = true;
                                    break;
                                }
                            }
                        }
                        if (!foundPossible) {
                            XPathException err = new XPathException("Type " + getDescription() + " defines a mandatory attribute " +
                                    use.getTargetComponentName().getDisplayName() + ", but there is no instruction to create such an attribute");
                            err.setLocation(expression.getLocation());
                            err.setIsStaticError(true);
                            throw err;
                        }
                    }
                }
            }
        }

        // Now check the children of the expression

        if (expression instanceof Block) {
            Operand[] children = ((Block)expression).getOperanda();
            if (children == null) {
                return;
            }

            for (Operand o : children) {
                Expression child = o.getChildExpression();
                // Each child checks its own items against the permitted contents. The automaton
                // check below then verifies the order of fixed elements.
                child.checkPermittedContents(this, false);
            }

            // The element order is not checked for xs:all content, because its members may appear
            // in any order.
            if (getFiniteStateMachine() != null && !isAllContent()) {

                // check each of the children against the computed finite state machine

                State state = getInitialState();

                for (Operand o : children) {
                    Expression child0 = o.getChildExpression();
                    if (child0 instanceof FixedElement) {
                        FixedElement child = (FixedElement)child0;
                        NodeName elementName = child.getElementName();
                        int fingerprint = child.getElementName().getFingerprint();
                        Edge edge = state.getTransition(fingerprint, this);
                        if (edge == null) {
                            // This doesn't necessarily mean an error: the element may match the open content wildcard
                            FiniteStateMachine machine = getFiniteStateMachine();
                            Wildcard openContentWildcard = machine.getOpenContentWildcard();
                            if (openContentWildcard != null && openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
                                // With interleaved open content, a matching element leaves the
                                // state unchanged. With suffix open content it is accepted only in
                                // a final state and moves to SuffixState, after which no further
                                // content-model elements may follow.
                                if (machine.isOpenContentInterleaved()) {
                                    // The state remains unchanged in this case
                                    continue;
                                } else if (state.isFinalState()) {
                                    state = SuffixState.getInstance();
                                    continue;
                                }
                            }
                            if (state.isFinalState()) {
                                // content allowed by extension types is not checked here
                                if (!getExtensionTypes().isEmpty()) {
                                    break;
                                }
                            }
                            CharSequence sb = state.listAllowedElements();
                            String message;
                            if (state instanceof SuffixState) {
                                message = "The content model does not allow element " +
                                    Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                    " to appear after an element that matches the suffix open content wildcard. ";
                            } else {
                                message = "The content model does not allow element " +
                                    Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                    " to appear here" +
                                    (openContentWildcard == null ? "" : " (it does not match the open content wildcard)") +
                                    ". " + sb;
                            }
                            XPathException ve = new XPathException(message);
                            ve.setErrorCode("XPTY0004");
                            ve.setLocation(child.getLocation());
                            throw ve;
                        } else {
                            try {
                                state = edge.makeTransition(state);
                            } catch (ValidationException e) {
                                XPathException ve = new XPathException(e.getMessage());
                                ve.setErrorCode("XPTY0004");
                                ve.setLocation(expression.getLocation());
                                throw ve;
                            }
                        }
                    } else {
                        // if the child might create elements, the sequence of elements cannot be checked statically
                        ItemType t = child0.getItemType();
                        // A child that is not a fixed element but may produce elements makes the
                        // sequence statically unknown, so checking stops without error.
                        if (th.relationship(t, NodeKindTest.ELEMENT) != Affinity.DISJOINT) {
                            return;
                        }
                    }
                }
                // Ending in a non-final state means required elements are missing. An empty Block
                // is reported separately from a partial one.
                if (!state.isFinalState()) {
                    int len = children.length;
                    if (len == 0) {
                        XPathException ve = new XPathException("The generated content is empty: the schema requires at least one child element");
                        ve.setErrorCode("XPTY0004");
                        ve.setLocation(expression.getLocation());
                        throw ve;
                    } else {
                        XPathException ve = new XPathException("The generated content is incomplete: the schema requires further child elements");
                        ve.setErrorCode("XPTY0004");
                        ve.setLocation(children[len - 1].getChildExpression().getLocation());
                        throw ve;
                    }
                }
            }
        } else {
            expression.checkPermittedContents(this, true);
        }

    }

    /**
     * Atomize an instance of this complex type
     *
     * @param node the node being atomized
     * @return the atomized sequence
     * @throws net.sf.saxon.trans.XPathException
     *          if atomization is not allowed for this kind of node
     */
    /*@NotNull*/
    @Override
    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        if (isSimpleContent()) {
            // A nilled element has an empty typed value for simple and mixed content. Mixed
            // content is atomized to its string value as xs:untypedAtomic.
            if (node.isNilled()) {
                return EmptyAtomicSequence.getInstance();
            }
            try {
                return getSimpleContentType().atomize(node);
            } catch (MissingComponentException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }

        } else if (isMixedContent()) {
            if (node.isNilled()) {
                return EmptyAtomicSequence.getInstance();
            }
            return new UntypedAtomicValue(node.getStringValueCS());

        } else if (isEmptyContent()) {
            return EmptyAtomicSequence.getInstance();
        } else { //assume complexType with element-only content
            XPathException err = new XPathException("Cannot get the typed value of an element (" +
                    node.getDisplayName() + ") with element-only content");
            err.setErrorCode("FOTY0012");
            err.setIsTypeError(true);
            throw err;
        }
    }

    /**
     * Check that a type is validly derived from a given base type
     *
     * @param derived the type that is derived from the base type
     * @param base    the base type
     * @param block   the derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */


    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {

        // A type is always validly derived from itself. Otherwise its own derivation method must
        // not appear in block, and the check then moves one level up the base-type chain.
        boolean sameType = derived.isSameType(base);
        if (!sameType && (derived.getDerivationMethod() & block) != 0) {
            throw new SchemaException("Derivation of the requested type " + derived.getDescription() +
                " is blocked either by the base type " + derived.getDescription() +
                " or by the element declaration");
        }
        if (sameType) {
            return;
        }
        SchemaType baseTypeOfD = derived.getBaseType();
        if (baseTypeOfD == null) {
            baseTypeOfD = AnyType.getInstance();
        }
        if (base.isSameType(baseTypeOfD)) {
            return;
        }
        // Reaching xs:anyType without finding base means base is not an ancestor of derived.
        if (baseTypeOfD == AnyType.getInstance()) {
            throw new SchemaException("The requested type " + derived.getDescription() +
                " is not derived from the declared type " + base.getDescription());
        }

        if (baseTypeOfD.isComplexType()) {
            try {
                checkTypeDerivation((ComplexType)baseTypeOfD, base, block);
            } catch (SchemaException err) {
                throw new SchemaException("The requested type " + derived.getDescription() +
                    " is not validly derived from the declared type " + base.getDescription());
            }
        } else {
            // When the chain passes through a simple type, the rest of the check is done by the
            // simple type derivation rules.
            String err = UserSimpleType.isTypeDerivationOK((SimpleType)baseTypeOfD, base, block);
            if (err != null) {
                throw new SchemaException("The requested type " + derived.getDescription() +
                    " is not validly derived from the declared type " + base.getDescription() + ". " + err);
            }
        }
    }


    /**
     * Perform final preparation of the object, after it has been validated, for example
     * to ensure that it binds to local slots in any referenced documents
     * @param compiler the schema compiler
     */
    
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // This path prepares a type without the validate() process, so extendedParticle is taken
        // directly from particle with no merging or simplification. Attributes are combined
        // without validation because no compiler is passed.
        if (getValidationStatus() != ValidationStatus.VALIDATED) {
            SchemaType base = getBaseType();
            if (base instanceof UserComplexType) {
                ((UserComplexType) base).elaborate(compiler);
            }
            xsdVersion = compiler.getLanguageVersion();
            extendedParticle = particle;
            if (particle != null) {
                particle.elaborate(compiler);
            }
            makeCombinedAttributeGroup(null);
            computeIsAllContent();
            // The counter map is built on the combined group, so inherited attributes are
            // included.
            extendedAttributes.buildCounterMap();
            for (AttributeUse att : extendedAttributes.getAttributeUses()) {
                att.elaborate(compiler);
            }

            makeContextDeterminedTypeMapForAttributes();
            makeContextDeterminedTypeMapForElements();
            setValidationStatus(ValidationStatus.VALIDATED);
        }
    }

    /**
     * Write a representation of this schema component to a SchemaModelSerializer.
     *
     * @param serializer the SchemaModelSerializer which handles the details of the output representation
     * @throws XPathException if any failure occurs
     */
    
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);

        serializer.startElement("complexType");
        serializer.emitAttribute("id", id);
        // Name and target namespace are written only for named types. An empty namespace is
        // omitted.
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));

        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & DERIVATION_EXTENSION) != 0) {
                // Extension is written before restriction. For example, final with both bits gives
                // "extension restriction".
                ex = (ex.isEmpty() ? "" : " ") + "extension";
            }
            if ((finalProhibitions & DERIVATION_RESTRICTION) != 0) {
                ex = ex + (ex.isEmpty() ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }

        if (block != 0) {
            String dis = "";
            if ((block & DERIVATION_EXTENSION) != 0) {
                dis = "extension";
            }
            if ((block & DERIVATION_RESTRICTION) != 0) {
                dis = dis + (dis.isEmpty() ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("block", dis);
        }

        serializer.emitAttribute("derivationMethod", getDerivationMethod() == DERIVATION_EXTENSION ? "extension" : "restriction");
        serializer.emitAttribute("abstract", isAbstract() ? "true" : "false");
        String varietyName;
        switch (variety) {
            case VARIETY_EMPTY:
                varietyName = "empty";
                break;
            case VARIETY_SIMPLE:
                varietyName = "simple";
                break;
            case VARIETY_MIXED:
                varietyName = "mixed";
                break;
            default:
                varietyName = "element-only";
        }
        serializer.emitAttribute("variety", varietyName);
        if (isSimpleContent()) {
            SimpleType st = getSimpleContentType();
            serializer.emitAttribute("simpleType", serializer.getTypeLink(st));
        }

        // open content is only exported for the modes interleave (2) and suffix (3)

        if (openContentWildcard != null && openContentMode != 0 && openContentMode != 1) {
            String modeName;
            switch(openContentMode) {
                case 2:
                    modeName = "interleave";
                    break;
                case 3:
                    modeName = "suffix";
                    break;
                default:
                    throw new IllegalStateException("openContent mode must be suffix or interleave");
            }
            String openContentId = serializer.getId(openContentWildcard, false);
            serializer.startElement("openContent");
            serializer.emitAttribute("mode", modeName);
            serializer.emitAttribute("wildcard", openContentId);
            serializer.endElement();
        }

        getCombinedAttributeGroup().serializeContents(serializer);

        // export the content model particle

        if (isComplexContent()) {
            Particle particle = getParticle();
            if (particle != null) {
                particle.serializeParticle(serializer);
            }
            // The compiled automaton is exported with the particle when it exists, so the content
            // model can be restored without recompiling.
            if (machine.getInitialState() != null) {
                machine.serialize(serializer);
            }
        }

        if (hasAssertions()) {
            for (Assertion assertion : getAssertions()) {
                assertion.serialize(serializer);
            }
        }

        serializer.endElement();


    }

    /**
     * Get a Saxon Function object that allows this component to be accessed from the XPath API
     *
     * @return a Saxon Function that can be used to get the properties of this schema component
     * in a uniform way
     */
    @Override
    public Function getComponentAsFunction() {
        return getComponentAsFunction(this);
    }

    public static Function getComponentAsFunction(/*@NotNull*/ ComplexType type) {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();

                // Each key names a property of the complex type definition component. An unknown
                // key gives an empty sequence.
                switch (key) {
                    case "class":
                        return new StringValue("Complex Type Definition");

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

                    case "base type definition":
                        return type.getBaseType().getComponentAsFunction();

                    case "final": {
                        List<StringValue> list = new ArrayList<>();
                        // The list order here is restriction then extension, the reverse of
                        // serialize().
                        int f = type.getFinalProhibitions();
                        if ((f & DERIVATION_RESTRICTION) != 0) {
                            list.add(new StringValue("restriction"));
                        }
                        if ((f & DERIVATION_EXTENSION) != 0) {
                            list.add(new StringValue("extension"));
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    }

                    case "context":
                        if (type instanceof UserComplexType && !type.isAnonymousType()) {
                            return EmptySequence.getInstance();
                        } else {
                            return EmptySequence.getInstance();
                        }

                    case "derivation method":
                        return new StringValue(type.getDerivationMethod() == DERIVATION_RESTRICTION ?
                                "restriction" : "extension");

                    case "abstract":
                        return BooleanValue.get(type.isAbstract());

                    case "attribute uses": {
                        if (type instanceof UserComplexType) {
                            List<Function> list = new ArrayList<>();
                            for (AttributeUse use : ((UserComplexType) type).getAttributeGroup().getLocalAttributes()) {
                                list.add(use.getComponentAsFunction());
                            }
                            return SequenceExtent.makeSequenceExtent(list);
                        } else {
                            return EmptySequence.getInstance();
                        }
                    }

                    case "attribute wildcard": {
                        if (type instanceof UserComplexType) {
                            AttributeWildcard wild = ((UserComplexType) type).getAttributeGroup().getLocalAttributeWildcard();
                            if (wild == null) {
                                return EmptySequence.getInstance();
                            }
                            return wild.getComponentAsFunction();
                        } else {
                            return EmptySequence.getInstance();
                        }
                    }

                    case "content type": {
                        Callable contentType = new Callable() {
                            @Override
                            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                String key = arguments[0].head().getStringValue();
                                switch (key) {
                                    case "class":
                                        return new StringValue("Content Type");

                                    case "variety": {
                                        String variety;
                                        switch (type.getVariety()) {
                                            case VARIETY_EMPTY:
                                                variety = "empty";
                                                break;
                                            case VARIETY_ELEMENT_ONLY:
                                                variety = "element-only";
                                                break;
                                            case VARIETY_MIXED:
                                                variety = "mixed";
                                                break;
                                            default:
                                                variety = "simple";
                                                break;
                                        }
                                        return new StringValue(variety);
                                    }

                                    case "particle":
                                        // Only mixed and element-only types expose a particle.
                                        // This relies on the extended particle already being built
                                        // for them.
                                        if (type.getVariety() == VARIETY_MIXED || type.getVariety() == VARIETY_ELEMENT_ONLY) {
                                            return ((UserComplexType) type).getParticle().getComponentAsFunction();
                                        } else {
                                            return EmptySequence.getInstance();
                                        }

                                    case "open content":
                                        if (type instanceof UserComplexType) {
                                            final UserComplexType ctype = (UserComplexType) type;
                                            String mode = ctype.getOpenContentModeString();
                                            // Open content is exposed only for the interleave and
                                            // suffix modes, as in serialize().
                                            if ("interleave".equals(mode) || "suffix".equals(mode)) {
                                                Callable open = new Callable() {
                                                    @Override
                                                    public Sequence call(XPathContext context, Sequence[] arguments)
                                                            throws XPathException {
                                                        String key = arguments[0].head().getStringValue();
                                                        switch (key) {
                                                            case "class":
                                                                return new StringValue("Open Content");

                                                            case "mode":
                                                                return new StringValue(mode);

                                                            case "wildcard":
                                                                return ctype.getOpenContentWildcard().getComponentAsFunction();

                                                            default:
                                                                return EmptySequence.getInstance();
                                                        }
                                                    }
                                                };
                                                return new CallableFunction(1, open, SchemaComponent.COMPONENT_FUNCTION_TYPE);
                                            } else {
                                                return EmptySequence.getInstance();
                                            }
                                        } else {
                                            return EmptySequence.getInstance();
                                        }

                                    case "simple type definition":
                                        if (type.isSimpleContent()) {
                                            return type.getSimpleContentType().getComponentAsFunction();
                                        } else {
                                            return EmptySequence.getInstance();
                                        }
                                }

                                return EmptySequence.getInstance();
                            }
                        };
                        return new CallableFunction(1, contentType, SchemaComponent.COMPONENT_FUNCTION_TYPE);
                    }

                    case "prohibited substitutions": {
                        List<StringValue> list = new ArrayList<>();
                        int s = type.getBlock();
                        if ((s & DERIVATION_EXTENSION) != 0) {
                            list.add(new StringValue("extension"));
                        }
                        if ((s & DERIVATION_RESTRICTION) != 0) {
                            list.add(new StringValue("restriction"));
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    }

                    case "assertions":
                        if (type instanceof UserComplexType) {
                            List<Function> list = new ArrayList<>();
                            for (Assertion assertion : ((UserComplexType) type).getAssertions()) {
                                list.add(assertion.getComponentAsFunction());
                            }
                            return SequenceExtent.makeSequenceExtent(list);
                        } else {
                            return EmptySequence.getInstance();
                        }

                }

                return EmptySequence.getInstance();
            }
        };

        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

}
