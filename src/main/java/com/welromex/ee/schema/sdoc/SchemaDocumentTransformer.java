package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

/**
 * Performs a transformation of a schema document that the XSD specification defines as a
 * transformation of its XML: the chameleon transformation ("chameleon.xsl"), which gives a
 * schema document with no target namespace the target namespace of the document that refers to it,
 * and the override transformation ("override.xsl", XSD 1.1 section 4.2.5), which applies the
 * components of an xs:override element to the overridden schema document. The result is built as
 * a new schema document tree, using a {@link SchemaNodeFactory}, ready to be processed.
 */

public class SchemaDocumentTransformer {

    private final EnterpriseConfiguration config;
    private final String stylesheetName;

    /**
     * Create a transformer
     * @param config the configuration
     * @param stylesheetName the transformation to be performed: "chameleon.xsl" or "override.xsl"
     */

    public SchemaDocumentTransformer(EnterpriseConfiguration config, String stylesheetName) {
        this.config = config;
        this.stylesheetName = stylesheetName;
    }

    /**
     * Transform a schema document
     * @param compiler the schema compiler
     * @param pipe the pipeline configuration
     * @param referrer the element (xs:include or xs:override) that refers to the schema document
     * @param input the root of the schema document to be transformed
     * @param params the parameters: newTargetNamespace for the chameleon transformation,
     * overrideElement for the override transformation
     * @return the transformed schema document
     * @throws SchemaException if the transformation fails
     */

    public TreeInfo transform(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer,
                              NodeInfo input, GlobalParameterSet params) throws SchemaException {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(pipe);
        // The node factory makes the copied xs:* elements into SchemaElement subclasses, so the
        // result can be processed as a schema document directly.
        builder.setNodeFactory(new SchemaNodeFactory(compiler, pipe, referrer));
        builder.setSystemId(input.getSystemId());
        // Each copied node passes its source node as its location, so errors in the result report
        // the lines of the original document.
        builder.setLineNumbering(true);
        // The input may be the document node or the xs:schema element itself.
        NodeInfo schema = outermostElement(input);
        try {
            builder.open();
            builder.startDocument(0);
            // Only the prefix is tested, so any name other than one starting with "chameleon"
            // gives the override transformation.
            if (stylesheetName.startsWith("chameleon")) {
                // The chameleon transformation requires newTargetNamespace to be present in the
                // parameters.
                String ns = params.get(new StructuredQName("", "", "newTargetNamespace")).head().getStringValue();
                copyChameleon(schema, builder, ns, true);
            } else {
                Sequence o = params.get(new StructuredQName("", "", "overrideElement"));
                // Without an overrideElement parameter, the referring element itself supplies the
                // overriding components.
                NodeInfo override = o == null ? referrer : (NodeInfo) o.head();
                copyOverridden(schema, builder, override);
            }
            builder.endDocument();
            builder.close();
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
        return builder.getCurrentRoot().getTreeInfo();
    }

    private static NodeInfo outermostElement(NodeInfo node) {
        if (node.getNodeKind() == Type.ELEMENT) {
            return node;
        }
        // Returns null if there is no element child.
        return node.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
    }

    private static AttributeMap attributesOf(NodeInfo element) {
        AttributeMap atts = EmptyAttributeMap.getInstance();
        AxisIterator iter = element.iterateAxis(AxisInfo.ATTRIBUTE);
        NodeInfo att;
        while ((att = iter.next()) != null) {
            // Attributes are copied as untypedAtomic, with the original attribute node as their
            // location.
            atts = atts.put(new AttributeInfo(NameOfNode.makeName(att), BuiltInAtomicType.UNTYPED_ATOMIC,
                                              att.getStringValue(), att, 0));
        }
        return atts;
    }

    /**
     * Copy a node. With the chameleon transformation, the xs:schema element gains the new target
     * namespace, and unprefixed QNames in attribute values (in elements with no default namespace)
     * are made to refer to it, by binding the default namespace to the new target namespace.
     */

    private void copyChameleon(NodeInfo node, LinkedTreeBuilder out, String ns, boolean top) throws XPathException {
        switch (node.getNodeKind()) {
            case Type.ELEMENT: {
                AttributeMap atts = attributesOf(node);
                if (top) {
                    // Only the outermost element gains targetNamespace. The put replaces any
                    // targetNamespace the document already had.
                    atts = atts.put(new AttributeInfo(new NoNamespaceName("targetNamespace"),
                                                      BuiltInAtomicType.UNTYPED_ATOMIC, ns, node, 0));
                }
                NamespaceMap namespaces = node.getAllNamespaces();
                String defaultNS = namespaces.getURIForPrefix("", true);
                // The default namespace is bound to the new target namespace only where none is in
                // scope. For example, type="T" in an element with no default namespace then refers
                // to {ns}T. An element with its own default namespace keeps it.
                if (defaultNS == null || defaultNS.isEmpty()) {
                    namespaces = namespaces.put("", ns);
                }
                out.startElement(NameOfNode.makeName(node), Untyped.getInstance(), atts, namespaces, node, 0);
                for (NodeInfo child : node.children(n -> true)) {
                    copyChameleon(child, out, ns, false);
                }
                out.endElement();
                break;
            }
            case Type.TEXT:
                out.characters(node.getStringValueCS(), node, 0);
                break;
            // Comments and processing instructions are not copied.
            default:
                break;
        }
    }

    private static void copy(NodeInfo node, LinkedTreeBuilder out) throws XPathException {
        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                out.startElement(NameOfNode.makeName(node), Untyped.getInstance(), attributesOf(node),
                                 node.getAllNamespaces(), node, 0);
                for (NodeInfo child : node.children(n -> true)) {
                    copy(child, out);
                }
                out.endElement();
                break;
            case Type.TEXT:
                out.characters(node.getStringValueCS(), node, 0);
                break;
            default:
                break;
        }
    }

