/*
 * Compiles an xs:list into the containing SimpleTypeDefinition, and its methods must run in order.
 * prepareAttributes marks the derivation as list, turns itemType into a TypeReference, and
 * compiles an optional saxon:separator regular expression as the token separator. validate checks
 * the children against the itemType flag set earlier: at most one annotation, placed before at
 * most one simpleType, and an item type supplied by the attribute or the child but not both.
 * postValidate runs once the nested simpleType is compiled and points the item type reference
 * straight at its definition.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element representing an xs:list operation within the definition of a simpletype.
 */
public class XSDList extends SchemaElement {
    private SimpleTypeDefinition typeDefinition;
    /**
     * Set only by prepareAttributes and read by validate, which needs it to report an itemType
     * attribute together with a simpleType child, or neither.
     */
    private boolean foundItemType = false;

    /**
     * Validate the attributes on an element node.
     *
     * @throws SchemaException if invalid attributes are found
     */

    public void prepareAttributes() throws SchemaException {

        typeDefinition = getContainingSimpleType();
        // Recorded before the attribute checks, so the type is marked as a list even when later
        // attributes are in error.
        typeDefinition.setDerivationMethodName("list");

        AttributeMap atts = attributes();
        String[] allowed = {"id", "itemType"};
        allowAttributes(atts, allowed);

        processId();

        String itemTypeName = atts.getValue("", "itemType");

        if (itemTypeName != null) {
            foundItemType = true;
            int itemTypeFingerprint;
            try {
                // If the name cannot be resolved, the error is reported and no reference is set.
                // foundItemType stays true, so validate does not also report a missing item type.
                itemTypeFingerprint = getFingerprint(itemTypeName, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // Two specific fingerprints only produce a warning, while xs:anySimpleType,
            // xs:untypedAtomic and xs:untyped produce an error. In every case the reference below
            // is still stored, so compilation goes on.
            if (itemTypeFingerprint == 634 || itemTypeFingerprint == 633) {
                    warning("Type " + itemTypeName + " is recognized by Saxon but is not interoperable");
            } else if (itemTypeFingerprint == StandardNames.XS_ANY_SIMPLE_TYPE || itemTypeFingerprint == StandardNames.XS_UNTYPED_ATOMIC || itemTypeFingerprint == StandardNames.XS_UNTYPED) {
                    error("Type " + itemTypeName + " cannot be used as an item type");
            }
            TypeReference typeRef = new TypeReference(itemTypeFingerprint, (EnterpriseConfiguration)getConfiguration(), this);
            typeDefinition.setItemTypeReference(typeRef);
        }

        // The attribute is in the Saxon namespace and is compiled with XSD 1.1 regex syntax and no
        // flags.
        String separator = atts.getValue(NamespaceConstant.SAXON, "separator");
        if (separator != null) {
            List<String> warnings = new ArrayList<String>();
            try {
                RegularExpression regex = getConfiguration().compileRegularExpression(separator, "", "XSD11", warnings);
                // For example ",*" matches the empty string and is rejected, while ",+" is
                // accepted. The error is reported, but the expression is still installed below.
                if (regex.matches("")) {
                    error("The regular expression in saxon:separator must not be one that matches a zero-length string");
                }
                // Messages collected by the regex compiler are passed on as schema warnings.
                for (String message : warnings) {
                    warning(message);
                }
                typeDefinition.setTokenSeparator(regex);
            } catch (XPathException e) {
                error("Error in saxon:separator regular expression: " + e.getMessage());
            }
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        for (NodeInfo child: children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XSD_ANNOTATION:
                    // The order check comes first, so an annotation after a simpleType reports the
                    // ordering problem as well as any duplicate.
                    if (foundSimpleType) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;

                case StandardNames.XS_SIMPLE_TYPE:
                    if (foundItemType) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                    }
                    if (foundSimpleType) {
                        duplicateElement("simpleType");
                    }
                    foundSimpleType = true;
                    break;

                default:
                    illegalElement(child);
            }
        }
        // Both present is reported above as mutual exclusion; neither present is reported here.
        if (!foundItemType && !foundSimpleType) {
            String err = "A <list> element must either have an @itemType attribute or a <simpleType> child";
            error( err);
        }
    }

    /**
     * Runs only for a simpleType child. The target is set directly from the compiled definition,
     * so no later lookup by fingerprint is needed, and any reference set by prepareAttributes is
     * replaced.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Ensure that any nested simpleType points to the fingerprint of the available SimpleTypeDefinition
        for (NodeInfo child : children()) {
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                SimpleTypeDefinition itemType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                TypeReference typeRef = new TypeReference(itemType.getFingerprint(), (EnterpriseConfiguration)getConfiguration(), (XSDSimpleType)child);
                typeRef.setTarget(itemType);
                typeDefinition.setItemTypeReference(typeRef);
            }
        }
    }
}
