// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.type.SchemaType;

import java.util.HashMap;
import java.util.Map;

// Makes the element nodes of a stylesheet tree: the class of each node is chosen by its name.
public class StyleNodeFactory implements NodeFactory {

    // The XSLT elements that have a class in the stand-in, by local name.
    private static final Map<String, Class<? extends StyleElement>> XSLT_ELEMENTS = new HashMap<>();

    static {
        XSLT_ELEMENTS.put("choose", XSLChoose.class);
        XSLT_ELEMENTS.put("for-each", XSLForEach.class);
        XSLT_ELEMENTS.put("function", XSLFunction.class);
        XSLT_ELEMENTS.put("if", XSLIf.class);
        XSLT_ELEMENTS.put("otherwise", XSLOtherwise.class);
        XSLT_ELEMENTS.put("template", XSLTemplate.class);
        XSLT_ELEMENTS.put("when", XSLWhen.class);
        XSLT_ELEMENTS.put("stylesheet", XSLModuleRoot.class);
        XSLT_ELEMENTS.put("transform", XSLModuleRoot.class);
        XSLT_ELEMENTS.put("package", XSLModuleRoot.class);
    }

    protected Configuration config;
    private final Compilation compilation;

    public StyleNodeFactory(Configuration config, Compilation compilation) {
        this.config = config;
        this.compilation = compilation;
    }

    public Compilation getCompilation() {
        return compilation;
    }

    @Override
    public ElementImpl makeElementNode(NodeInfo parent, NodeName elementName, SchemaType elementType,
                                       boolean isNilled, AttributeMap attlist, NamespaceMap namespaces,
                                       PipelineConfiguration pipe, Location location, int sequence) {
        StyleElement e;
        if (elementName.hasURI(NamespaceConstant.XSLT)) {
            Class<? extends StyleElement> c = XSLT_ELEMENTS.get(elementName.getLocalPart());
            if (c == null) {
                e = new AbsentExtensionElement();
                e.setValidationError(new XmlProcessingIncident("Unknown XSLT element: " + elementName.getLocalPart(), "XTSE0010"),
                                     StyleElement.OnFailure.REPORT_IF_INSTANTIATED);
            } else {
                e = newElement(c);
            }
        } else if (parent instanceof XSLModuleRoot || parent instanceof DataElement) {
            e = new DataElement();
        } else {
            // Elements in a declared extension namespace also become literal result elements here;
            // the engine gives them an extension or absent-extension element.
            e = new LiteralResultElement();
        }
        e.setCompilation(compilation);
        e.setNamespaceMap(namespaces);
        e.initialise(elementName, elementType, attlist, parent, sequence);
        if (location != null) {
            e.setLocation(location.getSystemId(), location.getLineNumber(), location.getColumnNumber());
        }
        if (!elementName.hasURI(NamespaceConstant.XSLT)) {
            e.processStandardAttributes(NamespaceConstant.XSLT);
        } else {
            e.processStandardAttributes("");
        }
        return e;
    }

    private static StyleElement newElement(Class<? extends StyleElement> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException err) {
            throw new IllegalStateException("Failed to create " + c.getName(), err);
        }
    }

    // True if the element is an XSLT element known here (and an instruction, if only
    // instructions are asked for).
    public boolean isElementAvailable(String uri, String localName, boolean instructionsOnly) {
        if (!NamespaceConstant.XSLT.equals(uri)) {
            return false;
        }
        // Only the XSLT elements in the table count, so xsl:variable, for one, gives false here,
        // unlike the engine.
        Class<? extends StyleElement> c = XSLT_ELEMENTS.get(localName);
        return c != null && (!instructionsOnly || newElement(c).isInstruction());
    }

    public AccumulatorRegistry makeAccumulatorManager() {
        return new AccumulatorRegistry();
    }
}
