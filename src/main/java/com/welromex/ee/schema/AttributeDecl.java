package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Schema Component representing an Attribute Declaration in the schema; either a global attribute
 * declaration, or a local one within a complex type or an attribute group.
 */

public class AttributeDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, ComponentWithValueConstraint,
        SchemaDeclaration {

    private StructuredQName attributeName;
    /**
     * Stays -1 until a name is set. makeSchemaNodeTest depends on it, so the name must be set
     * first.
     */
    private int fingerprint = -1;
    private final boolean global;
    private boolean inheritable = false;
    /**
     * typeReference and simpleType are never both set: each setter clears the other.
     */
    private TypeReference typeReference = null;   // null if the type is given directly
    private SimpleType simpleType = null;          // the type, once known
    private ValueConstraint valueConstraint = null;
    private NamespaceResolver namespaceResolver = null;
    private UserComplexType containingComplexType = null;
    private AttributeGroupDecl containingAttributeGroup = null;

    /**
     * Create an attribute declaration
     * @param config the configuration
     * @param global true if this is a global (top-level) declaration
     */

    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        setConfiguration(config);
        this.global = global;
    }

    /**
     * Set the name of the attribute
     * @param name the attribute name
     */

    public void setAttributeName(StructuredQName name) {
        attributeName = name;
        // The fingerprint is allocated from this configuration's name pool. The two-argument
        // overload takes the caller's fingerprint as given, without checking that it matches the
        // name.
        fingerprint = getConfiguration().getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart());
    }

    /**
     * Set the name of the attribute, together with its fingerprint in the name pool
     * @param name the attribute name
     * @param fingerprint the fingerprint of the name
     */

    public void setAttributeName(StructuredQName name, int fingerprint) {
        attributeName = name;
        this.fingerprint = fingerprint;
    }

    @Override
    public StructuredQName getComponentName() {
        return attributeName;
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    public String getName() {
        return attributeName.getLocalPart();
    }

    public String getDisplayName() {
        return attributeName.getDisplayName();
    }

    public String getTargetNamespace() {
        return attributeName.getURI();
    }

    public boolean isGlobal() {
        return global;
    }

    public void setInheritable(boolean inheritable) {
        this.inheritable = inheritable;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    public void setContainingAttributeGroup(AttributeGroupDecl group) {
        containingAttributeGroup = group;
    }

    public AttributeGroupDecl getContainingAttributeGroup() {
        return containingAttributeGroup;
    }

    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    @Override
    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    /**
     * Set a reference to the type of the attribute
     * @param ref the reference to the simple type
     */

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
        simpleType = null;
    }

    /**
     * Set the type of the attribute directly
     * @param type the simple type
     */

    public void setSimpleType(SimpleType type) {
        simpleType = type;
        typeReference = null;
    }

    /**
     * Get the type of the attribute
     * @return the simple type of the attribute (xs:anySimpleType if no type is known)
     * @throws MissingComponentException if the referenced type is missing
     */

    @Override
    public SimpleType getType() throws MissingComponentException {
        return getSimpleType();
    }

    /**
     * Get the type of the attribute
     * @return the simple type of the attribute (xs:anySimpleType if no type is known)
     * @throws MissingComponentException if the referenced type is missing
     */

    public SimpleType getSimpleType() throws MissingComponentException {
        if (simpleType == null) {
            if (typeReference == null) {
                return AnySimpleType.getInstance();
            }
            // getTarget may itself throw MissingComponentException. A null target is reported
            // against the reference.
            SchemaType t = (SchemaType) typeReference.getTarget();
            if (t == null) {
                throw new MissingComponentExceptionImpl(typeReference);
            }
            // A SimpleTypeDefinition is replaced by its working type and written back into the
            // reference, so later calls skip this step. The result is not stored in simpleType, so
            // every call goes through the reference.
            if (t instanceof SimpleTypeDefinition) {
                t = ((SimpleTypeDefinition) t).getWorkingType();
                typeReference.setTarget(t);
            }
            // A reference to a complex type fails here rather than returning a wrongly typed
            // value.
            if (!(t instanceof SimpleType)) {
                throw new MissingComponentException("The type of attribute " + getDisplayName() + " is not a simple type");
            }
            return (SimpleType) t;
        }
        return simpleType;
    }

    @Override
    public NodeTest makeSchemaNodeTest() {
        return new NameTest(Type.ATTRIBUTE, fingerprint, getConfiguration().getNamePool());
    }

    /**
     * Resolve the reference to the type
     * @param compiler the schema compiler
     * @return true if the type was found
     * @throws SchemaException if the schema is invalid
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // Fixup is done once. A call made while it is in progress, for example through a cycle of
        // references, returns true without recursing.
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);
            // A dangling reference is allowed to stay unresolved, so it is skipped rather than
            // counted as a failure.
            if (typeReference != null && !typeReference.isDangling()) {
                SchemaType type;
                try {
                    // A missing target is treated the same as a null result: the declaration is
                    // marked INVALID and false is returned.
                    type = (SchemaType) PreparedSchema.validateReference(typeReference, compiler, false);
                } catch (MissingComponentException e) {
                    type = null;
                }
                if (type == null) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    result = ((UserSchemaComponent) type).fixup(compiler);
                }
            }
            setFixupStatus(result ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        }
        return result;
    }

    /**
     * Check the attribute declaration against the constraints of the XSD specification: its type
     * must be a simple type, and any fixed or default value must be valid for the type.
     * @param compiler the schema compiler
     * @return true if the declaration is valid
     * @throws SchemaException if the schema is invalid
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Once validated, the earlier outcome is returned: true unless that validation marked the
        // declaration INVALID.
        if (!isValidationNeeded()) {
            return getValidationStatus() != ValidationStatus.INVALID;
        }
        setValidationStatus(ValidationStatus.VALIDATING);
        boolean result = true;
        if (typeReference != null) {
            // This is a non-fatal attempt, so an unresolved reference shows up below as a null
            // type.
            typeReference.tryToResolve(compiler, false);
            SchemaType type;
            try {
                type = (SchemaType) PreparedSchema.validateReference(typeReference, compiler, false);
            } catch (MissingComponentException e) {
                type = null;
            }
            if (type == null) {
                result = false;
            } else if (!type.isSimpleType()) {
                compiler.error("The type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) + " must be a simple type", this);
                result = false;
            } else if (type instanceof UserSchemaComponent) {
                result = ((UserSchemaComponent) type).validate(compiler);
            }
        }
        // The value constraint is converted to the attribute's type, so it is checked only once
        // the type is known to be valid.
        if (result && valueConstraint != null) {
            SimpleType st = getSimpleType();
            // This rule applies only under XSD 1.0. Under 1.1, a fixed or default value on an
            // ID-derived type is just checked against the type.
            if (compiler.getLanguageVersion() == Configuration.XSD10 && st.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
                result = false;
            } else {
                result = valueConstraint.makeTypedValue(compiler, st, namespaceResolver, this);
            }
        }
        setValidationStatus(result ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return result;
    }

    /**
     * Test whether this attribute declaration is the same as another
     * @param other the other declaration
     * @return true if they are the same object, or have the same name and location
     */

    public boolean isSameDeclaration(AttributeDecl other) {
        // && binds tighter than ||: the declarations match if they are the same object, or if they
        // have both the same name and the same location.
        return this == other || getComponentName().equals(other.getComponentName()) && hasSameLocation(other);
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // An empty URI means no namespace, so the targetNamespace attribute is omitted.
        if (!getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        // getSimpleType can throw MissingComponentException, so serialization needs the type
        // reference to be resolvable.
        serializer.emitAttribute("type", serializer.getTypeLink(getSimpleType()));
        serializer.emitAttribute("global", global ? "true" : "false");
        if (inheritable) {
            serializer.emitAttribute("inheritable", "true");
        }
        if (getDefaultValueLexicalForm() != null) {
            serializer.emitAttribute("default", getDefaultValueLexicalForm());
        }
        if (valueConstraint != null) {
            valueConstraint.serialize(serializer);
        }
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Attribute Declaration");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    // The name is typed as xs:NCName, and the target namespace as xs:anyURI (empty
                    // for no namespace).
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(getTargetNamespace());
                case "type definition":
                    return getSimpleType().getComponentAsFunction();
                case "scope": {
                    Callable scope = (context1, arguments1) -> {
                        String key1 = arguments1[0].head().getStringValue();
                        switch (key1) {
                            case "class":
                                return new StringValue("Scope");
                            case "variety":
                                return new StringValue(global ? "global" : "local");
                            case "parent":
                                // The parent is the containing complex type if set, otherwise the
                                // attribute group, otherwise the empty sequence.
                                if (containingComplexType != null) {
                                    return containingComplexType.getComponentAsFunction();
                                } else if (containingAttributeGroup != null) {
                                    return containingAttributeGroup.getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            default:
                                return EmptySequence.getInstance();
                        }
                    };
                    return new CallableFunction(1, scope, COMPONENT_FUNCTION_TYPE);
                }
                case "value constraint":
                    return getValueConstraintAsFunction(this);
                case "inheritable":
                    return BooleanValue.get(inheritable);
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

    public String toString() {
        // This tolerates a declaration whose name has not been set yet.
        return "AttributeDecl " + (attributeName == null ? "" : attributeName.getDisplayName());
    }
}
