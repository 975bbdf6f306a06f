package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ExplicitTimezoneFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.type.SchemaException;

/**
 * Facet Element in Schema
 */
public class XSDFacet extends AnnotationParent {

    private Facet facet = null;

    /**
     * Perform attribute validation
     */

    public void prepareAttributes() throws SchemaException {

        AttributeMap atts = attributes();

        // Scan the attributes

        // id id #IMPLIED

        // value value #REQUIRED
        // fixed %boolean; "false"

        if (getLocalPart().equals("enumeration") || getLocalPart().equals("pattern")) {
            // Enumeration and pattern facets take no "fixed" attribute, so it is reported as not
            // allowed here rather than ignored.
            String[] allowed = {"id", "value"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"fixed", "id", "value"};
            allowAttributes(atts, allowed);
        }

        String value = atts.getValue("", "value");
        if (value == null) {
            if (getLocalPart().equals("distinct")) {
                // for the distinct facet a value of "true" is implied
                value = "true";
            } else {
                // Parsing carries on with an empty value after reporting the error, so later facet
                // checks still run and can report further problems.
                missingAttribute("value");
                value = "";
            }
        }

        // If the facet cannot be built, facet stays null and the method returns before anything
        // dereferences it; callers of getFacet must allow for null.
        try {
            facet = Facet.makeFacet(getLocalPart(), value, getSchema().getConfiguration(), makeNamespaceContext());
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }

        // read the saxon:message attribute containing a validation message

        String message = atts.getValue("http://saxon.sf.net/", "message");
        if (message != null) {
            facet.setMessage(message);
        }

        // Saxon extension: read the saxon:flags attribute of a pattern facet

        if (facet instanceof PatternFacet) {
            String flags = atts.getValue("http://saxon.sf.net/", "flags");
            if (flags != null) {
                ((PatternFacet)facet).setFlags(flags);
            }

            // Compile warnings are collected and reported after compiling, and they are reported
            // even when compilation raised an error.
            List<String> warnings = new ArrayList<String>();
            try {
                ((PatternFacet)facet).compile(warnings);
            } catch (SchemaException e) {
                error(e.getMessage());
            }
            for (String s : warnings) {
                warning(s);
            }
        }

        String fixedAtt = atts.getValue("", "fixed");
        boolean fixed = false;
        if (fixedAtt != null) {
            fixed = parseBooleanAttribute("fixed", fixedAtt);
        }

        // The facet is always given an explicit fixed flag, false when the attribute is absent, so
        // a facet object is never left with an undefined setting.
        facet.setFixed(fixed);

        processId();
    }

    /**
     * Perform element-level checks
     *
     * @param compiler The compiling Schema
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);

        // language version 10 means XSD 1.0
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            // This check is made in validate rather than prepareAttributes because the language
            // version is read from the compiler passed in here.
            if (facet instanceof ExplicitTimezoneFacet) {
                error("Timezone facet requires XSD 1.1 to be enabled");
            }
        }

    }

    /**
     * Get the corresponding Facet
     *
     * @return the newly created Facet object
     */

    public Facet getFacet() {
        return facet;
    }
}
