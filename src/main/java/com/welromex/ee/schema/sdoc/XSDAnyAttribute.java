package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:anyAttribute element in the schema tree.
 * <p/>
 * XML Representation Summary: xs:anyAttribute Element Information Item
 * <anyAttribute
 *   id = ID
 *   namespace = ((##any | ##other) | List of (anyURI | (##targetNamespace | ##local)) ) : ##any
 *   processContents = (lax | skip | strict) : strict
 *   {any attributes with non-schema namespace . . .}>
 *   Content: (annotation?)
 * </anyAttribute>
 * </p>
 */

public class XSDAnyAttribute extends AnnotationParent {

    private AttributeWildcard wildcard = null;

    /**
     * Constructor for XSDAnyAttribute
     */
    public XSDAnyAttribute() {
        super();
    }

    /**
     * Prepare the attribute list for the xs:anyAttribute element.
     *
     * @throws SchemaException if any error is found that prevents compilation of the schema.
     */
    public void prepareAttributes()
            throws SchemaException {
        wildcard = new AttributeWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);

        String attValue;

        AttributeMap atts = attributes();
        // Unlike xs:any, there is no occurrence attribute here, since an attribute wildcard has no
        // minOccurs or maxOccurs.
        String[] allowed = {"id", "namespace", "notNamespace",  "notQName", "processContents"};
        allowAttributes(atts, allowed);

        checkMutuallyExclusiveAttributes("namespace", "notNamespace");


        attValue = atts.getValue("", "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, wildcard.getWildcard());
        }
        attValue = atts.getValue("", "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, wildcard.getWildcard());
        }
        attValue = atts.getValue("", "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            if (XSDAny.isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }

        processId();

    }

    /**
     * Validate this element.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if any error is found that prevents compilation of the schema.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // Only notNamespace is checked against the language version here; notQName is accepted and
        // applied under XSD 1.0 without an error.
        if (getAttributeValue("", "notNamespace") != null && compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
    }

    public AttributeWildcard getWildcard() {
        return wildcard;
    }
}
