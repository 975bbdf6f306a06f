package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CheckSumFilter;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * Class to serialize the schema component model as XML. Referenced components are identified
 * by a generated id ("C" followed by a number); components that are referenced but not yet
 * serialized are queued and written after the top-level components.
 */

public class SchemaModelSerializer {

    /**
     * Head of the output chain built by the constructor; endElement writes straight to it, while
     * every other event goes through cco.
     */
    private Receiver receiver;
    private ComplexContentOutputter cco;
    private EnterpriseConfiguration config;
    /**
     * Components that were given an id by getId(component, false) but are not yet written.
     * serialize drains this queue after the top-level components, oldest first.
     */
    private LinkedList<SchemaComponent> pendingComponents = new LinkedList<SchemaComponent>();
    /**
     * Keyed on object identity, so two distinct components that compare equal still get separate
     * ids.
     */
    private IdentityHashMap<SchemaComponent, String> componentToIdMap = new IdentityHashMap<SchemaComponent, String>(200);
    /**
     * The values are placeholders. Only the presence of a key matters, because serializeComponent
     * tests get() against null.
     */
    private IdentityHashMap<SerializableSchemaComponent, String> serializedComponents = new IdentityHashMap<SerializableSchemaComponent, String>(200);
    /**
     * Ids are issued in call order: the first is "C0", then "C1", and so on.
     */
    private int nextComponent = 0;
    private NamespaceMap namespaceMap = NamespaceMap.emptyMap();
    /**
     * True from startElement until a child element starts or endElement is called. Attributes may
     * only be emitted while it is true.
     */
    private boolean inStartTag = false;

    /**
     * Create a SchemaModelSerializer and initialize it to generate serialized events
     * @param config The Saxon Configuration
     * @param out the Receiver to which events are sent
     */

    public SchemaModelSerializer(Configuration config, Receiver out) {
        config.checkLicensedFeature(1, "schema processing", -1);
        // Throws ClassCastException if the configuration is not an EnterpriseConfiguration.
        this.config = (EnterpriseConfiguration)config;
        // Events flow cco -> CheckSumFilter -> NamespaceReducer -> out. The checksum therefore
        // covers events as cco produces them, before namespace reduction.
        NamespaceReducer reducer = new NamespaceReducer(out);
        receiver = new CheckSumFilter(reducer);
        cco = new ComplexContentOutputter(receiver);
    }

    /**
     * Serialise the schema model for this configuration.
     * The model is taken from the "SuperSchema", which contains all the components known to the
     * configuration.
     * @throws XPathException if a failure occurs writing the model
     */

