/*
 * Turns an xs:attribute schema element into an AttributeDecl, an AttributeUse, or both.
 * prepareAttributes runs first: it applies the attribute rules for top-level versus local
 * position, works out the form and the name, and creates a declaration when @name is present. It
 * creates a use when the element is local or has @ref, and then attaches default or fixed
 * constraints, a type reference, the use flag, inheritability and, when needed, a namespace
 * resolver. validate reads the flags set by prepareAttributes, links a declaration to its nearest
 * enclosing complex type and checks the order of the children. postValidate, which runs after all
 * schema documents are read, installs an anonymous simple type child as the declaration's type.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.Optionality;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Schema-defined attribute declarations.
 * This class captures the attribute declarations in an XSD document.
 * A top-level xs:attribute declaration is represented by an AttributeDecl.
 * A local xs:attribute with a name is represented by an AttributeUse that
 * points to an AttributeDecl containing the actual attribute declaration.
 * An xs:attribute that contains a QName reference is represented by an
 * AttributeUse only.
 */
public class XSDAttribute extends SchemaElement {
    private AttributeDecl attributeDecl = null;
    private AttributeUse attributeUse = null;

    private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    private boolean typeSpecified = false;
    private boolean isReference = false;

    /**
     * Create a schema element corresponding to an xs:attribute element
     */
    public XSDAttribute() {
    }

