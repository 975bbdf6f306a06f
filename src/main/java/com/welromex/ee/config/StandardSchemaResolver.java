package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.InputSource;

/**
 * This class resolves references from one schema document to another during
 * the Saxon schema-loading phase. It uses information in the Configuration
 * to ensure that special rules apply for certain well-known namespaces.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    private EnterpriseConfiguration config;
    private static final StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];

    // A URI resolver used if the application has supplied one for this session
    private URIResolver uriResolver;

    public StandardSchemaResolver() {
    }

    public StandardSchemaResolver(/*@NotNull*/ EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * The cast means any configuration other than an EnterpriseConfiguration fails here with a
     * ClassCastException.
     */
    public void setConfiguration(/*@NotNull*/ Configuration config) {
        this.config = (EnterpriseConfiguration) config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setURIResolver(URIResolver resolver) {
        this.uriResolver = resolver;
    }

    /**
     * Resolve references from one schema document to another
     * @param targetNamespace the target namespace URI
     * @param baseURI the base URI of the schema containing the reference
     * @param locations the relative URIs of the referenced schema document
     * @return Source objects representing the absolute URIs of the locations
     * @throws XPathException if a location cannot be resolved
     */
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        if (config == null) {
            throw new NullPointerException("No configuration supplied to schema URI resolver");
        }
        // Once a schema for this namespace is loaded, a further import is ignored unless multiple
        // schema imports are enabled.
        if (config.isSchemaAvailable(targetNamespace)
                && !config.getConfigurationProperty(Feature.MULTIPLE_SCHEMA_IMPORTS)) {
            return EMPTY_SOURCE_ARRAY;
        }
            // These well-known namespaces are always loaded from the built-in copies, and the
            // supplied locations are ignored.
            if ("http://www.w3.org/1999/xlink".equals(targetNamespace)) {
                InputSource is = StandardEntityResolver.fetch("w3c/xlink/xlink.xsd", config);
                return new Source[] { new SAXSource(is)};
            } else if ("http://www.w3.org/2005/xpath-functions".equals(targetNamespace)) {
                InputSource is = StandardEntityResolver.fetch("xpath-functions.xsd", config);
                return new Source[] { new SAXSource(is)};
            }
        try {
            // One source per location; an empty location array yields an empty result.
            Source[] sources = new Source[locations.length];
            for (int i=0; i<locations.length; i++) {
                if (uriResolver == null) {
                    // The configuration's resolver is fetched lazily and then cached in this
                    // field, so later calls reuse it.
                    uriResolver = config.getURIResolver();
                }
                if (uriResolver != null) {
                    sources[i] = uriResolver.resolve(locations[i], baseURI);
                }
                // A null from the user resolver means it declined, so the system resolver takes
                // over for that location.
                if (sources[i] == null) {
                    sources[i] = config.getSystemURIResolver().resolve(locations[i], baseURI);
                }
            }
            return sources;
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
    }


}
