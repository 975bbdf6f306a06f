package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class represents a notation declaration in a schema
 */

public class Notation extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private StructuredQName notationName;
    private String notationSystemId;
    private String notationPublicId;

    /**
     * Constructor
     */

    public Notation(EnterpriseConfiguration config, SourceLocator locator) {
        // The constructor sets only configuration and location; name and identifiers must be set
        // before getName or getTargetNamespace are called.
        setConfiguration(config);
        setLocator(locator);
    }

    /**
     * Set the name of this notation
     */

    public void setNotationName(StructuredQName nameCode) {
        notationName = nameCode;
    }

    /**
     * Get the name of the notation
     *
     * @return the name of the notation
     */

    public StructuredQName getNotationName() {
        return notationName;
    }

    /**
     * Set the system ID of this notation (in the systemId attribute)
     */

    public void setNotationSystemId(String systemId) {
        this.notationSystemId = systemId;
    }

    /**
     * Set the public ID of this notation (in the publicId attribute)
     */
    public void setNotationPublicId(String publicId) {
        this.notationPublicId = publicId;
    }

    /**
     * Get the system ID of this notation (as supplied in the systemId attribute)
     */

    public String getNotationSystemId() {
        return notationSystemId;
    }

    /**
     * Get the public ID of this notation (as supplied in the publicId attribute)
     */

    public String getNotationPublicId() {
        return notationPublicId;
    }

    /**
     * Get the name of the notation. The name will be an NCName.
     *
     * @return the name of the notation
     */

    public String getName() {
        return notationName.getLocalPart();
    }

    /**
     * Get the target namespace of this notation declaration. This returns the empty string for the
     * non-namespace.
     *
     * @return the target namespace of the notation declaration.
     */

    public String getTargetNamespace() {
        return notationName.getURI();
    }

    /**
     * Check components for schema validity. A notation declaration is always valid.
     *
     * @param compiler the schema compiler making use of this component
     */

    @Override
    public boolean validate(SchemaCompiler compiler) {
        // A notation has no content that can be invalid, so validation always succeeds.
        return true;
    }

    /**
     * Fix up this component. A notation declaration has no references to resolve, so it is
     * simply marked as fixed up.
     *
     * @param compiler the schema compiler making use of this component
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) {
        // No references exist to resolve, so fixup always succeeds and marks the component as
        // VALIDATED.
        setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Test if this notation is the same as another notation
     *
     * @param other the other notation
     * @return true if the two notation declarations have the same name and same location
     */

    public boolean isSameDeclaration(Notation other) {
        // Different objects are the same declaration only if both the name and the location match.
        return this == other || getNotationName().equals(other.getNotationName()) && hasSameLocation(other);
    }

    /**
     * This method traverses the substance of the component and its relationships to other components
     * to ensure that it is loaded and ready for use. A notation declaration needs nothing.
     *
     * @param compiler the schema compiler making use of this component
     */
    @Override
    public void elaborate(SchemaCompiler compiler) {}


    /*
    * Serialize the notation to a SchemaModelSerializer
    */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {

        String id = serializer.getId(this, true);

        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is emitted only for a non-empty namespace.
        if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        // The public and system identifiers are each optional and are written only when set.
        if (notationPublicId != null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            serializer.emitAttribute("systemId", notationSystemId);
        }
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue("Notation Declaration");
                    case "implementation":
                        return new ObjectValue<>(Notation.this);
                    case "name":
                        return new StringValue(Notation.this.getName(), BuiltInAtomicType.NCNAME);
                    case "target namespace":
                        return new AnyURIValue(Notation.this.getTargetNamespace());
                    case "system identifier":
                        // A missing identifier is reported as the empty sequence and not as an
                        // empty URI.
                        if (Notation.this.getNotationSystemId() == null) {
                            return EmptySequence.getInstance();
                        }
                        return new AnyURIValue(Notation.this.getNotationSystemId());
                    case "public identifier":
                        if (Notation.this.getNotationPublicId() == null) {
                            return EmptySequence.getInstance();
                        }
                        return new AnyURIValue(Notation.this.getNotationPublicId());
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

}