    /**
     * Process the attributes of this element.
     */
    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        if (isTopLevel()) {
            String[] allowed = {"default", "fixed", "id", "inheritable", "name", "type"};
            allowAttributes(atts, allowed);
            // A top-level declaration must be named; @ref, @form and @use are not among its
            // allowed attributes.
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"default", "fixed", "form", "id", "inheritable", "name", "ref", "targetNamespace", "type", "use"};
            allowAttributes(atts, allowed);
        }
        isReference = atts.getValue("", "ref") != null;
        // A local attribute needs either @ref or @name.
        if (!isTopLevel() && !isReference && atts.getValue("", "name") == null) {
            missingAttribute("name");
        }

        // An explicit value that is invalid is reported and then treated as "qualified". With no
        // @form, a top-level declaration is qualified, and a local one takes the schema's
        // attributeFormDefault, or "unqualified" when that is null.
        String form = atts.getValue("", "form");
        if (form != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
                form = "qualified";
            }
        } else {
            if (isTopLevel()) {
                form = "qualified";
            } else {
                form = getXSDSchema().getAttributeFormDefault();
                if (form == null) {
                    form = "unqualified";
                }
            }
        }

        String localTargetNamespace = atts.getValue("", "targetNamespace");
        if (localTargetNamespace != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            // A local @targetNamespace requires @name and excludes @form.
            if (atts.getValue("", "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        String attValue = atts.getValue("", "name");
        StructuredQName nc = null;
        if (attValue != null) {
            attributeDecl = new AttributeDecl((EnterpriseConfiguration) getConfiguration(), isTopLevel());
            attributeDecl.setLocator(this);
            if (attValue.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }
            if (atts.getValue("", "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
                // With both @name and @ref, the declaration gets the placeholder invalid name
                // after the conflict is reported.
                nc = StandardNames.SQ_XS_INVALID_NAME;
            } else {
                try {
                    // For example, a local attribute with form "unqualified" and no
                    // @targetNamespace gets a name in no namespace; any other combination requires
                    // the target namespace.
                    if (localTargetNamespace == null && !"qualified".equals(form)) {
                        // An unqualified local name gets no namespace; otherwise the name
                        // is placed in the target namespace.
                        nc = getComponentName(attValue, REQUIRE_NULL_NS);
                    } else {
                        if (getXSDSchema().getTargetNamespace().equals(NamespaceConstant.SCHEMA_INSTANCE)) {
                            error("Attributes cannot be declared in the 'xsi:' namespace");
                        }
                        nc = getComponentName(attValue, REQUIRE_TARGET_NS);
                    }
                    attributeDecl.setAttributeName(nc);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    nc = StandardNames.SQ_XS_INVALID_NAME;
                }
            }
            // Repeats the assignment so that the placeholder name from the catch branch is also
            // stored.
            attributeDecl.setAttributeName(nc);
            if (!isTopLevel()) {
                attributeUse = new AttributeUse((EnterpriseConfiguration) getConfiguration());
                // A local named attribute's use refers to its own local declaration both by name
                // and by object.
                attributeUse.setTargetComponentName(attributeDecl.getComponentName());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }
        }

        attValue = atts.getValue("", "ref");
        if (attValue != null) {
            attributeUse = new AttributeUse((EnterpriseConfiguration) getConfiguration());
            attributeUse.setLocator(this);
            try {
                // The reference is resolved with the default namespace; a name in the xsi
                // namespace makes the configuration add the built-in schema for that namespace.
                nc = getComponentName(attValue, USE_DEFAULT_NS);
                if (nc.hasURI(NamespaceConstant.SCHEMA_INSTANCE)) {
                    getConfiguration().addSchemaForBuiltInNamespace(NamespaceConstant.SCHEMA_INSTANCE);
                }
            } catch (SchemaException err) {
                nc = StandardNames.SQ_XS_INVALID_NAME;
                error(err.getMessage());
            }
            attributeUse.setTargetComponentName(nc);
        }

        attValue = atts.getValue("", "default");
        // nc holds the @ref name if present, otherwise the declared name; defaults on names in the
        // xsi namespace are ignored. A local attribute keeps the constraint on its use, and only a
        // top-level one keeps it on the declaration.
        if (attValue != null && (nc == null || !nc.hasURI(NamespaceConstant.SCHEMA_INSTANCE))) {
            ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, attValue);
            if (attributeUse != null) {
                attributeUse.setValueConstraint(vc);
            } else if (attributeDecl != null) {
                attributeDecl.setValueConstraint(vc);
            }
        }

        processId();

        attValue = atts.getValue("", "fixed");
        if (attValue != null) {
            // The conflict check is skipped for xsi names, as for @default above. When both are
            // present, the fixed constraint replaces the default one just stored.
            if (atts.getValue("", "default") != null && (nc == null || !nc.hasURI(NamespaceConstant.SCHEMA_INSTANCE))) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.FIXED, attValue);
            if (attributeUse != null) {
                attributeUse.setValueConstraint(vc);
            } else if (attributeDecl != null) {
                attributeDecl.setValueConstraint(vc);
            }
        }

        attValue = atts.getValue("", "type");
        int typeFingerprint = -1;
        if (attValue == null) {
            if (attributeDecl != null) {
                // With no @type, the declaration starts as xs:anySimpleType; postValidate may
                // later replace this with an anonymous simple type child.
                attributeDecl.setSimpleType(AnySimpleType.getInstance());
            }
        } else {
            typeSpecified = true;
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                // The early return skips @use, @inheritable and the namespace resolver for this
                // element.
                return;
            }
            try {
                typeFingerprint = getFingerprint(attValue, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // An unresolvable type name ends processing here, leaving the declaration with no
                // type reference.
                return;
            }
            checkPermittedType(typeFingerprint, attValue, "an attribute type");
            if (attributeDecl != null) {
                // Only the fingerprint is stored here; the TypeReference is resolved to an actual
                // type after this method.
                attributeDecl.setTypeReference(new TypeReference(typeFingerprint, getSchema().getConfiguration(), this));
            }
        }

        attValue = atts.getValue("", "use");
        if (attValue != null) {
            boolean hasDefault = atts.getValue("", "default") != null;
            if (hasDefault && !attValue.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                attValue = "optional";
            }
            boolean hasFixed = atts.getValue("", "fixed") != null;
            // The fixed-with-prohibited error applies only when the language version is not XSD
            // 1.0, so XSD 1.0 accepts that combination.
            if (hasFixed && attValue.equals("prohibited") && getXSDSchema().getSchemaCompiler().getLanguageVersion() != Configuration.XSD10) {
                error("When @fixed is present, the @use attribute must not have the value \"prohibited\"");
                attValue = "optional";
            }
            Optionality useFlag;
            switch (attValue) {
                case "required":
                    useFlag = Optionality.REQUIRED;
                    break;
                case "optional":
                    useFlag = Optionality.OPTIONAL;
                    break;
                case "prohibited":
                    useFlag = Optionality.PROHIBITED;
                    break;
                default:
                    // An unknown value is reported and treated as optional.
                    invalidAttributeValue("use", attValue, "Must be required|optional|prohibited");
                    useFlag = Optionality.OPTIONAL;
                    break;
            }
            // The flag is stored only on a use, since a top-level declaration has none.
            if (attributeUse != null) {
                attributeUse.setUse(useFlag);
            }
        }

        String inheritAtt = atts.getValue("", "inheritable");
        if (inheritAtt != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The inheritable attribute cannot be used unless XSD 1.1 is enabled");
            }
            boolean inherit = parseBooleanAttribute("inheritable", inheritAtt);
            if (attributeUse != null) {
                // The use records inheritability as 1 or 0, while the declaration takes a boolean.
                attributeUse.setInheritable(inherit ? 1 : 0);
            }
            if (attributeDecl != null) {
                attributeDecl.setInheritable(inherit);
            }
        }

        // If there is a fixed or default value that could use the namespace context,
        // set the namespace context

        if (atts.getValue("", "fixed") != null || atts.getValue("", "default") != null) {
            boolean needResolver = true;
            // Fingerprints below 1024 are looked up as built-in types. For example, type xs:string
            // needs no resolver for a default such as "a:b", while xs:QName does. Without @type,
            // typeFingerprint stays -1 and a resolver is always attached.
            if (typeSpecified && typeFingerprint < 1024) {
                SchemaType type = BuiltInType.getSchemaType(typeFingerprint);
                if (type instanceof SimpleType) {
                    if (!((SimpleType) type).isNamespaceSensitive()) {
                        needResolver = false;
                    }
                }
            }
            if (needResolver) {
                // The type of the attribute may or may not be known at this point
                NamespaceResolver resolver = makeNamespaceContext();
                if (attributeDecl != null) {
                    attributeDecl.setNamespaceResolver(resolver);
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(resolver);
                }
            }
        }
    }

    public AttributeDecl getAttributeDeclaration() {
        return attributeDecl;
    }

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }

    /**
     * Validate this element and its children
     */
    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        String localTargetNamespace = getAttributeValue("", "targetNamespace");
        // The local namespace is checked only when it differs from the schema's target namespace.
        if (localTargetNamespace != null && !localTargetNamespace.equals(getXSDSchema().getTargetNamespace())) {
            checkLocalTargetNamespace("attribute");
        }

        if (attributeDecl != null) {
            // The walk stops at the nearest XSDComplexType ancestor; when there is none, no
            // containing type is set.
            AxisIterator ancIter = iterateAxis(AxisInfo.ANCESTOR);
            NodeInfo anc;
            while ((anc = ancIter.next()) != null) {
                if (anc instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(((XSDComplexType) anc).getComplexType());
                    break;
                }
            }
        }

        for (NodeInfo child : children()) {
            int fingerprint = child.getFingerprint();
            // The annotation must come before the simpleType, and each may
            // appear at most once.
            if (fingerprint == StandardNames.XSD_ANNOTATION) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                // An annotation that follows the simpleType is reported as out of order.
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fingerprint == StandardNames.XS_SIMPLE_TYPE) {
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;
            } else {
                // Any child other than annotation or simpleType is reported as illegal.
                illegalElement(child);
            }
        }
    }

    /**
     * Link objects after all schema documents have been read
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            int fingerprint = child.getFingerprint();
            // Only xs:simpleType children matter here; attributes that use @ref have no
            // declaration, so their anonymous type is not linked.
            if (fingerprint == StandardNames.XS_SIMPLE_TYPE) {
                if (attributeDecl != null) {
                    // The cast relies on validate having accepted xs:simpleType only for an
                    // XSDSimpleType child. The anonymous type replaces the anySimpleType default,
                    // and it is linked back to this declaration.
                    SimpleTypeDefinition simpleTypeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(), getSchema().getConfiguration(), this);
                    attributeDecl.setTypeReference(ref);
                    simpleTypeDef.setContainingDeclaration(attributeDecl.getComponentName(), false);
                    simpleTypeDef.setContextComponent(attributeDecl);
                }
            }
        }
    }

}
