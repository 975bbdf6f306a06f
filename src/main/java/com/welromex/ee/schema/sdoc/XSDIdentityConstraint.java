/*
 * Compiles xs:unique, xs:key and xs:keyref elements, in either the defining form (name) or the
 * referencing form (ref). For a definition, prepareAttributes builds a Key, Unique or KeyRef and
 * registers it with the schema by name. validate checks the selector and field children, and
 * postValidate then copies the compiled selector and fields from the XSDFieldOrSelector children
 * into the constraint. getIdentityConstraint hands out a reference object that points at the
 * constraint for definitions and carries only the name for references.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Unique;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * Saxon implementation of unique, key, and
 * keyref being a subclass of SchemaElement.
 */
public class XSDIdentityConstraint extends SchemaElement {

    /**
     * isRef and constraintName are set by prepareAttributes. identityConstraint is created only
     * for a definition; it stays null for a reference or when a keyref lacks refer.
     */
    private boolean isRef = false;
    private StructuredQName constraintName;
    private IdentityConstraint identityConstraint = null;

    /**
     * Perform attribute validation
     */

    public void prepareAttributes() throws SchemaException {

        AttributeMap atts = attributes();

        // Scan the attributes

        if (getFingerprint() == 600) { // xs:keyref
            // refer is permitted only on the form marked as keyref.
            String[] allowed = {"id", "name", "ref", "refer"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "name", "ref"};
            allowAttributes(atts, allowed);
        }

        processId();

        // ref excludes both name and refer.
        checkMutuallyExclusiveAttributes("ref", "name");
        checkMutuallyExclusiveAttributes("ref", "refer");

        StructuredQName nameCode;
        String refAtt = atts.getValue("", "ref");
        if (refAtt != null) {
            // language version 10 means XSD 1.0
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The @ref attribute cannot be used on an integrity constraint unless XSD 1.1 is enabled");
            }
            nameCode = getComponentName(refAtt, USE_DEFAULT_NS);
            isRef = true;
        } else {
            String name = atts.getValue("", "name");
            if (name == null) {
                missingAttribute("name");
                // A missing name is replaced by a generated one so the constraint can still be
                // built and registered: for example, an xs:key without a name becomes
                // saxon-error-key-name.
                name = "saxon-error-" + getLocalPart() + "-name";
            } 
            nameCode = getComponentName(name, REQUIRE_TARGET_NS);

            if (getFingerprint() == 600) { // xs:keyref
                String referAtt = atts.getValue("", "refer");
                StructuredQName referFingerprint;
                // Without refer no KeyRef is created and constraintName stays unset, so
                // getIdentityConstraint returns null for this element.
                if (referAtt == null) {
                    missingAttribute("refer");
                    return;
                }
                try {
                    referFingerprint = getComponentName(referAtt, USE_DEFAULT_NS);

                } catch (SchemaException err) {
                    // An unresolvable refer falls back to the invalid-name placeholder and still
                    // yields a KeyRef.
                    referFingerprint = StandardNames.SQ_XS_INVALID_NAME;
                    error(err.getMessage());
                }
                identityConstraint = new KeyRef(
                        (EnterpriseConfiguration) getConfiguration(), referFingerprint);
            } else if (getFingerprint() == 625) { // xs:unique
                identityConstraint = new Unique();
            } else {
                identityConstraint = new Key();
            }
            PreparedSchema schema = getSchema();
            identityConstraint.setConfiguration((EnterpriseConfiguration) getConfiguration());

            identityConstraint.setLocator(this);
            identityConstraint.setConstraintName(nameCode);
            // A name clash is reported, yet the new constraint is still added to the schema.
            if (schema.getIdentityConstraint(nameCode) != null) {
                duplicate("identity constraint", name);
            }
            schema.addIdentityConstraint(identityConstraint);
        }
        constraintName = nameCode;
    }

    public boolean isReference() {
        return isRef;
    }

    public IdentityConstraintReference getIdentityConstraint() {
        // A new reference object is built on each call. For a definition its target is the
        // constraint built in prepareAttributes; for a reference the target is left unset.
        if (constraintName == null) {
            return null;
        }
        IdentityConstraintReference ref = new IdentityConstraintReference(
                constraintName, getFingerprint(),
                (EnterpriseConfiguration) getConfiguration(), this);
        if (isRef) {
            return ref;
        }
        if (identityConstraint == null) {
            return null;
        }

        ref.setTarget(identityConstraint);

        return ref;
    }


    /**
     * Check the element-content of the element is valid
     *
     * @param compiler The compiling Schema
     * @throws net.sf.saxon.type.SchemaException if the content of the element is invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;

        // leniently, we accept xs:annotation anywhere

        for (NodeInfo child : children()) {

            switch (child.getFingerprint()) {
                // The annotation must come first; a single selector must precede all fields, and
                // fields may repeat.
                case StandardNames.XSD_ANNOTATION:
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundSelector || foundField) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case 618: // xs:selector
                    if (foundField) {
                        mustPrecede("selector", "field");
                    }
                    if (foundSelector) { // already found selector
                        duplicateElement("selector");
                    }
                    foundSelector = true;
                    break;
                case 594: // xs:field
                    foundField = true;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }

        // The ref form must have neither a selector nor a field, while a definition needs both.
        if (isRef) {
            if (foundSelector) {
                mutuallyExclusiveElementAndAttribute("selector", "ref");
            }
            if (foundField) {
                mutuallyExclusiveElementAndAttribute("field", "ref");
            }
        } else {
            // Not a ref, and is a def
            if (!foundSelector) {
                missingChildElement("selector");
            }
            if (!foundField) {
                missingChildElement("field");
            }
        }

    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Nothing is wired for references, or when prepareAttributes created no constraint.
        if (identityConstraint == null) {
           return;
        }
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case 618: // xs:selector
                    // Relies on the child's own prepareAttributes having built the selector;
                    // fields are added in document order.
                    IdentitySelector selector = ((XSDFieldOrSelector) child).getIdentitySelector();
                    identityConstraint.setSelector(selector);
                    break;
                case 594: // xs:field
                    IdentityField field = ((XSDFieldOrSelector) child).getIdentityField();
                    identityConstraint.addField(field);
                    // saxon:order on any field marks the whole constraint as ordered. On a
                    // constraint not marked as unique this is reported, but the flag is still set.
                    if (child.getAttributeValue("http://saxon.sf.net/", "order") != null) {
                        if (getFingerprint() != 625) { // xs:unique
                            error("saxon:order is allowed only on a field of xs:unique");
                        }
                        identityConstraint.setOrdered(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