    public void serialize() throws XPathException {
        cco.open();
        cco.startDocument(0);
        startElement("schema");
        // This value changes on every run, so two serializations of the same model never match
        // byte for byte, and neither do their checksums.
        emitAttribute("generatedAt", DateTimeValue.getCurrentDateTime(null).getStringValue());
        emitAttribute("xsdVersion", config.getConfigurationProperty(Feature.XSD_VERSION));
        String dmk = config.getLicenseFeature("DMK");
        if (dmk != null) {
            emitAttribute("dmk", dmk);
        }

        PreparedSchema schema = config.getSuperSchema();
        for (Iterator iter = schema.iterateTypes(); iter.hasNext();) {
            SchemaType type = (SchemaType)iter.next();
            // getId rejects a SimpleTypeDefinition, so it is swapped for its working type here. A
            // null working type fails the instanceof test below.
            if (type instanceof SimpleTypeDefinition) {
                type = ((SimpleTypeDefinition)type).getWorkingType();
                // if there is no working type, the type is skipped
            }
            if (type instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent)type);
            }
        }
        // The order of these loops fixes the document order: types, elements, attributes, model
        // groups, attribute groups, then notations.
        for (Iterator iter = schema.iterateElementDeclarations(); iter.hasNext();) {
            ElementDecl decl = (ElementDecl)iter.next();
            serializeComponent(decl);
        }
        for (Iterator iter = schema.iterateAttributeDeclarations(); iter.hasNext();) {
            AttributeDecl decl = (AttributeDecl)iter.next();
            serializeComponent(decl);
        }
        for (Iterator iter = schema.iterateModelGroups(); iter.hasNext();) {
            ModelGroupDefinition decl = (ModelGroupDefinition)iter.next();
            serializeComponent(decl);
        }
        for (Iterator iter = schema.iterateAttributeGroups(); iter.hasNext();) {
            AttributeGroupDecl decl = (AttributeGroupDecl)iter.next();
            serializeComponent(decl);
        }
        for (Iterator iter = schema.iterateNotations(); iter.hasNext();) {
            Notation decl = (Notation)iter.next();
            serializeComponent(decl);
        }


        // Then generate subcomponents encountered in first-level components

        while (!(pendingComponents.isEmpty())) {
            // Serializing the head can call getId, which appends to this queue, so the loop runs
            // until no new references appear. The head is removed only after it is written. A
            // component already written at top level is skipped by serializeComponent.
            SerializableSchemaComponent component = (SerializableSchemaComponent)pendingComponents.getFirst();
            serializeComponent(component);
            pendingComponents.removeFirst();
        }

        endElement();   // end element schema
        // receiver is assigned only in the constructor, always as a CheckSumFilter, so this test
        // always passes.
        if (receiver instanceof CheckSumFilter) {
            int c =((CheckSumFilter)receiver).getChecksum();
            // The checksum is taken before this instruction is emitted, so the instruction itself
            // is not covered. It sits after the root element's end tag.
            cco.processingInstruction("\u03A3", Integer.toHexString(c), Loc.NONE, 0);
        }
        cco.endDocument();
        cco.close();


    }

    /**
     * Start an output element in the schema component model namespace.
     *
     * @param elementName the local name of the element
     */

    public void startElement(String elementName) throws XPathException {
        // The parent's start tag is still open. It is closed here so this element becomes its
        // content, and no more attributes can be added to the parent after this.
        if (inStartTag) {
            emitPendingNamespaces();
            cco.namespace("", "", 0);
            cco.startContent();
        }
        inStartTag = true;
        // Every element uses the scm prefix and the same namespace; only the local name varies.
        NodeName nc = new FingerprintedQName("scm", "http://ns.welromex.com/schema-component-model", elementName);
        cco.startElement(nc, Untyped.getInstance(), Loc.NONE, 0);
    }

    /**
     * Write an end element tag.
     */

    public void endElement() throws XPathException {
        // An element without children still has its start tag open, and content must be started
        // before the end tag.
        if (inStartTag) {
            emitPendingNamespaces();
            cco.startContent();
            inStartTag = false;
        }
        receiver.endElement();
    }

    /**
     * Write the namespace bindings collected since the last start tag was closed, then clear them.
     */

    private void emitPendingNamespaces() throws XPathException {
        for (NamespaceBinding binding : namespaceMap) {
            cco.namespace(binding.getPrefix(), binding.getURI(), 0);
        }
        namespaceMap = NamespaceMap.emptyMap();
    }

    /**
     * Output namespace declarations for a set of namespaces currently in scope
     */

    public void emitNamespaceContext(NamespaceResolver resolver) {
        // NamespaceMap.put returns a new map, hence the reassignment. A prefix seen again is
        // rebound to the latest URI.
        for (Iterator iter=resolver.iteratePrefixes(); iter.hasNext();) {
            String prefix = (String)iter.next();
            String uri = resolver.getURIForPrefix(prefix, false);
            namespaceMap = namespaceMap.put(prefix, uri);
        }
    }

    /**
     * Output a namespace declaration for a given prefix/URI pair
     */

    public void declareNamespace(String prefix, String uri) throws XPathException {
        namespaceMap = namespaceMap.put(prefix, uri);
    }



    /**
     * Emit an attribute without a namespace.
     * All attributes other than "xml:base" will be output with an empty namespace.
     *
     * @param attributeName the attribute name as a lexical QName
     * @param value the value to be given to the attribute
     */

    public void emitAttribute(String attributeName, String value) throws XPathException {
        // Called after a child element has started, or after endElement, this throws rather than
        // attaching the attribute to the wrong element.
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        NodeName nc;
        // Only the exact string "xml:base" is placed in the XML namespace. Every other name is
        // used, as written, as a no-namespace name.
        if (attributeName.equals("xml:base")) {
            nc = XML_BASE;
        } else {
            nc = new NoNamespaceName(attributeName);
        }
        cco.attribute(nc, BuiltInAtomicType.UNTYPED_ATOMIC, value, Loc.NONE, 0);
    }

    /**
     * Built once and shared by every xml:base attribute.
     */
    private static FingerprintedQName XML_BASE =
            new FingerprintedQName("xml", "http://www.w3.org/XML/1998/namespace", "base", 385);


    /**
     * Inform the SchemaModelSerializer that a component has been serialized by other means (e.g.
     * a reference represents a globally-named component which is serialized elsewhere)
     * @param component the component to be notified as having been serialized.
     */

    public void setIsSerialized(SerializableSchemaComponent component) {
        // Any non-null value marks the component as written, so serializeComponent skips it even
        // if it is queued.
        serializedComponents.put(component, "");
    }

    /**
     * Get an id for the schema component and, unless the id is requested by the component itself,
     * add it to the pending queue so that it is serialized later.
     * @throws IllegalStateException if the component is an unresolved SimpleTypeDefinition or an AttributeUse
     * @throws UnsupportedOperationException if the component is not serializable
     */
    public String getId(SchemaComponent component, boolean forSelf) {
        // Certain SchemaNodes we can't handle directly
        if (component instanceof SimpleTypeDefinition) {
            // A SimpleTypeDefinition must be replaced by its working type before an id is
            // requested, as serialize does.
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        } else
        if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        }
        if(component instanceof SerializableSchemaComponent) {
            // A repeat request returns the same id and does not queue the component again, so each
            // component is queued at most once.
            String existing = componentToIdMap.get(component);
            if(existing!=null) {
                return existing;
            }
            String id = "C" + nextComponent++;
            componentToIdMap.put(component, id);
            // A component asking for its own id is being written at this moment, so it is not
            // queued.
            if (!forSelf)
                pendingComponents.add(component);
            return id;
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    /**
     * Serialize a component, unless it has already been serialized
     * @param component the component to be serialized
     */

    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        // The component is marked only after serialize returns. If serialize throws, the component
        // stays unmarked.
        if (serializedComponents.get(component) == null) {
            component.serialize(this);
            serializedComponents.put(component, "");
        }
    }

    /**
     * Generate event representation of a typed value
     * @param value the typed value
     */

    public void emitTypedValue(AtomicSequence value) throws XPathException {
        // One item element is written per atom; an empty sequence writes nothing.
        for (AtomicValue atom : value) {
            startElement("item");
            // The primitive type is recorded, not the atom's own type, so a value of a derived
            // type is labelled with its primitive ancestor.
            AtomicType type = atom.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", atom.getStringValue());
            // The lexical value of a QName does not carry its namespace URI, so the URI is written
            // separately.
            if (atom instanceof QualifiedNameValue) {
                emitAttribute("namespace", ((QualifiedNameValue)atom).getNamespaceURI());
            }
            endElement();
        }
    }

    /**
     * Construct a reference to a type. For built-in types, the reference is built by
     * prefixing the name of the type with "#". For user-defined types (which may be anonymous),
     * the reference is the component id.
     *
     * @param type the relevant SchemaType.
     * @return the type reference
     */

    /*@NotNull*/
    public String getTypeLink(SchemaType type) {
        // A user-defined type gets an id such as "C7" and is queued if new. Any other type gets
        // "#" followed by its name.
        if (type instanceof UserSimpleType || type instanceof UserComplexType) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }


}
