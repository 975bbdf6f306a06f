package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.LSSchemaResolver;

import java.util.function.Supplier;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ProtocolRestricter;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * A <code>SchemaFactory</code> represents a configuration of Saxon-EE suitable for compiling
 * and validating XSD schemas.
 */

public class SchemaFactoryImpl extends SchemaFactory implements Configuration.ApiProvider {

    /**
     * When false, isSchemaLanguageSupported reports no language as supported, so JAXP lookup skips
     * this factory. The flag is static and shared by every instance.
     */
    public static boolean ENABLED = true;

    private static final String XSD_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema";
    private static final String XSD10_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.0";
    private static final String XSD11_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.1";

    private EnterpriseConfiguration config;
    private ErrorReporter errorReporter;
    /**
     * Used only by the no-argument constructor. A factory set later affects only instances created
     * afterwards.
     */
    private static Supplier<EnterpriseConfiguration> configurationFactory = EnterpriseConfiguration::new;

    /**
     * Warnings are ignored, and errors and fatal errors are rethrown. The first schema error
     * therefore aborts compilation instead of being collected.
     */
    static ErrorHandler DRACONIAN_ERROR_HANDLER = new ErrorHandler() {
        public void warning(SAXParseException e) throws SAXException {
        }

        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    };

    /**
     * This constructor does no licence check. Licensing is checked later, in
     * isSchemaLanguageSupported.
     */
    public SchemaFactoryImpl() {
        this.config = configurationFactory.get();
        config.setProcessor(this);
        setErrorHandler(DRACONIAN_ERROR_HANDLER);
    }

