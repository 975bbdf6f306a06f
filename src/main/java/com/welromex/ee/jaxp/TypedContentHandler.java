package com.welromex.ee.jaxp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.validation.TypeInfoProvider;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import org.w3c.dom.TypeInfo;

/**
 * A ContentHandlerProxy placed at the end of a validation pipeline: it passes the validated events
 * to the application's ContentHandler, and keeps the type annotations of the current element and
 * its attributes so that they can be obtained through a JAXP TypeInfoProvider.
 */

public class TypedContentHandler extends ContentHandlerProxy {

    private SchemaType elementType;
    /**
     * Stack of the types of the open elements, so that endElement can report the type of the
     * element it ends.
     */
    private final Deque<SchemaType> openElementTypes = new ArrayDeque<>();
    /**
     * Attributes of the most recently started element, copied so the provider can answer by index.
     * They stay until the next startElement or endElement, which clears them.
     */
    private final List<AttributeInfo> attributes = new ArrayList<>();

    private final TypeInfoProvider provider = new TypeInfoProvider() {
        @Override
        public TypeInfo getElementTypeInfo() {
            // Before the first startElement no type is known, and null is returned.
            return elementType == null ? null : new SchemaTypeInfo(elementType);
        }

        @Override
        public TypeInfo getAttributeTypeInfo(int index) {
            // index follows the order of the AttributeMap given to startElement. An index out of
            // range throws IndexOutOfBoundsException from the list.
            return new SchemaTypeInfo(attributes.get(index).getType());
        }

        @Override
        public boolean isIdAttribute(int index) {
            return attributes.get(index).getType().isIdType();
        }

        @Override
        public boolean isSpecified(int index) {
            // attributes added by validation carry property 8, which marks a defaulted value
            return (attributes.get(index).getProperties() & 8) == 0;
        }
    };

    /**
     * Get the TypeInfoProvider giving the type of the element being started or ended, and during
     * startElement the types of its attributes
     *
     * @return the TypeInfoProvider
     */

    public TypeInfoProvider getTypeInfoProvider() {
        return provider;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // The type is set before forwarding, so the application's startElement sees this element's
        // type.
        elementType = type;
        openElementTypes.push(type);
        this.attributes.clear();
        for (AttributeInfo att : attributes) {
            this.attributes.add(att);
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // The popped type belongs to the element being ended, so the application's endElement sees
        // it. An endElement with no matching startElement makes pop() throw
        // NoSuchElementException.
        elementType = openElementTypes.pop();
        attributes.clear();
        super.endElement();
    }

    /**
     * A DOM TypeInfo for a schema type
     */

    private static class SchemaTypeInfo implements TypeInfo {

        private final SchemaType type;

        SchemaTypeInfo(SchemaType type) {
            this.type = type;
        }

        @Override
        public String getTypeName() {
            // Anonymous types have no name in a DOM TypeInfo, so both the name and the namespace
            // are null for them.
            return type.isAnonymousType() ? null : type.getName();
        }

        @Override
        public String getTypeNamespace() {
            return type.isAnonymousType() ? null : type.getTargetNamespace();
        }

        @Override
        public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
            // The walk goes up the base types and stops at a type that is its own base, or at a
            // null base. The type itself is never compared, only its ancestors. A derivationMethod
            // of 0 accepts any step; otherwise every step must have one of the given method bits.
            // For example, asking for restriction only fails at the first step made by extension.
            for (SchemaType t = type; t != null && t.getBaseType() != t; t = t.getBaseType()) {
                SchemaType base = t.getBaseType();
                if (base == null || (derivationMethod != 0 && (t.getDerivationMethod() & derivationMethod) == 0)) {
                    return false;
                }
                // A null namespace argument and a null target namespace both count as no
                // namespace.
                if (!base.isAnonymousType() && typeNameArg.equals(base.getName())
                        && (typeNamespaceArg == null ? "" : typeNamespaceArg).equals(
                                base.getTargetNamespace() == null ? "" : base.getTargetNamespace())) {
                    return true;
                }
            }
            return false;
        }
    }
}
