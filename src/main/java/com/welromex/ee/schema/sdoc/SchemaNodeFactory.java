package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * The node factory used when a schema document is built as a linked tree: it makes, for each
 * element in the XML Schema namespace (and for saxon:preprocess), an instance of the
 * {@link SchemaElement} subclass that represents that kind of element. Elements in other
 * namespaces, and all elements within xs:appinfo and xs:documentation, become ordinary elements.
 * The factory also holds what the elements of one schema document share: the schema compiler,
 * the pipeline, the element that referred to the document, and the table of id values.
 */

public class SchemaNodeFactory implements NodeFactory {

    private final SchemaCompiler compiler;
    private final PipelineConfiguration pipe;
    private final SchemaElement referrer;
    /**
     * One factory serves one schema document, so id values must be unique within a document, not
     * across the whole schema.
     */
    private final Map<String, SchemaElement> ids = new HashMap<>();

    /**
     * Create a node factory for one schema document
     * @param compiler the schema compiler
     * @param pipe the pipeline configuration
     * @param referrer the xs:include, xs:import, xs:redefine or xs:override element that refers to
     * this schema document, or null if it is a top-level schema document
     */

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        this.referrer = referrer;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Register an id value appearing on an element of the schema document
     * @param id the id value
     * @param element the element carrying the id attribute
     * @return null if the id is valid and not already in use; otherwise an exception describing the problem
     */

    public SchemaException registerId(String id, SchemaElement element) {
        // The problem is returned rather than thrown, so the caller decides how to report it.
        if (!NameChecker.isValidNCName(id)) {
            return new SchemaException("The id attribute value " + Err.wrap(id, Err.VALUE) + " is not a valid NCName");
        }
        // The first element to use an id keeps it; a duplicate is never stored.
        if (ids.containsKey(id)) {
            return new SchemaException("Duplicate id attribute value " + Err.wrap(id, Err.VALUE) + " in schema document");
        }
        ids.put(id, element);
        return null;
    }

    @Override
    public ElementImpl makeElementNode(NodeInfo parent, NodeName elementName, SchemaType elementType,
                                       boolean isNilled, AttributeMap attlist, NamespaceMap namespaces,
                                       PipelineConfiguration pipe, Location location, int sequence) {
        ElementImpl element = null;
        // Elements nested in foreign content (such as xs:appinfo) are never schema elements
        if (parent == null || parent.getNodeKind() == Type.DOCUMENT || parent instanceof SchemaElement) {
            if (elementName.hasURI(NamespaceConstant.SCHEMA)) {
                element = makeSchemaElement(elementName.getLocalPart(), parent);
            } else if (elementName.hasURI(NamespaceConstant.SAXON)) {
                // Any other element in the Saxon namespace becomes an ordinary element.
                switch (elementName.getLocalPart()) {
                    case "preprocess":
                        element = new SaxonPreprocess();
                        break;
                    case "distinct":
                    case "order":
                        // saxon:distinct and saxon:order are represented as facets.
                        element = new XSDFacet();
                        break;
                    default:
                        break;
                }
            }
        }
        if (element == null) {
            element = new ElementImpl();
        } else {
            ((SchemaElement) element).setSchemaNodeFactory(this);
        }
        element.initialise(elementName, elementType, attlist, parent, sequence);
        return element;
    }

    private SchemaElement makeSchemaElement(String localName, NodeInfo parent) {
        switch (localName) {
            case "schema": {
                XSDSchema schema = new XSDSchema();
                schema.setSchemaCompiler(compiler);
                schema.setReferrer(referrer);
                String namespace = "";
                // For xs:include, xs:redefine and xs:override, the new schema object takes the
                // target namespace of the referring document. For xs:import, and for a top-level
                // document, it starts with "".
                if (referrer != null && !(referrer instanceof XSDImport)) {
                    try {
                        namespace = referrer.getXSDSchema().getTargetNamespace();
                    } catch (SchemaException e) {
                        namespace = "";
                    }
                }
                schema.setSchema(new SingleNamespaceSchema((EnterpriseConfiguration) pipe.getConfiguration(), namespace));
                return schema;
            }
            // The three compositors share one class.
            case "all":
            case "choice":
            case "sequence":
                return new XSDCompositor();
            case "alternative":
                return new XSDAlternative();
            case "annotation":
                return new XSDAnnotation();
            case "any":
                return new XSDAny();
            case "anyAttribute":
                return new XSDAnyAttribute();
            case "assert":
            // The complex-type xs:assert and the simple-type facet xs:assertion share one class.
            case "assertion":
                return new XSDAssert();
            case "attribute":
                return new XSDAttribute();
            case "attributeGroup":
                return new XSDAttributeGroup();
            case "complexContent":
                return new XSDComplexContent();
            case "complexType":
                return new XSDComplexType();
            case "defaultOpenContent":
                return new XSDDefaultOpenContent();
            case "element":
                return new XSDElement();
            // All constraining facets share one class.
            case "enumeration":
            case "explicitTimezone":
            case "fractionDigits":
            case "length":
            case "maxExclusive":
            case "maxInclusive":
            case "maxLength":
            case "maxScale":
            case "minExclusive":
            case "minInclusive":
            case "minLength":
            case "minScale":
            case "pattern":
            case "totalDigits":
            case "whiteSpace":
                return new XSDFacet();
            case "extension":
                // The class depends on the parent. Any extension outside xs:simpleContent is
                // treated as a complex content extension.
                if (parent instanceof XSDSimpleContent) {
                    return new XSDSimpleContentExtension();
                } else {
                    return new XSDComplexContentExtension();
                }
            case "field":
            case "selector":
                return new XSDFieldOrSelector();
            case "group":
                return new XSDGroup();
            case "import":
                return new XSDImport();
            case "include":
                return new XSDInclude();
            case "key":
            case "keyref":
            case "unique":
                return new XSDIdentityConstraint();
            case "list":
                return new XSDList();
            case "notation":
                return new XSDNotation();
            case "openContent":
                return new XSDOpenContent();
            case "override":
                return new XSDOverride();
            case "redefine":
                return new XSDRedefine();
            case "restriction":
                // A restriction outside xs:simpleContent and xs:complexContent is taken to be a
                // restriction within xs:simpleType.
                if (parent instanceof XSDSimpleContent) {
                    return new XSDSimpleContentRestriction();
                } else if (parent instanceof XSDComplexContent) {
                    return new XSDComplexContentRestriction();
                } else {
                    return new XSDSimpleTypeRestriction();
                }
            case "simpleContent":
                return new XSDSimpleContent();
            case "simpleType":
                return new XSDSimpleType();
            case "union":
                return new XSDUnion();
            // A null result makes the element an ordinary ElementImpl. Its children then fail the
            // parent test, so none of them become schema elements.
            default:
                // xs:appinfo, xs:documentation, and unknown names in the XML Schema namespace
                return null;
        }
    }
}
