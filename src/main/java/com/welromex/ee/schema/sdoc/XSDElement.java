package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;

import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.tree.util.Navigator;

/**
 * An xs:element element in a schema document.
 * A top-level xs:element is represented by an ElementDecl.
 * A local xs:element with a name is represented by an ElementParticle that
 * points to an ElementDecl containing the local element declaration.
 * An xs:element that contains a QName reference (ref attribute) is represented by an
 * ElementParticle only.
 */

public class XSDElement extends SchemaElement {

    /**
     * A top-level declaration has only elementDecl; a local named one has both; a ref has only
     * elementParticle.
     */
    private ElementDecl elementDecl = null;
    /**
     * Set for a local element, named or by reference. It stays null for a top-level declaration.
     */
    private ElementParticle elementParticle = null;
    /**
     * True when a ref attribute is present. Content checks later reject an anonymous type,
     * alternatives or identity constraints alongside it.
     */
    private boolean isReference = false;
    /**
     * Records a type attribute, so that an anonymous type child can later be reported as
     * conflicting with it.
     */
    private boolean typeSpecified = false;

    /**
     * Create a schema element corresponding to an xs:element element
     */
    public XSDElement() {
    }

    /**
     * Process the attributes of this element.
     */
    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        // Top-level and local declarations accept different attribute sets. Only a top-level
        // declaration must carry a name here; for a local one, the name is checked below unless
        // ref is used.
        boolean topLevel = isTopLevel();
        if (topLevel) {
            String[] allowed = {"abstract", "block", "default", "final", "fixed", "id", "name", "nillable",
                    "substitutionGroup", "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"block", "default", "fixed", "form", "id", "maxOccurs", "minOccurs", "name",
                    "nillable", "ref", "targetNamespace", "type"};
            allowAttributes(atts, allowed);
        }

