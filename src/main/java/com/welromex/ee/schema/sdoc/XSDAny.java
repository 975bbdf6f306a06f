package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:any element in the schema.
 * <p/>
 * <p>Representation: <any
 * id = ID
 * maxOccurs = (nonNegativeInteger | unbounded) : "1"
 * minOccurs = nonNegativeInteger : "1"
 * namespace = ((##any | ##other) | List of (anyURI | (##targetNamespace | ##local)) ) : ##any
 * notNamespace = List of (anyURI | (##targetNamespace | ##local) ) [ XSD 1.1 ]
 * notQName = List of (QName | (##defined | ##definedSibling) ) [ XSD 1.1 ]
 * processContents = (lax | skip | strict) : strict
 * {any attributes with non-schema namespace . . .}>
 * Content: (annotation?)
 * </any>
 * </p>
 */

public class XSDAny extends AnnotationParent {

    private ElementWildcard wildcard = null;

    /**
     * Constructor for XSDAny
     */
    public XSDAny() {
        super();
    }

    /**
     * Prepare the attribute list for the xs:any element.
     *
     * @throws SchemaException if any error is found that prevents compilation of the schema.
     */
    public void prepareAttributes()
            throws SchemaException {
        wildcard = new ElementWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);

        String attName;
        String attValue;

        AttributeMap atts = attributes();

        // Inside an open content element, the occurrence attributes are not allowed, so minOccurs
        // and maxOccurs are rejected as unknown attributes.
        if (getParent() instanceof XSDDefaultOpenContent || getParent() instanceof XSDOpenContent) {
            String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);

        }

        // This check runs before either attribute is processed, so both lists may still be applied
        // to the wildcard after the error is reported.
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
        attName = "maxOccurs";
        attValue = atts.getValue("", attName);
        if (attValue != null) {
            int max = processMaxOccurs(attValue);
            wildcard.setMaxOccurs(max);
        }
        attName = "minOccurs";
        attValue = atts.getValue("", attName);
        if (attValue != null) {
            int minOccurs = processMinOccurs(attValue);
            wildcard.setMinOccurs(minOccurs);
        }

        int maxOccurs = wildcard.getMaxOccurs();
        // Unbounded is never less than minOccurs. The check runs on the final
        // values, defaults included, so minOccurs="2" alone is caught when the default maxOccurs
        // is lower.
        if (maxOccurs != Particle.UNBOUNDED && wildcard.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        attName = "processContents";
        attValue = atts.getValue("", attName);
        if (attValue != null) {
            if (isProcessName(attValue)) {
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
        // The attributes are parsed whatever the language version is; the check for XSD 1.1
        // happens only here, at validation time.
        if (getAttributeValue("", "notNamespace") != null && compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
        if (getAttributeValue("", "notQName") != null && compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notQName attribute requires XSD 1.1 to be enabled");
        }
    }


    public ElementWildcard getElementWildcard() {
        return wildcard;
    }


    /**
     * Shared with XSDAnyAttribute. The test is case-sensitive and allows exactly the three
     * keywords.
     */
    protected static boolean isProcessName(String name) {
        return ("lax".equals(name) || "skip".equals(name) || "strict".equals(name));
    }



}
