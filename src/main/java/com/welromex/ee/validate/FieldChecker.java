package com.welromex.ee.validate;

import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A field checker is allocated for each field (XPath path expression) in an identity constraint.
 */

public class FieldChecker extends AbstractReceiver {

    private SelectorWatch parentWatch;
    private NamespaceResolver namespaceResolver;
    private AtomicSequence[] currentRow;
    private int column;

    private boolean active = false;
    private boolean matchElements;
    private boolean nillableElement = false;
    private NodeName elementName;
    private SchemaType elementType;
    private FastStringBuffer buffer = new FastStringBuffer(FastStringBuffer.C64);
    private Location textLocationId = null;

    /**
     * Depth of element nesting - value 0 means we are waiting to match an element whose children are relevant
     */

    int depth;

    /**
     * Create a FieldChecker.
     *
     * @param parentWatch    the constraint to which this FieldChecker contributes
     * @param selection      the pattern selecting the nodes for this field
     * @param currentRow     the current row
     * @param column         the column of the result for this field
     */

    public FieldChecker(SelectorWatch parentWatch,
                        Pattern selection,
                        AtomicSequence[] currentRow,
                        int column) {
        this.parentWatch = parentWatch;
        this.currentRow = currentRow;
        this.column = column;
        this.depth = 0;

        // Element-content handling applies only if the field pattern can select elements.
        // Attribute-only fields are fed through notifySelectedAttribute instead.
        matchElements = selection.getUType().overlaps(UType.ELEMENT);
    }

    /**
     * Set the namespace resolver for resolving any namespace prefixes in namespace-sensitive values
     *
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        // This flag is reset at each start tag and set again only by a later characters event, so
        // it reflects the latest text event.
        nillableElement = false;
        if (matchElements) {
            // Depth greater than zero means a field element is already open, so a nested start tag
            // is a child element, which a field element may not have.
            if (depth > 0) {
                // field is select element and it has child elements
                ValidationFailure ve = new ValidationFailure(
                        "An element participating as a field in a constraint cannot have child elements");
                ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                throw ve.makeException();
            }
            elementType = typeCode;
            elementName = nameCode;
            active = true;
            // The buffer is cleared only when a field element starts, so its text is collected
            // from scratch.
            buffer.setLength(0);
        }
        // Depth rises for every element, matched or not, and is always balanced by the decrement
        // in endElement.
        depth++;
    }


    /**
     * Indicate that the path selected an attribute node
     *
     * @param attribute the selected attribute
     * @param locationId info for diagnostics
     */

    public void notifySelectedAttribute(FleetingNode attribute, Location locationId) throws XPathException {

        Configuration config = getConfiguration();
        ConversionRules rules = config.getConversionRules();
        SimpleType type = (SimpleType) attribute.getSchemaType();
        CharSequence value = attribute.getStringValue();

        // Untyped attributes yield an untyped atomic field value without conversion.
        if (!type.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            AtomicSequence val;
            try {
                if (type.isNamespaceSensitive()) {
                    val = type.getTypedValue(value, namespaceResolver, rules);
                } else if (type.isAtomicType()) {
                    AtomicType prim = ((AtomicType) type).getPrimitiveItemType();
                    StringConverter converter = prim.getStringConverter(getConfiguration().getConversionRules());
                    // Conversion uses the primitive type's converter, so facets of the derived
                    // type are not applied at this point.
                    val = converter.convertString(value).asAtomic();
                    // use the shared instance of an enumeration value, if there is one
                    if (type instanceof UserAtomicType) {
                        EnumerationFacetSet en = (EnumerationFacetSet) ((UserAtomicType) type).getFacet(EnumerationFacetSet.class);
                        if (en != null) {
                            // Replacing the value with the shared enumeration instance lets equal
                            // values share one object, which may make key comparisons cheaper.
                            val = en.getSharedInstance(val);
                        }
                    }
                } else {
                    val = type.getTypedValue(value, namespaceResolver, rules);
                }
            } catch (XPathException e) {
                // Conversion failures are rethrown as validation errors instead of plain dynamic
                // errors.
                throw new ValidationException(e);
            }

            parentWatch.addFieldValue(currentRow, column, val, false, locationId);
        } else {
            parentWatch.addFieldValue(currentRow, column, new UntypedAtomicValue(value.toString()), false, locationId);
        }
    }

