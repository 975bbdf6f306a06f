package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.XPathException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A ConfigurationReaderPE reads a configuration file and makes the Configuration that it
 * describes: the class named by the edition attribute of the root element, with the properties
 * given as attributes of the global element and the extension element factories given as
 * xslt/extensionElement elements set on it.
 */

public class ConfigurationReaderPE extends ConfigurationReader {

    private static final String NS = "http://saxon.sf.net/ns/configuration";
    private static final String FEATURE_PREFIX = "http://saxon.sf.net/feature/";

    /**
     * Read a configuration file and make the Configuration it describes
     *
     * @param source the configuration file
     * @return the new Configuration
     * @throws XPathException if the file cannot be read or is not a valid configuration file
     */

    public Configuration makeConfiguration(Source source) throws XPathException {
        DOMResult result = new DOMResult();
        try {
            TransformerFactory.newDefaultInstance().newTransformer().transform(source, result);
        } catch (TransformerException e) {
            throw new XPathException("Failed to read configuration file: " + e.getMessage(), e);
        }
        Element root = ((Document) result.getNode()).getDocumentElement();
        if (!"configuration".equals(root.getLocalName()) || !NS.equals(root.getNamespaceURI())) {
            throw new XPathException("The outermost element of a configuration file must be {" + NS + "}configuration");
        }
        String edition = root.hasAttribute("edition") ? root.getAttribute("edition") : "PE";
        Configuration config;
        switch (edition) {
            case "HE":
                config = new Configuration();
                break;
            case "PE":
                config = new ProfessionalConfiguration();
                break;
            case "EE":
                try {
                    config = Configuration.instantiateConfiguration("com.welromex.config.EnterpriseConfiguration", null);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    throw new XPathException("Cannot create the EE configuration: " + e.getMessage(), e);
                }
                break;
            default:
                throw new XPathException("Unknown edition " + edition + " in configuration file");
        }
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && NS.equals(child.getNamespaceURI())) {
                if ("global".equals(child.getLocalName())) {
                    readGlobalElement((Element) child, config);
                } else if ("xslt".equals(child.getLocalName()) && config instanceof ProfessionalConfiguration) {
                    readXsltElement((Element) child, (ProfessionalConfiguration) config);
                }
            }
        }
        return config;
    }

    /**
     * Set a configuration property for each attribute of the global element. The attribute
     * allowExternalFunctions sets the feature http://saxon.sf.net/feature/allow-external-functions.
     */

    private void readGlobalElement(Element global, Configuration config) throws XPathException {
        NamedNodeMap atts = global.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr att = (Attr) atts.item(i);
            String name = att.getName();
            if (name.startsWith("xmlns")) {
                continue;
            }
            String featureName = FEATURE_PREFIX + name;
            if (Feature.byName(featureName) == null) {
                featureName = FEATURE_PREFIX + name.replaceAll("([A-Z])", "-$1").toLowerCase();
            }
            try {
                config.setConfigurationProperty(featureName, att.getValue());
            } catch (IllegalArgumentException e) {
                throw new XPathException("Unknown configuration property " + name + " in configuration file");
            }
        }
    }

    /**
     * Register the extension element factories given as extensionElement children of the xslt
     * element, each with attributes namespace and factory.
     */

    private void readXsltElement(Element xslt, ProfessionalConfiguration config) throws XPathException {
        for (Node child = xslt.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && NS.equals(child.getNamespaceURI()) &&
                    "extensionElement".equals(child.getLocalName())) {
                Element ext = (Element) child;
                config.setExtensionElementNamespace(ext.getAttribute("namespace"), ext.getAttribute("factory"));
            }
        }
    }
}
