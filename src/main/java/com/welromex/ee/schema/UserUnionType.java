package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * Class to represent a union type
 */
public class UserUnionType extends UserSimpleType implements PlainType, UnionType {

    /**
     * Union values are atomised to their member atomic values, so the genre is ATOMIC even though
     * isAtomicType() returns false.
     */
    @Override
    public Genre getGenre() {
        return Genre.ATOMIC;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return getTypeName();
    }
    private List<TypeReference> memberTypeReferences = null;
    /**
     * Cache for isPlainType(): -1 means not yet computed, 0 means not plain, 1 means plain.
     */
    private int isPlainUnion = -1;

    public UserUnionType(EnterpriseConfiguration config) {
        setConfiguration(config);
        // getMemberTypeReferences() falls back to the base union's members while this list is
        // empty and the base is a union, or after setMemberTypeReferences(null).
        memberTypeReferences = new ArrayList<TypeReference>(3);
    }

    public void setMemberTypeReferences(List<TypeReference> members) {
        memberTypeReferences = members;
    }

    public void addMemberTypeReference(TypeReference member) {
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList<TypeReference>(5);
        }
        memberTypeReferences.add(member);
    }

    /**
     * Get the references to the member types of the union. If none have been set, the member
     * types of the base union type are used, or an empty list if the base type is not a union.
     *
     * @return the list of references to the member types
     */

    public List<TypeReference> getMemberTypeReferences() {
        // Members must be added before the first call here. After it, the field may hold the base
        // type's own list object or an immutable empty list, so a later addMemberTypeReference
        // would either change the base type too or fail.
        if (memberTypeReferences == null
                || (memberTypeReferences.isEmpty() && getBaseType() instanceof UserUnionType)) {
            if (getBaseType() instanceof UserUnionType) {
                memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
            } else {
                memberTypeReferences = Collections.emptyList();
            }
        }
        return memberTypeReferences;
    }

    /**
     * Ask whether this type is an atomic type
     *
     * @return false, always
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether any member type of this union is a list type, directly or within a nested union
     * @return true if a member type is a list type
     */

    public boolean containsListType() throws MissingComponentException {
        // Nested unions are searched recursively, so a list type at any depth is found.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            if (type.isListType()) {
                return true;
            }
            if (type.isUnionType() && ((UserUnionType)type).containsListType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this union is a "plain union", that is, a union of simple types all of which are plain
     * @return true if the union is not derived from another union type and all its member types are plain
     */

    public boolean isPlainType() {
        if (isPlainUnion == -1) {
            // A union derived by restriction from another union is never treated as plain,
            // whatever its members are.
            if (((SimpleType)getBaseType()).isUnionType()) {
                isPlainUnion = 0;
                return false;
            }
            for (TypeReference ref : getMemberTypeReferences()) {
                try {
                    SimpleType st = (SimpleType)ref.getTarget();
                    // A member that is not an ItemType counts as non-plain, and so does a plain
                    // ItemType whose isPlainType() returns false.
                    if (st instanceof ItemType && ((ItemType)st).isPlainType()) {
                        continue;
                    } else {
                        isPlainUnion = 0;
                        return false;
                    }
                } catch (MissingComponentException e) {
                    // shouldn't happen
                    return false;
                }
            }
            isPlainUnion = 1;
        }
        // The first call decides the cached answer, so later changes to the member list are not
        // reflected.
        return isPlainUnion==1;
    }

    /**
     * Ask whether this type is a true-item type, that is, it is an atomic type or a union of true-item types
     * @return true if this type is a true item type
     */

    @Override
    public boolean isTrueItemType() {
        return isPlainType();
    }

    /**
     * Get the least restrictive sequence type possible for values resulting from casting to this type
     */

    public SequenceType getResultTypeOfCast() {
        try {
            if (isPlainType()) {
                return SequenceType.makeSequenceType(this, StaticProperty.ALLOWS_ZERO_OR_ONE);
            } else if (containsListType()) {
                return SequenceType.ATOMIC_SEQUENCE;
            } else {
                // neither plain nor containing a list type: use the base union type
                return ((UserUnionType)getBaseType()).getResultTypeOfCast();
            }
        } catch (MissingComponentException e) {
            // An unresolved member gives the widest atomic sequence type rather than an error.
            return SequenceType.ATOMIC_SEQUENCE;
        }
    }

    /**
     * Ask if this is an ID type. This is true if the type if derived from ID, or if it is a union
     * one of whose member types is an ID type.
     *
     * @return true if this type is an ID type
     */

    public boolean isIdType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isIdType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask if this is an IDREF type. This is true if the type is is derived from IDREF, or if it is
     * a union one of whose member types is an IDREF type.
     *
     * @return true if this type is an IDREF type
     */

    public boolean isIdRefType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isIdRefType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this Simpletype is a built-in type or a user-defined type
     * @return false, always
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Ask whether this Simpletype is a list type
     * @return false, always (this is a union type)
     */

    public boolean isListType() {
        return false;
    }

    /**
     * Ask whether this Simpletype is a union type
     * @return true, always
     */

    public boolean isUnionType() {
        return true;
    }

    /**
     * Get the UType of the members permitted by this union type, if it is a plain type
     * @return the union of the UTypes of the member types
     * @throws UnsupportedOperationException if a member type is not a plain type or cannot be resolved
     */

    @Override
    public UType getUType() {
        // VOID is the identity for union, so an empty member list yields VOID. For example,
        // members xs:int and xs:date give the union of the UTypes of those two types.
        UType uType = UType.VOID;
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType st = (SimpleType) ref.getTarget();
                if (st instanceof PlainType) {
                    uType = uType.union(((PlainType) st).getUType());
                } else {
                    throw new UnsupportedOperationException("Union type is not a plain type");
                }
            } catch (MissingComponentException e) {
                throw new UnsupportedOperationException("Union type is not a plain type. " + e.getMessage());
            }
        }
        return uType;
    }

    public String getBasicAlphaCode() {
        return "A";
    }

    /**
     * Test whether this Simpletype is namespace-sensitive, that is, whether it requires a namespace context
     * to be available at validation time
     * @return true if any member type is namespace sensitive
     */

    public boolean isNamespaceSensitive() {
        // A member that cannot be resolved makes the answer true, so a namespace context is still
        // demanded.
        try {
            for (TypeReference ref : getMemberTypeReferences()) {
                SimpleType st = (SimpleType)ref.getTarget();
                if (st.isNamespaceSensitive()) {
                    return true;
                }
            }
            return false;
        } catch (MissingComponentException e) {
            // shouldn't happen
            return true;
        }
    }

    /**
     * Validate this union type against the meta-schema
     *
     * @param compiler The schema compiler, responsible for validation
     * @return true if validation succeeded
     * @throws net.sf.saxon.type.SchemaException if validation fails
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        // A component that is already VALIDATED returns true, and one that is INVALID returns
        // false, without rechecking.
        // Finding VALIDATING means validation has re-entered this type while it was still in
        // progress, which can only happen through a cycle.
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            case VALIDATING:
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                return false;
            default:
        }
        result = super.validate(compiler);
        // The status is set only after super.validate(), so re-entry from the base-type checks is
        // not reported here as circular.
        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATING);
        // make sure the member type references are initialised
        getMemberTypeReferences();
        // This starts the path of visited types from empty, so only cycles through this union are
        // reported.
        Stack<SchemaType> seen = new Stack<SchemaType>();

        lookForCycles(seen, compiler);

        setValidationStatus(result ? SchemaComponent.ValidationStatus.VALIDATED : SchemaComponent.ValidationStatus.INVALID);
        return result;
    }

    /**
     * Elaborate this component after validation, elaborating the member types first
     *
     * @param compiler the schema compiler
     * @throws SchemaException if elaboration fails
     */
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Member types are elaborated before this union, so their facets and typed values are
        // ready when super.elaborate() runs.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType member = (SimpleType)ref.getTarget();
            if (member instanceof UserSimpleType) {
                ((UserSimpleType)member).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    /**
     * Check for circular definitions, resolving member type references where possible
     *
     * @param references the types already visited on the current path
     * @param compiler the schema compiler
     * @throws SchemaException if a circular definition is found
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // Types are compared with isSameType rather than by reference, so two objects describing
        // the same type also count as a cycle.
        for (Object reference : references) {
            if (((SchemaType)reference).isSameType(this)) {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }
        // Pushed before the members are visited and popped afterwards, so the stack holds only the
        // current path. Two members that share a type are therefore not reported as a cycle.
        references.push(this);

        for (TypeReference ref : getMemberTypeReferences()) {
            // Passing false lets resolution fail quietly. Members that are still unresolved are
            // skipped rather than reported here.
            ref.tryToResolve(compiler, false);
            if (ref.isResolved()) {
                SchemaType st = (SchemaType)ref.getTarget();
                if (st instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition) st).fixup(compiler);
                    // A SimpleTypeDefinition has to be fixed up before its working type, which is
                    // the type actually checked, is available.
                    st = ((SimpleTypeDefinition) st).getWorkingType();
                }
                if (st instanceof UserUnionType) {
                    ((UserUnionType)st).lookForCycles(references, compiler);
                    // If the first type in the union is itself a union due to a user-defined derivation, we need to trawl it
                    // too, to pick up recursion of the form <a union of> <a union restricted to> <a union of> <the base union>]
                    while (true) {
                        // Each base union up the derivation chain is searched too, until a base
                        // type that is not a union is reached.
                        SchemaType stb = st.getBaseType();
                        if (stb instanceof UserUnionType) {
                            ((UserUnionType)stb).lookForCycles(references, compiler);
                            st = stb;
                        } else {
                            break;
                        }
                    }
                } else if (st instanceof UserListType) {
                    SimpleType it = ((UserListType) st).getItemType();
                    if (it instanceof SimpleTypeDefinition) {
                        ((SimpleTypeDefinition)it).fixup(compiler);
                        it = ((SimpleTypeDefinition) it).getWorkingType();
                    }
                    // A list type is never pushed, so its item type is compared with this union
                    // directly.
                    if (it.isSameType(this)) {
                        compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                        throw new SchemaException("Circular definition found");
                    }
                    if (it instanceof UserUnionType) {
                        ((UserUnionType) it).lookForCycles(references, compiler);
                        // If the first type in the union is itself a union due to a user-defined derivation, we need to trawl it
                        // too, to pick up recursion of the form <a union of> <a union restricted to> <a union of> <the base union>]
                        while (true) {
                            SchemaType stb = it.getBaseType();
                            if (stb instanceof UserUnionType) {
                                ((UserUnionType) stb).lookForCycles(references, compiler);
                                it = (UserUnionType) stb;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        references.pop();
    }

    /**
     * Validate a value against this type. If validation against one of the union members succeeds, then apply
     * validation facets against the base union type as well (if there is a base union type);
     * given this restriction, there is no need to return the typed value.
     *
     * @param value    the CharSequence whose type is to be validated
     * @param nsResolver the namespace resolver, required if namespace-sensitive values are used in the facet definition
     * @param rules    the conversion rules
     * @return null if validation succeeds (meaning the object is valid against this type);
     *         otherwise, a ValidationFailure object giving details of the validation failure
     */
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // If a member cannot be resolved, that failure is kept but the remaining members are still
        // tried. It is reported only when no member matches.
        ValidationFailure result = null;
        SimpleType matchingType = null;
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = null;
            try {
                type = (SimpleType)ref.getTarget();
            } catch (MissingComponentException e) {
                result = new ValidationFailure("Cannot validate against union type because the schema is incomplete. " + e.getMessage());

            }
            if (type == null) {
                // type is unresolved subtype
                continue;
            }
            ValidationFailure err = type.validateContent(value, nsResolver, rules);
            // The first matching member in declaration order decides the value, so member order
            // matters.
            if (err == null) {
                matchingType = type;
                break;
            }
        }
        if (matchingType != null) {
            SchemaType base = getBaseType();
            // Facets of a union derived from another union apply to the value typed by the
            // matching member, after that member's own whitespace normalization. For a union that
            // is not derived from another union, a member match is enough.
            if (base instanceof UserUnionType) {
                try {
                    int action = matchingType.getWhitespaceAction();
                    value = Whitespace.applyWhitespaceNormalization(action, value);
                    AtomicSequence typedValue = matchingType.getTypedValue(value, nsResolver, rules);
                    result = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                } catch (XPathException e) {
                    result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE)
                            + " does not match base type of union type " + getDescription());
                }
            } else {
                return null;
            }
        } else if (result == null) {
            result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE)
                    + " does not match any member of union type " + getDescription());
        }
        return result;
    }

    /**
     * Facets are checked against the value's canonical lexical form, not the form as written.
     */
    public ValidationFailure checkAgainstFacets(AtomicValue value, ConversionRules rules) {
        return checkAgainstFacets(value, value.getCanonicalLexicalRepresentation(), getExtendedFacetList(), rules);
    }

    /**
     * Get the member type that matches a given value
     * @param value the value in its lexical form
     * @param resolver namespace resolver
     * @param rules conversion rules
     * @return the member type that matches the value, or null if the value matches no member type
     */

    private SimpleType getMatchingMemberType(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        // Unresolved members are skipped rather than treated as an error, unlike in getTypedValue.
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType type = (SimpleType) ref.getTarget();
                ValidationFailure err = type.validateContent(value, resolver, rules);
                if (err == null) {
                    return type;
                }
            } catch (MissingComponentException e) {
                // unresolved member type: try the next one
            }
        }
        return null;
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        AtomicSequence result = null;
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = null;
            try {
                // Unlike validateContent, an unresolved member fails at once, even if a later
                // member would match.
                type = (SimpleType) ref.getTarget();
            } catch (MissingComponentException e) {
                ValidationFailure ve = new ValidationFailure("Cannot validate against union type because the schema is incomplete. " + e.getMessage());
                ve.setSchemaType(this);
                throw ve.makeException();
            }
            try {
                ValidationFailure err = type.validateContent(value, resolver, rules);
                if (err != null) {     // no need to do anything if it doesn't match
                    continue;
                }
                result = type.getTypedValue(value, resolver, rules);
            } catch (ValidationException e) {
                // If validation passes but typing fails, the next member is tried instead of
                // failing.
                result = null;
                continue;
            }
            break;
        }
        if (result != null) {
            SchemaType base = getBaseType();
            if (base instanceof UserUnionType) {
                // The base union has to accept the value as well. Its typed value is used only for
                // the facet check; the value returned is still the one typed by this union's
                // matching member.
                AtomicSequence typedValue = ((UserUnionType)base).getTypedValue(value, resolver, rules);
                ValidationFailure failure = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                if (failure != null) {
                    throw failure.makeException();
                }
            }
            return result;
        } else {
            ValidationFailure ve = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE)
                    + " does not match any member of union type " + getDescription());
            ve.setSchemaType(this);
            throw ve.makeException();
        }
    }

    /**
     * Output the variety ("union") and the member types as attributes
     * @param serializer the schema model serializer
     */
    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.C64);
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            if (!sb.isEmpty()) {
                sb.append(" ");
            }
            sb.append(serializer.getTypeLink(type));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }

    public boolean matches(Item item, TypeHierarchy th) {
        // Only atomic values can match. Node and function items fail before any member is
        // consulted.
        if (!(item instanceof AtomicValue)) {
            return false;
        }
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                PlainType pt = (PlainType)ref.getTarget();
                if (pt.matches(item, th)) {return true;}
            } catch (MissingComponentException e) {
                // An unresolved member gives false at once, even if a later member would match.
                return false;
            }
        }
        return false;
    }

    public AtomicType getPrimitiveItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public int getPrimitiveType() {
        return StandardNames.XS_ANY_ATOMIC_TYPE;
    }

    public PlainType getAtomizedItemType() {
        return this;
    }

    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    public Iterable<PlainType> getPlainMemberTypes() throws MissingComponentException {
        List<PlainType> memberTypes = new ArrayList<PlainType>(10);
        gatherPlainMemberTypes(memberTypes);
        return memberTypes;
    }

    private void gatherPlainMemberTypes(List<PlainType> memberTypes) throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType pt = (SimpleType)ref.getTarget();
            // A nested user union is itself a PlainType, so it is added to the list and then its
            // own members are added after it.
            if (pt instanceof PlainType) {
                memberTypes.add((PlainType) pt);
            }
            if (pt instanceof UserUnionType) {
                ((UserUnionType) pt).gatherPlainMemberTypes(memberTypes);
            }
        }
    }

    public double getDefaultPriority() {
        try {
            // The result is the product of the members' default priorities, including any nested
            // union. For example, two members of 0.5 give 0.25, and an empty member list gives
            // 1.0. An unresolved member gives -1.
            double result = 1.0;
            for (PlainType t : getPlainMemberTypes()) {
                result *= t.getDefaultPriority();
            }
            return result;
        } catch (MissingComponentException e) {
            return -1;
        }
    }

    public String toString() {
        if (isAnonymousType()) {
            FastStringBuffer fsb = new FastStringBuffer(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                String member = ref.getTargetComponentName().getDisplayName();
                fsb.append(member);
                fsb.append(", ");
            }
            // This removes the trailing ", " written after the last member.
            fsb.setLength(fsb.length()-2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getDisplayName();
        }
    }

    public String toExportString() {
        if (isAnonymousType()) {
            FastStringBuffer fsb = new FastStringBuffer(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                try {
                    PlainType member = (PlainType)ref.getTarget();
                    fsb.append(member.toExportString());
                } catch (MissingComponentException err) {
                    // An unresolved member is exported as xs:anyAtomicType so that the output is
                    // still a well-formed union.
                    fsb.append("xs:anyAtomicType");
                }
                fsb.append(", ");
            }
            fsb.setLength(fsb.length()-2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getEQName();
        }
    }

    public String getDescription() {
        // An anonymous type has no name, so it is described by listing its members.
        if (isAnonymousType()) {
            return toString();
        } else {
            return super.getDescription();
        }
    }

}