    /**
     * Notify character data
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties)
            throws XPathException {
        // Only text directly inside the selected element, at depth 1, forms the field value.
        if (active && matchElements && depth == 1) {
            buffer.cat(chars);
        }
        // Bit 512 of the text properties records nil status, which is passed on with the field
        // value.
        nillableElement = ReceiverOption.contains(properties, 512);
        textLocationId = locationId;
    }

    /**
     * Notify the end of an element; for a selected element, add its typed value as a field value
     */

    @Override
    public void endElement() throws XPathException  {
        // Depth is 1 only at the end tag of the field element itself, because any child element
        // would already have raised an error in startElement.
        if (active && matchElements && depth == 1) {
            SchemaType eltype = elementType;
            AtomicSequence val;
            // A missing type or xs:anySimpleType makes the value untyped atomic, with no
            // conversion and no error.
            if (eltype != null && !(eltype instanceof AnySimpleType)) {
                final SchemaType contentType;
                if (eltype instanceof ComplexType) {
                    if (!((ComplexType) eltype).isSimpleContent()) {
                        ValidationFailure err = new ValidationFailure(
                                "The value of a field participating in an identity constraint " +
                                        "must have a simple type, or a complex type with simple content. Element " +
                                        elementName.getDisplayName() + " has type " + eltype.getDescription());
                        err.setConstraintReference(1, "cvc-identity-constraint", "3");
                        throw err.makeException();
                    }
                    contentType = ((ComplexType) eltype).getSimpleContentType();
                } else {
                    contentType = eltype;
                }
                assert contentType != null;
                // xs:string is taken as a fast path that skips whitespace and facet processing.
                if (contentType.getFingerprint() == StandardNames.XS_STRING) {
                    val = StringValue.makeStringValue(buffer.toString());

                } else if (((SimpleType) contentType).isNamespaceSensitive()) {
                    val = ((SimpleType) contentType)
                        .getTypedValue(buffer, namespaceResolver, getConfiguration().getConversionRules());
                } else if (contentType.isAtomicType()) {
                    // atomic non-namespace-sensitive types, use fast path
                    AtomicType prim = ((AtomicType) contentType).getPrimitiveItemType();
                    StringConverter converter = prim.getStringConverter(getConfiguration().getConversionRules());
                    val = converter.convertString(buffer).asAtomic();
                    // use the shared instance of an enumeration value, if there is one
                    if (contentType instanceof UserAtomicType) {
                        EnumerationFacetSet en = (EnumerationFacetSet) ((UserAtomicType) contentType).getFacet(EnumerationFacetSet.class);
                        if (en != null) {
                            val = en.getSharedInstance(val);
                        }
                    }
                } else {
                    // the remaining (list or union) types that are non-namespace-sensitive, use this slower path
                    val = ((SimpleType) contentType).getTypedValue(buffer, namespaceResolver, getConfiguration().getConversionRules());
                }
            } else {
                val = new UntypedAtomicValue(buffer.toString());
            }
            // The location passed is that of the last text event. It is null if no text was ever
            // seen.
            parentWatch.addFieldValue(currentRow, column, val, nillableElement, textLocationId);
        }
        depth--;
    }


    /**
     * Mark this field checker as inactive
     */

    @Override
    public void close() {
        // After close, no later element events produce field values, although depth tracking
        // continues.
        active = false;
    }


    /**
     * Ask whether this Receiver (or the next Receiver in the pipeline) makes use of the type annotations
     * supplied on element and attribute events. This implementation returns true, because the
     * type annotations determine how field values are computed.
     */

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }
}
