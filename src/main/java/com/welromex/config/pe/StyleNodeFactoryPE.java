package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.ExtensionElementFactory;

import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.style.AbsentExtensionElement;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.DataElement;
import net.sf.saxon.style.LiteralResultElement;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLModuleRoot;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.type.SchemaType;

/**
 * Class StyleNodeFactoryPE
 *
 * <p>
 * This class is responsible for creating element nodes within a stylesheet tree.
 * In addition to the standard XSLT elements, it recognises extension instructions
 * supplied by the ExtensionElementFactory registered for the element's namespace.
 * </p>
 */

public class StyleNodeFactoryPE extends StyleNodeFactory implements NodeFactory {

    /**
     * Read once, at construction. It gates both extension instructions and element-availability
     * answers.
     */
    protected boolean allowExtensions;

    /**
     * Create the StyleNodeFactory
     *
     * @param config      Saxon configuration object
     * @param compilation the compilation that owns this NodeFactory
     */
    public StyleNodeFactoryPE(Configuration config, Compilation compilation) {
        super(config, compilation);
        allowExtensions = config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS);
    }
    /**
     * Create an element node of the stylesheet tree
     *
     * @param parent             The node to act as parent
     * @param elementName        The element name
     * @param elementType        the schema-determined type of this element node
     * @param isNilled           true if the element is nilled
     * @param attlist            The attributes of the new node
     * @param namespaces         The namespace declarations of the new node
     * @param pipe               The pipeline configuration information
     * @param location           The location of the new node
     * @param sequence           the sequence number supplied for the new node
     * @return the constructed Element node
     */
    @Override
    public ElementImpl makeElementNode(
            NodeInfo parent, NodeName elementName, SchemaType elementType,
            boolean isNilled, AttributeMap attlist, NamespaceMap namespaces, PipelineConfiguration pipe,
            Location location, int sequence) {

        boolean toplevel = parent instanceof XSLModuleRoot;

        // XSLT elements, and all elements when extensions are disabled, go straight to the
        // standard factory. As a result the AbsentExtensionElement branch below cannot be reached
        // from here.
        if ((elementName.hasURI(NamespaceConstant.XSLT)) || !allowExtensions) {
            // Don't bother looking for an extension class - go straight
            // to the StyleNodeFactory
            return super.makeElementNode(parent, elementName, elementType,
                    isNilled, attlist, namespaces, pipe,
                    location, sequence);

        } else if (parent instanceof DataElement) {
            // If in a data element, don't do anything that involves looking things up in the configuration
            return super.makeElementNode(parent, elementName, elementType,
                    isNilled, attlist, namespaces, pipe,
                    location, sequence);
        }

        Class extensionClass = null;

        // Just to be safe, check our ExtensionElementFactories first
        String uri = elementName.getURI();
        // This assumes the configuration is a ProfessionalConfiguration. Any other type fails this
        // cast.
        ExtensionElementFactory eef = ((ProfessionalConfiguration)(config)).getExtensionElementFactory(uri);
        if (eef != null) {
            String localName = elementName.getLocalPart();
            extensionClass = eef.getExtensionClass(localName);
        }

        if (extensionClass == null) {
            // Hand over to the super class to handle it
            ElementImpl instr = super.makeElementNode(parent, elementName, elementType,
                    isNilled, attlist, namespaces,
                    pipe, location, sequence);
            // Sets the compilation on a StyleElement the superclass returned.
            if (instr instanceof StyleElement) {
                ((StyleElement) instr).setCompilation(getCompilation());
            }
            return instr;
        }

        String baseURI = null;
        int lineNumber = -1;
        int columnNumber = -1;
        baseURI = location.getSystemId();
        lineNumber = location.getLineNumber();
        columnNumber = location.getColumnNumber();
        String localname = elementName.getLocalPart();

        StyleElement temp;
        Class requiredClass = extensionClass;

        if (allowExtensions) {
            try {
                // The extension class needs an accessible no-argument constructor. Failure to
                // build it is rethrown unchecked.
                temp = (StyleElement) extensionClass.newInstance();
                temp.setCompilation(getCompilation());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }

        } else {
            temp = new AbsentExtensionElement();
            XmlProcessingIncident reason = new XmlProcessingIncident(
                    "Extension instructions are disabled");
            temp.setValidationError(reason, StyleElement.OnFailure.REPORT_IF_INSTANTIATED);
            requiredClass = AbsentExtensionElement.class;
        }
        temp.setNamespaceMap(namespaces);
        temp.initialise(elementName, elementType, attlist, parent, sequence);

        temp.setLocation(baseURI, lineNumber, columnNumber);
        temp.processStandardAttributes(NamespaceConstant.XSLT);

        final String URI = "http://saxon.sf.net/";
        // Only non-top-level elements in the Saxon namespace are checked against
        // extension-element-prefixes.
        if (uri.equals(URI) && !toplevel) {
            if (!temp.isExtensionNamespace(URI)) {
                // We normally recognise a Saxon extension element irrespective of whether there has
                // been a declaration of the Saxon namespace. That's needed, for example, when Saxon
                // is used as a schema processor. But it does cause problems with literal result elements
                // that happen to be in the Saxon namespace. So we give a warning, and we treat the
                // element as a literal result element.
                XmlProcessingIncident te = new XmlProcessingIncident(
                        "saxon:" + localname + " is not being treated as an extension instruction because the namespace  " +
                                URI + " has not been declared in extension-element-prefixes", "SXWN9008", temp).asWarning();
                pipe.getErrorReporter().report(te);
                // The extension element instance is replaced by a literal result element, after a
                // warning.
                requiredClass = LiteralResultElement.class;
            }
        }

        StyleElement node;
        // A replacement class is built fresh and takes over the attributes and location already
        // set on temp.
        if (requiredClass.equals(temp.getClass())) {
            node = temp;
        } else {
            try {
                node = (StyleElement) requiredClass.newInstance();
            } catch (InstantiationException err) {
                throw new TransformerFactoryConfigurationError(err, "Failed to create instance of " + requiredClass.getName());
            } catch (IllegalAccessException err) {
                throw new TransformerFactoryConfigurationError(err, "Failed to access class " + requiredClass.getName());
            }

            node.substituteFor(temp);    // copy the attributes etc from the early attempt
        }
        return node;
    }

    @Override
    public boolean isElementAvailable(String uri, String localName, boolean instructionsOnly) {
        boolean b = super.isElementAvailable(uri, localName, instructionsOnly);
        if (b) {
            return true;
        }
        // When extensions are off, only the elements the superclass knows count as available.
        if (!allowExtensions) {
            return false;
        }
        ExtensionElementFactory factory = ((ProfessionalConfiguration)(config)).getExtensionElementFactory(uri);
        if (factory == null) {
            return false;
        }
        try {
            Class actualClass = factory.getExtensionClass(localName);
            // Availability is tested by creating an instance. Any failure, including a null class
            // from the factory, reports the element as unavailable.
            StyleElement s = (StyleElement) actualClass.newInstance();
            return !instructionsOnly || s.isInstruction();
        } catch (Exception e) {
            return false;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public AccumulatorRegistry makeAccumulatorManager() {
        // Gives each caller a fresh, unshared registry.
        return new AccumulatorRegistry();
    }
}