    /**
     * Unlike the no-argument constructor, this one does not call setProcessor. It keeps the
     * configuration's own error reporter, so getErrorHandler returns null until setErrorHandler is
     * called.
     */
    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        this.config = config;
        config.checkLicensedFeature(1, "schema processing", -1);
        errorReporter = config.makeErrorReporter();
    }

    /**
     * Set a factory that can be used to construct the configuration used by Saxon-EE schema
     * processing
     *
     * @param factory a function that takes no arguments and returns a suitable EnterpriseConfiguration.
     */

    public static void setConfigurationFactory(Supplier<EnterpriseConfiguration> factory) {
        configurationFactory = factory;
    }


    /**
     * Query the support of this SchemaFactory for the given schema language. Languages supported
     * are XSD 1.1 and XSD 1.0. Requesting a specific XSD version also sets that version in the
     * configuration. The result indicates both whether the language is supported and whether
     * Saxon-EE is licensed for schema validation.
     *
     * @param schemaLanguage the schema language. This is generally the URI of a schema language that Saxon knows
     *                       about.
     * @return true if the schema language is supported (and the processor is licensed)
     */

    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        if (!ENABLED) {
            return false;
        }
        // The language check runs before the licence check because a versioned identifier also
        // sets the XSD version in the configuration, even when the licence check then fails.
        boolean result = isSchemaLanguageSupportedX(schemaLanguage);
        if (System.getProperty("jaxp.debug") != null) {
            config.getLogger().info(
                    "Calling com.welromex.SchemaFactoryImpl.isSchemaLanguageSupported(\"" +
                            schemaLanguage + "\"); language supported? " + result);
        }
        if (result) {
            // A recognised language still yields false when schema processing is not licensed.
            // Callers cannot tell the two failures apart without the jaxp.debug property.
            boolean licensed = config.isLicensedFeature(1);
            if (System.getProperty("jaxp.debug") != null) {
                config.getLogger().info("Is Saxon-EE schema validation licensed? " + licensed);
            }
            return licensed;
        } else {
            return false;
        }
    }

    /**
     * Side effect: the versioned URIs change the xsd-version property for the whole shared
     * configuration. The unversioned identifiers leave the current version unchanged. Passing null
     * throws NullPointerException.
     */
    private boolean isSchemaLanguageSupportedX(String schemaLanguage) {
        if (schemaLanguage.equals(XSD11_LANGUAGE_IDENTIFIER)) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
            return true;
        } else if (schemaLanguage.equals(XSD10_LANGUAGE_IDENTIFIER)) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.0");
            return true;
        } else {
            return schemaLanguage.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI) || schemaLanguage.equals(XSD_LANGUAGE_IDENTIFIER);
        }
    }

    /**
     * <p>Sets the error handler used when compiling schemas.</p>
     *
     * @param errorHandler The error handler. If this parameter is null, errors will not be printed out and
     *                     SAXParseException is thrown when Schema processing errors were encountered.
     */

    public void setErrorHandler(ErrorHandler errorHandler) {
        // Null is replaced by the rethrowing handler rather than stored. Schema errors therefore
        // still surface as SAXParseException.
        if (errorHandler == null) {
            errorHandler = DRACONIAN_ERROR_HANDLER;
        }
        errorReporter = new ErrorReporterWrappingErrorHandler(errorHandler);
    }

    /**
     * <p>Gets the current error handler installed on this object.
     * If no error has been set, it will return <code>null</code>.
     * </p>
     *
     * @return The current error handler.
     */
    public ErrorHandler getErrorHandler() {
        if (errorReporter instanceof ErrorReporterWrappingErrorHandler) {
            ErrorHandler eh = ((ErrorReporterWrappingErrorHandler) errorReporter).getErrorHandler();
            // The built-in handler is reported as null, so a caller who passed null, or never set
            // a handler, gets null back.
            return eh == DRACONIAN_ERROR_HANDLER ? null : eh;

        } else {
            return null;
        }
    }

    /**
     * Sets the LSResourceResolver to be used by the SchemaFactory created by this class.
     *
     * @param resourceResolver - a LSResourceResolver to be used for retrieving any external resources, such as included
     *                         modules.
     */
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        //Note: we set _both_ resolvers together, to ensure that if imports and includes
        // are retrieved through the LSResourceResolver interface, without any intervening
        // call of the standard URIResolver, then the LSResourceResolver is used.

        config.setURIResolver(new URIResourceResolver(resourceResolver));
        // Both resolvers are replaced. A StandardURIResolver previously installed is discarded, so
        // any ACCESS_EXTERNAL_SCHEMA restriction set on it no longer applies.
        config.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, config));
    }

    @Override
    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = config.getURIResolver();
        // Returns null when the URI resolver was not installed by setResourceResolver.
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        } else {
            return null;
        }
    }

    /**
     * <p>Parses the specified <code>Source</code>s
     * and makes a <code>Schema</code> object out of them.</p>
     *
     * @param sources The array of Sources to be parsed to build a Schema. Note that a Source object that
     *                corresponds to a URL should define both a public id and a system id (or be an instance of
     *                <code>StreamSource</code>), to allow successful resolution of the URLs.
     * @return Schema object that can be used for validation.
     * @throws SAXException If a problem was encountered with one of the schemas
     */
    public Schema newSchema(Source[] sources) throws SAXException {
        SchemaCompiler compiler = config.newSchemaCompiler();
        try {
            // Every source is added to the same configuration. Components from earlier newSchema
            // calls remain, so the result covers all schemas loaded so far, not just these
            // sources.
            for (Source source : sources) {
                config.addSchemaSource(source, errorReporter, compiler);
            }
        } catch (SchemaException e) {
            // Only SchemaException is converted. Compilation stops at the first failing source,
            // and sources already added stay in the configuration.
            throw toSAXException(e);
        }
        // Wraps the configuration's combined schema rather than a compiled schema for these
        // sources alone.
        return new SchemaReference(config.getSuperSchema());
    }


    /**
     * <p>Creates a <code>Schema</code> object wrapping all the schema components
     * currently known to the configuration.</p>
     *
     * @return Schema object that can be used for validation.
     */
    public Schema newSchema() {
        // With nothing loaded, this wraps whatever components the configuration already holds,
        // possibly none.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Look up the value of a named property.  The property name is
     * any fully-qualified URI.
     *
     * @param name The name of the property being looked up.
     * @return The current value of the property.
     * @throws org.xml.sax.SAXNotSupportedException
     *          If the property name is not supported by the configuration.
     */
    public Object getProperty(String name) throws SAXNotSupportedException {
        try {
            return config.getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Lookup the value of a named feature.
     * <p>Feature names are fully qualified {@link java.net.URI}s.
     * The secure-processing feature is read from the Saxon configuration;
     * all other features are handled by the superclass.</p>
     *
     * @param name The feature name, which is a fully-qualified URI.
     * @return The current state of the feature (true or false).
     * @throws SAXNotRecognizedException If this <code>SchemaFactory</code> does not recognize the feature name.
     * @throws SAXNotSupportedException  If this <code>SchemaFactory</code> recognizes the feature name but
     *                                   cannot determine its current value.
     */
    public boolean getFeature(String name)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        if ("http://javax.xml.XMLConstants/feature/secure-processing".equals(name)) {
            // The secure-processing feature is stored as a parser feature property. The cast
            // assumes the property holds a Boolean; a null value would throw NullPointerException
            // on unboxing.
            return (Boolean) getConfiguration().getConfigurationProperty("http://saxon.sf.net/feature/parserFeature?uri=" + name);
        } else {
            return super.getFeature(name);
        }
    }


    /**
     * Set the value of a named property.  The property name is
     * any fully-qualified URI.
     *
     * @param name   The name of the property being set.
     * @param object The value to which the property is being set.
     */
    public void setProperty(String name, Object object)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        switch (name) {
            case XMLConstants.ACCESS_EXTERNAL_SCHEMA: {
                URIResolver uriResolver = config.getURIResolver();
                // The restriction applies only while the standard resolver is installed. After
                // setResourceResolver this property is silently ignored.
                if (uriResolver instanceof StandardURIResolver) {
                    ((StandardURIResolver) uriResolver).setAllowedUriTest(
                            ProtocolRestricter.make(object.toString()));
                }
                // Returns without storing the value, so getProperty for this name does not reflect
                // it.
                return;
            }
            default:
                try {
                    config.setConfigurationProperty(name, object);
                } catch (IllegalArgumentException err) {
                    throw new SAXNotSupportedException(err.getMessage());
                }
        }
    }


    /**
     * <p>Set a feature for this <code>SchemaFactory</code>.</p>
     * <p>Feature names are fully qualified {@link java.net.URI}s. The secure-processing
     * feature is passed to the Saxon configuration as a parser feature; all other features
     * are handled by the superclass.</p>
     *
     * @param name  Feature name, which can be any fully-qualified URI.
     * @param value The requested feature value.
     * @throws SAXNotRecognizedException If the feature value
     *                                   could not be successfully set.
     * @throws SAXNotSupportedException  When the
     *                                   <code>SchemaFactory</code> recognizes the feature name but
     *                                   cannot set the requested value.
     */
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if ("http://javax.xml.XMLConstants/feature/secure-processing".equals(name)) {
            getConfiguration().setConfigurationProperty(
                    "http://saxon.sf.net/feature/parserFeature?uri=" + name, value);
        } else {
            super.setFeature(name, value);
        }
    }


    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * An underlying SAXParseException is returned as it is, keeping its own location. Otherwise a
     * non-SAX locator is adapted through Loc so that the SAX constructor can read line and column.
     */
    private static SAXParseException toSAXException(TransformerException err) {
        if (err.getException() instanceof SAXParseException) {
            return (SAXParseException) err.getException();
        } else {
            SourceLocator loc = err.getLocator();
            if (loc != null && !(loc instanceof Locator)) {
                loc = new Loc(loc);
            }
            return new SAXParseException(err.getMessage(), (org.xml.sax.Locator)loc,  err);
        }
    }

    /**
     * Unwraps a nested TransformerException rather than adding another layer of wrapping.
     */
    private static TransformerException toTransformerException(SAXException err) {
        if (err.getException() instanceof TransformerException) {
            return (TransformerException) err.getException();
        } else {
            return new TransformerException(err);
        }
    }

    /**
     * This ErrorReporter passes error information to a SAX ErrorHandler
     */

    public static class ErrorReporterWrappingErrorHandler implements ErrorReporter {

        private ErrorHandler handler;

        public ErrorReporterWrappingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        /**
         * A SAXException thrown by the handler is not propagated. It marks the error fatal, which
         * lets the rethrowing handler stop processing.
         */
        public void report(XmlProcessingError error) {
            SAXParseException exception = toSAXException(XPathException.fromXmlProcessingError(error));
            try {
                if (error.isWarning()) {
                    handler.warning(exception);
                } else {
                    handler.error(exception);
                }
            } catch (SAXException err2) {
                error.setFatal(err2.getMessage());
            }
        }

        public ErrorHandler getErrorHandler() {
            return handler;
        }
    }


}