        String ref = atts.getValue("", "ref");
        isReference = ref != null;
        // A reference produces only a particle, with no declaration of its own. Attributes that
        // would describe a declaration are each reported as conflicting with ref.
        if (isReference) {
            // A reference may carry only occurrence limits and an id
            for (String att : new String[]{"name", "type", "nillable", "default", "fixed", "form", "block", "targetNamespace"}) {
                if (atts.getValue("", att) != null) {
                    mutuallyExclusiveAttributes(att, "ref");
                }
            }
            elementParticle = new ElementParticle(config, this);
            StructuredQName target;
            try {
                target = getComponentName(ref, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // An unresolvable name is replaced by the invalid-name marker, so later stages
                // still have a target and the error is reported once.
                target = StandardNames.SQ_XS_INVALID_NAME;
            }
            elementParticle.setTargetComponentName(target);
        } else {
            if (!topLevel && atts.getValue("", "name") == null) {
                missingAttribute("name");
            }
            elementDecl = new ElementDecl(config, topLevel, this);
            // The path of this xs:element gives an identifier that is unique within the document.
            elementDecl.setGeneratedId(Navigator.getPath(this));
            String name = atts.getValue("", "name");
            StructuredQName elementName;
            if (name == null) {
                // A missing name was reported above. The marker lets processing go on and collect
                // further errors.
                elementName = StandardNames.SQ_XS_INVALID_NAME;
            } else {
                try {
                    // Whether the name takes the target namespace depends on isQualified:
                    // top-level, local targetNamespace, form, then elementFormDefault.
                    elementName = getComponentName(name, isQualified(atts) ? REQUIRE_TARGET_NS : REQUIRE_NULL_NS);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    elementName = StandardNames.SQ_XS_INVALID_NAME;
                }
            }
            elementDecl.setElementName(elementName);
            elementDecl.setNamespaceResolver(makeNamespaceContext());

            String type = atts.getValue("", "type");
            if (type != null) {
                typeSpecified = true;
                try {
                    // If the type name cannot be resolved or is not permitted, the error is
                    // reported and no type reference is set.
                    int fp = getFingerprint(type, USE_DEFAULT_NS);
                    checkPermittedType(fp, type, "an element type");
                    elementDecl.setTypeReference(new TypeReference(fp, config, this));
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            String substitutionGroup = atts.getValue("", "substitutionGroup");
            if (substitutionGroup != null) {
                // substitutionGroup is a whitespace-separated list. Every token is still added as
                // a head after the XSD 1.0 error, so each bad name gets its own report.
                StringTokenizer tokens = new StringTokenizer(substitutionGroup, " \t\n\r");
                if (tokens.countTokens() > 1 && getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                    error("In XSD 1.0, substitutionGroup must contain a single QName");
                }
                while (tokens.hasMoreTokens()) {
                    try {
                        elementDecl.addSubstitutionGroupHead(getComponentName(tokens.nextToken(), USE_DEFAULT_NS));
                    } catch (SchemaException err) {
                        error(err.getMessage());
                    }
                }
            }

            String defaultValue = atts.getValue("", "default");
            String fixedValue = atts.getValue("", "fixed");
            // Both being present is reported. The default value then wins below.
            if (defaultValue != null && fixedValue != null) {
                mutuallyExclusiveAttributes("default", "fixed");
            }
            if (defaultValue != null) {
                elementDecl.setValueConstraint(new ValueConstraint(ValueConstraint.Variety.DEFAULT, defaultValue));
            } else if (fixedValue != null) {
                elementDecl.setValueConstraint(new ValueConstraint(ValueConstraint.Variety.FIXED, fixedValue));
            }

            String nillable = atts.getValue("", "nillable");
            if (nillable != null) {
                elementDecl.setNillable(parseBooleanAttribute("nillable", nillable));
            }

            String isAbstract = atts.getValue("", "abstract");
            if (isAbstract != null) {
                elementDecl.setAbstract(parseBooleanAttribute("abstract", isAbstract));
            }

            // Only extension, restriction and substitution can be blocked. blockDefault is masked
            // to these bits, so any other bits in it are dropped.
            int allowedBlock = SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION | SchemaType.DERIVATION_SUBSTITUTION;
            String block = atts.getValue("", "block");
            if (block == null) {
                elementDecl.setBlock(getXSDSchema().getBlockDefault() & allowedBlock);
            } else {
                elementDecl.setBlock(parseFinalOrBlock("block", block, allowedBlock));
            }

            int allowedFinal = SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION;
            String finalValue = atts.getValue("", "final");
            // A local element without final gets no prohibitions. finalDefault applies only to
            // top-level declarations.
            if (finalValue == null) {
                if (topLevel) {
                    elementDecl.setFinalProhibitions(getXSDSchema().getFinalDefault() & allowedFinal);
                }
            } else {
                elementDecl.setFinalProhibitions(parseFinalOrBlock("final", finalValue, allowedFinal));
            }

            if (!topLevel) {
                // A local named element is used through a particle that points at its own
                // declaration.
                elementParticle = new ElementParticle(config, this);
                elementParticle.setReference(elementDecl);
            }
        }

        // Occurrence limits belong to particles, so top-level declarations skip this.
        if (elementParticle != null) {
            String attValue = atts.getValue("", "maxOccurs");
            if (attValue != null) {
                elementParticle.setMaxOccurs(processMaxOccurs(attValue));
            }
            attValue = atts.getValue("", "minOccurs");
            if (attValue != null) {
                elementParticle.setMinOccurs(processMinOccurs(attValue));
            }
            int max = elementParticle.getMaxOccurs();
            // The bound check is skipped for an unbounded maximum. For example, minOccurs="3" with
            // maxOccurs="2" is an error.
            if (max != Particle.UNBOUNDED && elementParticle.getMinOccurs() > max) {
                error("maxOccurs must not be less than minOccurs");
            }
        }

        processId();
    }

    /**
     * Decide whether the name of a local element declaration is in the target namespace
     */

    private boolean isQualified(AttributeMap atts) throws SchemaException {
        // A top-level name, or one with an explicit targetNamespace, is always qualified.
        if (isTopLevel() || atts.getValue("", "targetNamespace") != null) {
            return true;
        }
        String form = atts.getValue("", "form");
        if (form != null) {
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
                // An invalid form is reported and treated as qualified, so processing can
                // continue.
                return true;
            }
            return form.equals("qualified");
        }
        // With no form and no elementFormDefault of "qualified", the name is unqualified.
        return "qualified".equals(getXSDSchema().getElementFormDefault());
    }

    /**
     * Get the element declaration
     * @return the element declaration; null if this xs:element is a reference
     */

    public ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the element particle
     * @return the element particle; null if this is a top-level element declaration
     */

    public ElementParticle getElementParticle() {
        return elementParticle;
    }

    /**
     * Validate this element and its children
     */
    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        String localTargetNamespace = getAttributeValue("", "targetNamespace");
        if (localTargetNamespace != null) {
            // A local targetNamespace is allowed only in XSD 1.1 and excludes form.
            if (compiler.getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
            // Only a namespace that differs from the schema's target namespace needs the further
            // local-namespace check.
            if (!localTargetNamespace.equals(getXSDSchema().getTargetNamespace())) {
                checkLocalTargetNamespace("element");
            }
        }

        // The nearest enclosing complex type or named group becomes the container; the search
        // stops at whichever comes first.
        if (elementDecl != null && !isTopLevel()) {
            AxisIterator ancIter = iterateAxis(AxisInfo.ANCESTOR);
            NodeInfo anc;
            while ((anc = ancIter.next()) != null) {
                if (anc instanceof XSDComplexType) {
                    elementDecl.setContainingComplexType(((XSDComplexType) anc).getComplexType());
                    break;
                } else if (anc instanceof XSDGroup) {
                    elementDecl.setContainingModelGroup(((XSDGroup) anc).getGroupDeclaration());
                    break;
                }
            }
        }

        // Content: annotation?, (simpleType | complexType)?, alternative*, (unique | key | keyref)*
        int stage = 0;
        // stage records the last kind of child seen: 1 annotation, 2 anonymous type, 3
        // alternative, 4 identity constraint. A child that belongs before the current stage is
        // reported. A second annotation fails the first-element check, and a second anonymous type
        // fails the ordering check.
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XSD_ANNOTATION:
                    if (stage > 0) {
                        mustBeFirstElement("annotation");
                    }
                    stage = 1;
                    break;
                case StandardNames.XS_COMPLEX_TYPE:
                case StandardNames.XS_SIMPLE_TYPE:
                    if (stage > 1) {
                        error("An anonymous type must come before any xs:alternative or identity constraint");
                    }
                    if (typeSpecified) {
                        mutuallyExclusiveElementAndAttribute(child.getLocalPart(), "type");
                    }
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(child.getLocalPart(), "ref");
                    }
                    stage = 2;
                    break;
                case 577: // xs:alternative
                    if (compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("To use xs:alternative, you must set xsdversion=1.1");
                    }
                    if (stage > 3) {
                        mustPrecede("alternative", child.getLocalPart());
                    }
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("alternative", "ref");
                    }
                    stage = 3;
                    break;
                case 599: // xs:key
                case 600: // xs:keyref
                case 625: // xs:unique
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(child.getLocalPart(), "ref");
                    }
                    stage = 4;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
     * Link the anonymous type, the type alternatives, and the identity constraints to the
     * element declaration, once the children have been processed
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // A reference has no declaration to link anything into.
        if (elementDecl == null) {
            return;
        }
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XS_COMPLEX_TYPE: {
                    UserComplexType type = ((XSDComplexType) child).getComplexType();
                    TypeReference ref = new TypeReference(type.getFingerprint(), config, this);
                    // The anonymous type is attached directly as the target, so no lookup by name
                    // is needed. It is also told which declaration contains it.
                    ref.setTarget(type);
                    elementDecl.setTypeReference(ref);
                    type.setContainingDeclaration(elementDecl.getComponentName(), true);
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: {
                    SimpleTypeDefinition type = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(type.getFingerprint(), config, this);
                    ref.setTarget(type);
                    elementDecl.setTypeReference(ref);
                    type.setContainingDeclaration(elementDecl.getComponentName(), true);
                    type.setContextComponent(elementDecl);
                    break;
                }
                case 577: // xs:alternative
                    // Alternatives and identity constraints are added in document order.
                    elementDecl.addTypeAlternative(((XSDAlternative) child).getTypeAlternative());
                    break;
                case 599: // xs:key
                case 600: // xs:keyref
                case 625: { // xs:unique
                    IdentityConstraintReference icr = ((XSDIdentityConstraint) child).getIdentityConstraint();
                    elementDecl.addIdentityConstraint(icr);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
