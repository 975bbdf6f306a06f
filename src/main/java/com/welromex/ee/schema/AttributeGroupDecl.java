package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntArrayMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * A global attribute group declaration in a schema.
 */

public final class AttributeGroupDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    private List<AttributeUse> attributes;

    private List<AttributeGroupReference> references;

    private AttributeWildcard anyAttribute = null;

    private StructuredQName attributeGroupName;

    private IntHashMap<AttributeUse> declaredAttributes = null;

    private IntToIntMap counterMap;

    private AttributeGroupDecl redefinedAttributeGroup;

    public AttributeGroupDecl(EnterpriseConfiguration config){
        setConfiguration(config);
        attributes = new ArrayList<AttributeUse>(10);
        references = new ArrayList<AttributeGroupReference>(10);
    }

    public StructuredQName getAttributeGroupName() {
        return attributeGroupName;
    }

    public String getName() {
        return attributeGroupName.getLocalPart();
    }

    public String getTargetNamespace() {
        return attributeGroupName.getURI();
    }

    public void addAttributeUse(AttributeUse use) {
        if (use == null) return;
        attributes.add(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference attrGroup){
        if (attrGroup == null) return;
        references.add(attrGroup);
    }

    /**
     * Set the attribute group that is being redefined by this one, if any.
     * @param other the attribute group being redefined
     */

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl other) {
        redefinedAttributeGroup = other;
    }

    public List<AttributeUse> getLocalAttributes(){
        return attributes;
    }

    public List<AttributeGroupReference> getLocalAttributeGroupReferences(){
        return references;
    }

    /**
     * Check for cycles in the schema component hierarchy, and add the current attribute group
     * @param references a stack of component references used so far from this top level component.
     * @throws SchemaException if a cycle is found
     */
    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // Cycle checks are skipped when the language version is 11; for any other version a
        // repeated group in the chain is reported as circular.
        if (compiler.getLanguageVersion() == Configuration.XSD11) {
            return;
        }
        if (references.contains(this)) {
            throw new SchemaException("The definition of attribute group " +
                Err.wrap(getAttributeGroupName().getDisplayName()) + " is circular", this);
        }
        // The group stays on the stack only while its own references are walked, so only a true
        // ancestor triggers the circularity error, not a group reached twice by different paths.
        references.push(this);

        // Test the contents of the model group for cyclic reference

        for (AttributeGroupReference group : getLocalAttributeGroupReferences()) {
            group.lookForCycles(references, compiler);
        }

        references.pop();
    }

    /**
     * Get the local attribute wildcard for this attribute group (ignoring wildcards
     * within nested attribute groups)
     */

    public AttributeWildcard getLocalAttributeWildcard(){
        return anyAttribute;
    }

    /**
     * Retrieve the attribute group's wildcard, taking nested attribute groups into account.
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) {
        return getAttributeWildcard(compiler, new Stack<AttributeGroupDecl>());
    }

    /**
     * Get the attribute wildcard for this attribute group (used internally to avoid recursively
     * processing the same group)
     */

    protected AttributeWildcard getAttributeWildcard(SchemaCompiler compiler, Stack<AttributeGroupDecl> stack) {
        AttributeWildcard awc = getLocalAttributeWildcard();
        Wildcard wat = awc==null ? null : awc.getWildcard();

        // Check for recursive reference

        if(stack.contains(this)) {
            // A group already on the stack is being processed further up the call chain, so it
            // contributes nothing a second time; returning null lets cyclic references end without
            // recursion.
            return null;
        }
        stack.push(this);

        // Each referenced group's wildcard is intersected with the wildcard gathered so far, so
        // the effective wildcard admits only names allowed by every contributing wildcard. A group
        // with no wildcard adds no constraint here.
        for (AttributeGroupReference ref : getLocalAttributeGroupReferences()) {
            AttributeWildcard gawc = ref.getAttributeWildcard(compiler, stack);
            Wildcard gat = gawc==null ? null : gawc.getWildcard();
            if(gat != null) {
                if(wat == null) {
                    wat = gat;
                } else {
                    wat = Wildcard.makeIntersection(wat, gat, getConfiguration().getNamePool());
                }
            }
        }

        stack.pop();
        // A new AttributeWildcard is returned rather than the local one, so callers never get the
        // local wildcard object itself back.
        return wat==null ? null : new AttributeWildcard(wat);
    }

    /**
     * Get a list of all the attribute uses, following references to other attribute groups
     */

    public List<AttributeUse> getAttributeUses() throws MissingComponentException {
        List<AttributeUse> list = new ArrayList<AttributeUse>(20);
        gatherAttributeUses(list);
        return list;
    }

     /**
     * For internal use: gather all the AttributeUses for this attribute group and their nested attribute groups.
      * Do not record any cycles that are present - the semantics are that the duplicates are ignored.
     */

    private void gatherAttributeUses(List<AttributeUse> list) throws MissingComponentException {
        gatherAttributeUses(list, new Stack<AttributeGroupDecl>());
    }

    /**
     * Gather attribute uses recursively, avoiding any reference to an ancestor group
     */

    private void gatherAttributeUses(List<AttributeUse> list, Stack<AttributeGroupDecl> stack) throws MissingComponentException {
        // Local uses are added before those of referenced groups; buildCounterMap numbers
        // attributes in this order.
        list.addAll(attributes);
        for (AttributeGroupReference reference : references) {
            AttributeGroupDecl decl = ((AttributeGroupDecl)reference.getTarget());
            // The current group is pushed before the check and popped after each reference, so the
            // stack holds exactly the chain of groups from the starting group down to this one.
            stack.push(this);
            // A reference back to a group already in the chain is skipped, so a cycle contributes
            // each group's attributes only once along that path.
            if (stack.contains(decl)) {
                // recursive reference - ignore it
            } else {
                decl.gatherAttributeUses(list, stack);
            }
            stack.pop();
        }
    }

    public IntToIntMap getCounterMap(){
        return counterMap;
    }

    public String getDisplayName(){
        return attributeGroupName.getDisplayName();
    }

    /**
     * Set the wildcard for this group.  This wildcard only applies to attributes
     * declared immediately within this attribute group (that is, not in nested
     * attribute groups).
     * @param wildcard the wildcard for this group
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Fixup runs its checks only from UNVALIDATED; a later call on an INVALID group returns
        // false, and any other status falls through and marks the group VALIDATED.
        if (getFixupStatus() == SchemaComponent.ValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaComponent.ValidationStatus.VALIDATING);
            // Every attribute use and reference is checked even after a failure, so all unresolved
            // references are reported in one pass rather than stopping at the first.
            for (AttributeUse use : attributes) {
                AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(use, compiler, false);
                if (decl == null) {
                    setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
                } else {
                    boolean b = decl.fixup(compiler);
                    if (!b) {
                        setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
                    }
                }
            }
            for (AttributeGroupReference ref : references) {
                AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(ref, compiler, false);
                if (decl == null) {
                    ref.setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
                    setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
                } else {
                    boolean b = decl.fixup(compiler);
                    if (!b) {
                        setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
                    }
                }
            }
            // Cycle detection runs only once all references resolve, because it looks up the
            // referenced groups by name.
            if (getFixupStatus() == SchemaComponent.ValidationStatus.INVALID) {
                return false;
            }

           lookForCycles(new Stack<SchemaComponent>(), compiler);

        }
        if (getFixupStatus() == SchemaComponent.ValidationStatus.INVALID) {
            return false;
        }
        setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        if (getFixupStatus() == SchemaComponent.ValidationStatus.UNVALIDATED) {
            result = fixup(compiler);
        }
        // A failed fixup makes the group invalid without running any of the checks below.
        if (getFixupStatus() == SchemaComponent.ValidationStatus.INVALID) {
            setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
            return false;
        }
        switch (getValidationStatus()) {
            case VALIDATED:
            // An already-invalid group returns true here, so its errors are not reported twice by
            // later callers.
            case INVALID:
                return true;
            // Reaching this group again while it is still VALIDATING means validation has looped
            // back to it through a reference, so the definition is circular.
            case VALIDATING:
                compiler.error("The definition of attribute group " +
                        Err.wrap(getAttributeGroupName().getDisplayName()) + " is circular", this);
                return false;
            default:
                setValidationStatus(SchemaComponent.ValidationStatus.VALIDATING);

                // first validate the attribute uses and the groups that we directly reference.
                // We defer validation of the transitive closure, see below.

                Iterator iter = attributes.iterator();
                while(iter.hasNext()){
                    Object obj = iter.next();
                    UserSchemaComponent structure = (UserSchemaComponent) obj;
                    result &= structure.validate(compiler);
                }

                iter = references.iterator();
                while(iter.hasNext()){
                    AttributeGroupReference ref = (AttributeGroupReference)iter.next();
                    result &= ref.validate(compiler);
                }

                // Wildcard and duplicate checks need every direct use and reference to be valid
                // first; otherwise the targets they follow may be missing.
                if (!result) {
                    setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
                    return false;
                }


                // validate the anyAttribute wildcard for this group. This is the
                // intersection of the local wildcard and the wildcards of all
                // referenced groups.
                AttributeWildcard wild = getAttributeWildcard(compiler);
                if (wild != null) {
                    result = wild.validate(compiler);
                }

                // The checks over the whole transitive list run only when the wildcard validated,
                // and the counter map is built only on that path.
                if (result) {
                    // Next, check that at most one attribute (transitively) is of type xs:ID,
                    // and that no attribute name appears more than once.

                    String foundID = null;

                    List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
                    gatherAttributeUses(attributeList);

                    Iterator<AttributeUse> agi = attributeList.iterator();
                    Set<StructuredQName> fingerprintSet = new HashSet<StructuredQName>(attributeList.size()*2);

                    TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
                    while (agi.hasNext()) {
                        AttributeUse att = agi.next();
                        result &= att.validate(compiler);

                        // now check for duplicates

                        if (result) {
                            AttributeDecl decl = (AttributeDecl) att.getTarget();
                            SimpleType stype = decl.getSimpleType();
                            if (stype.isAtomicType()) {
                                // The type with this fingerprint is left out of the ID test even
                                // when the type hierarchy reports it as a subtype of xs:ID.
                                if (stype.getFingerprint() != StandardNames.XS_ANY_SIMPLE_TYPE
                                        && th.isSubType((AtomicType) stype, BuiltInAtomicType.ID)) {
                                    // More than one ID-typed attribute is an error only when the
                                    // language version is 10; for other versions it is allowed.
                                    if (foundID!=null && compiler.getLanguageVersion() == Configuration.XSD10) {
                                        compiler.error("Attribute group contains more than one ID attribute (" +
                                                foundID + ", " + att.getDisplayName() + ')', this);
                                        result = false;
                                    }
                                    foundID = att.getDisplayName();
                                }
                            }

                            // check the attribute name

                            StructuredQName key = att.getTargetComponentName();
                            // Names are compared as qualified names, so the same local name in two
                            // namespaces is not a duplicate.
                            if (fingerprintSet.contains(key)) {
                                compiler.error("Attribute " +
                                        Err.wrap(key.getDisplayName(), Err.ATTRIBUTE) +
                                        " appears more than once in attribute group", this);
                                result = false;
                            }
                            fingerprintSet.add(key);

                        }
                    }
                    buildCounterMap();
                }

                // When this group redefines another, it must be a valid restriction of the group
                // it replaces.
                if (redefinedAttributeGroup != null) {
                    result &= isValidRestriction(redefinedAttributeGroup, compiler);
                }

                // Ensure that the attribute list is built

                getDeclaredAttributes();

                setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
                return result;
        }
    }

    /**
     * Gives each attribute in the transitive list an index keyed by its fingerprint. For example,
     * three attributes get indexes 0, 1 and 2. An array map is used below 8 entries and a hash map
     * from 8 upward; either is sized at the count plus 2.
     */
    public void buildCounterMap() throws MissingComponentException {
        List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
        gatherAttributeUses(attributeList);
        int size = attributeList.size();
        if(size < 8) {
            counterMap = new IntToIntArrayMap(size+2);
        } else {
            counterMap = new IntToIntHashMap(size+2);
        }
        int counterIndex = 0;

        // If the same fingerprint occurs twice, the later index overwrites the earlier one.
        for (AttributeUse att : attributeList) {
            int key = att.getAttributeDeclaration().getFingerprint();
            counterMap.put(key, counterIndex++);
        }
    }

    /**
     * Check valid restriction of this attribute group in terms of a base (the other) parameter.
     *
     * @param base the attribute group being restricted
     * @param compiler the compiler containing the schema
     */

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // first check each of the attribute uses in this group.

        for (AttributeUse att : getAttributeUses()) {
            // note: an attribute with no use is prohibited
            if (att.isProhibited()) {
                continue;
            }
            StructuredQName targetName = att.getTargetComponentName();

            AttributeUse baseAtt = base.getAttributeUse(targetName);
            // An attribute that is absent from the base, or prohibited there, is only allowed if
            // the base's effective wildcard matches its name.
            if (baseAtt == null || baseAtt.isProhibited()) {
                AttributeWildcard wild = base.getAttributeWildcard(compiler);
                if (wild == null) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) + " is " +
                            (baseAtt == null ? "not defined" : "prohibited") +
                            " in the base type", this);
                    result = false;
                } else {
                    if (!wild.getWildcard().matches(att.getTargetComponentName(), false, getConfiguration(), null)) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) + " is " +
                                (baseAtt == null ? "not defined" : "prohibited") +
                                " in the base type", this);
                        result = false;
                    }
                }
            } else {
                // check that if the base is required, so is this definition
                if (baseAtt.isRequired() && !att.isRequired()) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is optional but the base attribute is required", this);
                    result = false;
                }

                // check that the inheritable property matches that of the base attribute
                if (baseAtt.isInheritable() != att.isInheritable()) {
                    if (att.isInheritable()) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " is inheritable, but the corresponding attribute in the base type is not", this);
                    } else {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " is not inheritable, but the corresponding attribute in the base type is", this);
                    }
                    result = false;
                }

                AttributeDecl decl = (AttributeDecl) att.getTarget();
                AttributeDecl baseDecl = (AttributeDecl) baseAtt.getTarget();

                // check that the type is validly derived from the one in the base reference

                String reason = UserSimpleType.isTypeDerivationOK(decl.getSimpleType(), baseDecl.getSimpleType(), 0);
                if (reason != null) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is inconsistent with the base type. " + reason, this);
                    result = false;
                }

                // now check if the base is fixed

                AtomicSequence baseFixed = baseAtt.getFixedValue();
                if (baseFixed == null) {
                    baseFixed = baseDecl.getFixedValue();
                }
                if (baseFixed != null) {
                    if (att.getUnderlyingDefaultValue() != null) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " has a default value but the base attribute is fixed", this);
                        result = false;
                    }
                    AtomicSequence attFixed = att.getUnderlyingFixedValue();
                    // Fixed values are compared by their schema-comparable form, so values that
                    // differ only in lexical form count as equal.
                    if (attFixed != null && !attFixed.getSchemaComparable().equals(baseFixed.getSchemaComparable())) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " has a fixed value different from that of the base attribute", this);
                        result = false;
                    } else if (attFixed == null) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " must have the same fixed value as the base attribute", this);
                        result = false;
                    }
                }
            }
        }

        // check that every required attribute in the base is present in the restricted type

        for (AttributeUse baseAtt : base.getAttributeUses()) {

            if (baseAtt.isRequired()) {
                AttributeUse thisAtt = getAttributeUse(baseAtt.getTargetComponentName());
                if (thisAtt == null) {
                    compiler.error("Invalid restriction: base type has a required attribute " +
                            Err.wrap(baseAtt.getDisplayName(), Err.ATTRIBUTE), this);
                    result = false;
                }
            }
        }

        // check compatibility of the attribute wildcard

        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild == null) {
            // no action needed
        } else {
            AttributeWildcard baseWild = base.getAttributeWildcard(compiler);
            if (baseWild == null) {
                compiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not", this);
                return false;
            } else if (!wild.getWildcard().isSubset(baseWild.getWildcard(), compiler.getNamePool())) {
                compiler.error("Invalid restriction: this type has an <anyAttribute> wildcard which allows attribute names " +
                        "that are not permitted by the <anyAttribute> on the base type", this);
                return false;
            } else if (baseWild.getWildcard().compareStrength(wild.getWildcard()) > 0) {
                // This is done as a final step, because if the wildcard was invalid anyway, there's no point
                // in reporting it.
                compiler.error("Invalid <anyAttribute> restriction: this type has a weaker processContents than the base type", this);
                return false;
            }
        }
        return result;
    }

    /**
	 * Ask whether a global attribute group is the same declaration as another
	 *
	 * @param other the other attribute group
	 * @return true if the two attribute groups are the same object, or have the same
	 *         fully qualified name and the same location.
	 */
	public boolean isSameDeclaration(AttributeGroupDecl other) {
		// The name check applies only when the objects differ, and both the name and the location
		// must match.
		return this == other ||
			   getAttributeGroupName().equals(other.getAttributeGroupName()) && hasSameLocation(other);
	}

	public void setAttributeGroupName(StructuredQName name) {
		this.attributeGroupName = name;
	}
        
	/**
     * Get the Map of all the attribute uses in this group, including those from
     * referenced attribute groups. The map is built on first use and cached.
     * @return a map: the key of the map is the fingerprint of the attribute name,
     * and the associated value is the AttributeUse.
     * @throws MissingComponentException if a referenced attribute group cannot be found
     */

    public IntHashMap<AttributeUse> getDeclaredAttributes() throws MissingComponentException {
        // The map is cached on first use and never rebuilt, so attribute uses or references added
        // later are not reflected in it.
        if (declaredAttributes == null) {
            IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>(10);
            for (AttributeUse att : getAttributeUses()) {
                // Two uses of the same attribute share a fingerprint, so the later one in
                // gathering order replaces the earlier.
                map.put(att.getAttributeDeclaration().getFingerprint(), att);
            }
            declaredAttributes = map;
        }
        return declaredAttributes;
    }

    /**
     * Get an AttributeUse within this group of a given name.
     * @param attributeName the name of the required attribute
     * @return the required AttributeUse if there is one, otherwise null.
     * @throws MissingComponentException if a referenced attribute group cannot be found
     */
    public final AttributeUse getAttributeUse(StructuredQName attributeName) throws MissingComponentException {
        // This is a linear search that rebuilds the full transitive list on every call, and the
        // first match in gathering order is returned.
        for (AttributeUse att : this.getAttributeUses()) {
            if (att.getTargetComponentName().equals(attributeName)) {
                return att;
            }
        }
        return null;
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
            String id = serializer.getId(this, true);
            serializer.startElement("attributeGroup");
            serializer.emitAttribute("id", id);
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
            serializeContents(serializer);
            serializer.endElement();
    }

    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        for (AttributeUse att : getAttributeUses()) {
            att.serialize(serializer);
        }
        // A null compiler is passed, so the effective wildcard can be built here without one.
        if (getAttributeWildcard(null) != null) {
            getAttributeWildcard(null).serialize(serializer);
        }
    }

    /**
     * Perform any additional work required at the elaborate stage. This occurs after validation.
     *
     * @param compiler the compiler containing the schema.
     * @throws SchemaException if elaboration fails
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        buildCounterMap();
    }

    @Override
    public Function getComponentAsFunction() {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue("Attribute Group Definition");
                    case "implementation":
                        return new ObjectValue<AttributeGroupDecl>(AttributeGroupDecl.this);
                    case "name":
                        return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                    case "target namespace":
                        return new AnyURIValue(getTargetNamespace());
                    case "attribute uses":
                        List<Function> uses = new ArrayList<>();
                        for (AttributeUse use : getAttributeUses()) {
                            uses.add(use.getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(uses);
                    case "attribute wildcard":
                        // This property reports only the group's own wildcard, not the effective
                        // wildcard merged from referenced groups.
                        if (getLocalAttributeWildcard() != null) {
                            return getLocalAttributeWildcard().getComponentAsFunction();
                        } else {
                            return EmptySequence.getInstance();
                        }
                    // Unknown property names give an empty sequence rather than an error.
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

}
