package com.welromex.ee.validate;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;

/**
 * SkipValidator is used to insert elements and attributes when schema-validation="skip".
 * It sets the type annotations to xs:untyped and xs:untypedAtomic, and adjusts the
 * ID, IDREF and nilled properties of elements and attributes.
 */
public class SkipValidator extends ContentValidator {

    private boolean stripIdProperty = false;
    private TypeHierarchy typeHierarchy;

    public SkipValidator(Receiver receiver) {
        super(receiver);
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // In XQuery mode ID and IDREF properties are removed rather than derived from the incoming
        // type annotation.
        stripIdProperty = pipe.getHostLanguage() == HostLanguage.XQUERY;
        typeHierarchy = pipe.getConfiguration().getTypeHierarchy();
    }

    /**
     * Get the schema type (return null, this class does no validation)
     */

    @Override
    public SchemaType getSchemaType() {
        return null;
    }

    @Override
    protected ConstraintChecker getConstraintChecker() {
        return null;
    }


    /**
     * Notify the start of an element. The SkipValidator changes the type to xs:untyped, marks it as
     * ID or IDREF where appropriate (depending on the mode), and clears the NILLED property.
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties) throws XPathException {

        // Stripping ID typing means: do not mark attributes and elements as ID or IDREF,
        // and remove any existing is-id and is-idref properties from attributes
        // 0x800 = is-id, 0x1000 = is-idref, 0x2000 = id/idref already checked, 0x10 = nilled
        int elementProperties = properties;
        // Properties are derived only once: an untyped element carries no ID typing, and the
        // 0x2000 bit means an earlier stage already did this work.
        if (!stripIdProperty && type != Untyped.getInstance() && !ReceiverOption.contains(properties, 0x2000)) {
            if (type.isIdType()) {
                elementProperties |= 0x800;
            } else if (type.isIdRefType()) {
                elementProperties |= 0x1000;
            }
            // Set even when the type is neither ID nor IDREF, so later stages do not recompute it.
            elementProperties |= 0x2000;
        }
        // Nilled property is stripped
        elementProperties &= ~0x10;

        AttributeMap newAtts;

        try {
            // The apply callback cannot throw a checked exception, so failures arrive wrapped as
            // UncheckedXPathException and are unwrapped below.
            newAtts = attributes.apply(att -> {
                int prop = att.getProperties();
                if (!stripIdProperty && !ReceiverOption.contains(prop, 0x2000)) {
                    SimpleType attType = att.getType();
                    if (attType.isIdType()) {
                        prop |= 0x800;
                    } else if (attType.isIdRefType()) {
                        prop |= 0x1000;
                    }
                    prop |= 0x2000;
                }
                // Clearing both 0x800 and 0x1800 (is-id and is-idref) while setting 0x2000 stops
                // any later stage from re-deriving ID status.
                if (stripIdProperty) {
                    prop &= ~0x1800;
                    prop |= 0x2000;
                }
                // The name, value and location are kept; only the annotation becomes
                // xs:untypedAtomic, after the ID flags were taken from the old type above.
                return new AttributeInfo(att.getNodeName(),
                        BuiltInAtomicType.UNTYPED_ATOMIC,
                        att.getValue(),
                        att.getLocation(),
                        prop);
            });
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }

        // The original type argument is dropped; it was only used to compute the ID flags.
        nextReceiver.startElement(elemName, Untyped.getInstance(), newAtts, namespaces, location, elementProperties);
    }

    /**
     * Get the validator which is used to validate the content of this
     * element. This validator is used for the children as well.
     */

    @Override
    protected ContentValidator getChildValidator() {
        // The same validator handles every descendant, so the whole subtree is stripped of typing.
        return this;
    }


    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        // Nodes are decomposed into events so that each element and attribute passes through
        // startElement and is re-annotated; atomic items pass through unchanged.
        if (item instanceof NodeInfo) {
            decompose(item, locationId, copyNamespaces);
        } else {
            nextReceiver.append(item, locationId, copyNamespaces);
        }
    }
}