    private static boolean isSchemaElement(NodeInfo node, String localName) {
        return node.getNodeKind() == Type.ELEMENT && NamespaceConstant.SCHEMA.equals(node.getURI()) &&
                localName.equals(node.getLocalPart());
    }

    private static boolean isComponent(NodeInfo node) {
        if (node.getNodeKind() != Type.ELEMENT || !NamespaceConstant.SCHEMA.equals(node.getURI())) {
            return false;
        }
        // These are the kinds of top-level component that an override can replace. xs:import,
        // xs:include and xs:annotation are not among them.
        switch (node.getLocalPart()) {
            case "simpleType":
            case "complexType":
            case "group":
            case "attributeGroup":
            case "element":
            case "attribute":
            case "notation":
                return true;
            default:
                return false;
        }
    }

    /**
     * Find the child of the override element that defines the same component as a given
     * top-level element (the same kind of component, with the same name)
     */

    private static NodeInfo findReplacement(NodeInfo component, NodeInfo override) {
        if (!isComponent(component)) {
            return null;
        }
        // A component without a name attribute never matches, so it is copied unchanged.
        String name = component.getAttributeValue("", "name");
        for (NodeInfo child : override.children(n -> n.getNodeKind() == Type.ELEMENT)) {
            // A match needs both the same element kind and the same name. For example, a
            // simpleType named "T" does not replace a complexType named "T".
            if (isComponent(child) && child.getLocalPart().equals(component.getLocalPart()) &&
                    name != null && name.equals(child.getAttributeValue("", "name"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Apply the override transformation: each top-level component of the overridden document that
     * the override element redefines is replaced by the new definition; each xs:include becomes an
     * xs:override carrying the children of the override element, and each xs:override is merged with
     * the override element, so that the override applies to the documents they refer to as well.
     */

    private void copyOverridden(NodeInfo schema, LinkedTreeBuilder out, NodeInfo override) throws XPathException {
        out.startElement(NameOfNode.makeName(schema), Untyped.getInstance(), attributesOf(schema),
                         schema.getAllNamespaces(), schema, 0);
        for (NodeInfo child : schema.children(n -> true)) {
            if (isSchemaElement(child, "include") || isSchemaElement(child, "override")) {
                // The outer override's definitions come first, without its annotations.
                List<NodeInfo> contents = new ArrayList<>();
                for (NodeInfo c : override.children(n -> n.getNodeKind() == Type.ELEMENT)) {
                    if (!isSchemaElement(c, "annotation")) {
                        contents.add(c);
                    }
                }
                if (isSchemaElement(child, "override")) {
                    for (NodeInfo c : child.children(n -> n.getNodeKind() == Type.ELEMENT)) {
                        // A nested override keeps its own components only where the outer override
                        // does not redefine the same one. The outer definition therefore wins.
                        if (isComponent(c) && findReplacement(c, override) == null) {
                            contents.add(c);
                        }
                    }
                }
                // The new element carries only schemaLocation. Any other attributes of the
                // original xs:include or xs:override are dropped.
                AttributeMap atts = EmptyAttributeMap.getInstance();
                String location = child.getAttributeValue("", "schemaLocation");
                if (location != null) {
                    atts = atts.put(new AttributeInfo(new NoNamespaceName("schemaLocation"),
                                                      BuiltInAtomicType.UNTYPED_ATOMIC, location, child, 0));
                }
                // The element takes the name of the override element, so an xs:include becomes an
                // xs:override. It keeps the namespaces in scope on the element it replaces.
                out.startElement(NameOfNode.makeName(override), Untyped.getInstance(), atts,
                                 child.getAllNamespaces(), child, 0);
                for (NodeInfo c : contents) {
                    copy(c, out);
                }
                out.endElement();
            } else {
                NodeInfo replacement = findReplacement(child, override);
                // A replacement takes the position of the component it replaces. Every other
                // child, including xs:import and annotations, is copied as it stands.
                copy(replacement == null ? child : replacement, out);
            }
        }
        out.endElement();
    }
}
