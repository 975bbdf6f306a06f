package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:extension element within xs:simpleContent: the complex type takes its simple content type
 * from the base type, and adds attribute declarations, an attribute wildcard, and assertions.
 */

public class XSDSimpleContentExtension extends SchemaElement {

    /**
     * Stays null when no containing complex type was found, and postValidate then does nothing.
     */
    private UserComplexType complexType = null;

    @Override
    public void prepareAttributes() throws SchemaException {
        try {
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            // The error is reported at this element, and the rest of the processing is skipped.
            error(e);
            return;
        }
        // The derivation method is recorded before the attributes are checked, so it is set even
        // if base is missing or invalid.
        complexType.setDerivationMethodName("extension");
        complexType.setRestriction(false);

        AttributeMap atts = attributes();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();

        String base = atts.getValue("", "base");
        if (base == null) {
            // With no base, no base type reference is set.
            missingAttribute("base");
        } else {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // An unresolvable base name is reported and no reference is set.
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            complexType.setBaseTypeReference(
                    new TypeReference(baseFingerprint, (EnterpriseConfiguration) getConfiguration(), this));
        }
    }

    /**
     * Validate the content: annotation?, (attribute | attributeGroup)*, anyAttribute?, assert*
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // stage: 1 annotation, 2 attributes or attribute groups, 3 anyAttribute, 4 assert. An
        // attribute arriving late is reported against whichever of anyAttribute or assert was last
        // seen.
        int stage = 0;
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XSD_ANNOTATION:
                    if (stage > 0) {
                        mustBeFirstElement("annotation");
                    }
                    stage = 1;
                    break;
                case StandardNames.XSD_ATTRIBUTE:
                case StandardNames.XSD_ATTRIBUTE_GROUP:
                    if (stage > 2) {
                        mustPrecede(child.getLocalPart(), stage == 3 ? "anyAttribute" : "assert");
                    }
                    stage = 2;
                    break;
                case StandardNames.XSD_ANY_ATTRIBUTE:
                    if (stage == 3) {
                        // Only one anyAttribute is allowed.
                        duplicateElement("anyAttribute");
                    } else if (stage > 3) {
                        mustPrecede("anyAttribute", "assert");
                    }
                    stage = 3;
                    break;
                case StandardNames.XSD_ASSERT:
                    // Assertions may repeat and close the content.
                    stage = 4;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (complexType == null) {
            return;
        }
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XSD_ATTRIBUTE:
                    // Attribute uses, group references, the wildcard and assertions are attached
                    // to the containing complex type in document order.
                    complexType.addAttributeUse(((XSDAttribute) child).getAttributeUse());
                    break;
                case StandardNames.XSD_ATTRIBUTE_GROUP:
                    complexType.addAttributeGroupReference(((XSDAttributeGroup) child).getAttributeGroupReference());
                    break;
                case StandardNames.XSD_ANY_ATTRIBUTE:
                    complexType.setAnyAttribute(((XSDAnyAttribute) child).getWildcard());
                    break;
                case StandardNames.XSD_ASSERT:
                    complexType.addAssertion(((XSDAssert) child).getAssertion());
                    break;
                default:
                    break;
            }
        }
    }
}
