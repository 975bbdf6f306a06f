package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.type.SchemaException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * An XMLReader that wraps an underlying parser and passes its output through a Saxon-EE schema validator
 */


public class ValidatingReader implements XMLReader{

    private EnterpriseConfiguration config;
    private XMLReader parser;
    private ContentHandler contentHandler;

    public ValidatingReader() {
        // Creates a private configuration, so schemas added through setProperty are not shared
        // with other readers.
        this(new EnterpriseConfiguration());
    }

    public ValidatingReader(EnterpriseConfiguration config) {
        // Uses the configuration's source parser as the underlying reader. That parser is
        // reconfigured on every parse.
        this(config, config.getSourceParser());
    }

    public ValidatingReader(EnterpriseConfiguration config, XMLReader parser) {
        this.config = config;
        this.parser = parser;
    }

    /**
     * Returns the value of a feature.
     * <p>Feature names are fully qualified {@link java.net.URI}s.
     * Names beginning with "http://saxon.sf.net/" are looked up in the Saxon configuration,
     * and must have a boolean value. All other features are read from the underlying parser.</p>
     *
     * @param name the feature name, which is a fully-qualified URI
     * @return the requested feature value
     * @throws org.xml.sax.SAXNotRecognizedException
     *          when the provided feature cannot be recognized, or is not boolean.
     * @throws org.xml.sax.SAXNotSupportedException
     *          when the underlying parser does not support the feature.
     * @see org.xml.sax.XMLReader#getFeature(java.lang.String)
     */
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            Object value = null;
            try {
                value = config.getConfigurationProperty(name);
            } catch (IllegalArgumentException e) {
                throw new SAXNotRecognizedException(e.getMessage());
            }
            if (value instanceof Boolean) {
                return (Boolean)value;
            } else {
                // A recognised Saxon property whose value is not Boolean is reported as
                // unrecognised, not as unsupported.
                throw new SAXNotRecognizedException("Feature name " + name + " is recognized, but is not boolean");
            }
        } else {
            return parser.getFeature(name);
        }
    }

    /**
     * Set the value of a feature.
     * <p>Names beginning with "http://saxon.sf.net/" are set as boolean properties
     * of the Saxon configuration.</p>
     * <ul>
     * <li>The features "http://xml.org/sax/features/validation",
     * "http://apache.org/xml/features/validation/schema" and
     * "http://apache.org/xml/features/validation/schema-full-checking" are ignored.</li>
     * <li>The feature "http://apache.org/xml/features/disallow-doctype-decl" is passed to
     * the underlying parser; a request to set it to false is ignored if the parser
     * does not recognize or support it.</li>
     * <li>All other features are passed directly to the underlying parser.</li>
     * </ul>
     *
     * @param name  Feature name
     * @param value The requested feature value.
     * @throws SAXNotRecognizedException If the feature value
     *                                   can't be assigned or retrieved.
     */
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setBooleanProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://xml.org/sax/features/validation") ||
                name.equals("http://apache.org/xml/features/validation/schema") ||
                name.equals("http://apache.org/xml/features/validation/schema-full-checking")) {
            // fixed, ignored
        } else if (name.equals("http://apache.org/xml/features/disallow-doctype-decl")) {
            try {
                parser.setFeature(name, value);
            } catch (SAXNotRecognizedException | SAXNotSupportedException err) {
                // A request to turn DOCTYPE rejection off is dropped silently when the parser
                // lacks the feature. A request to turn it on still fails, so the restriction is
                // never assumed without the parser actually enforcing it.
                if (value) {
                    throw err;
                }
            }
        } else {
            parser.setFeature(name, value);
        }
    }


    /**
     * Look up the value of a property.
     * <p>The property name is any fully-qualified URI.
     * Names beginning with "http://saxon.sf.net/" are looked up in the Saxon configuration.</p>
     * <p>All other properties are read from the underlying parser.</p>
     *
     * @param name The property name, which is a fully-qualified
     *             URI.
     * @throws org.xml.sax.SAXNotRecognizedException
     *          If the property
     *          value can't be assigned or retrieved.
     */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                return config.getConfigurationProperty(name);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else {
            return parser.getProperty(name);
        }
    }

    /**
     * Set the value of a property.
     * <p>Names beginning with "http://saxon.sf.net/" are set in the Saxon configuration.</p>
     * <p>For "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation"
     * the value is taken as the location of a schema document, which is added to the configuration.</p>
     * <p>For "http://apache.org/xml/properties/schema/external-schemaLocation" the value
     * must consist of a namespace URI followed by a space and a schema location; the schema
     * document at that location is added to the configuration.</p>
     * <p>All other property names are passed directly to the underlying parser.</p>
     *
     * @param name  The property name, which is a fully-qualified
     *              URI.
     * @param value The requested value for the property.
     * @throws org.xml.sax.SAXNotRecognizedException
     *          If the property
     *          value can't be assigned or retrieved.
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setConfigurationProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation")) {
            try {
                // Passing a non-String value throws ClassCastException. The schema is compiled
                // into the shared configuration at once, not at parse time.
                config.addSchemaSource(new StreamSource((String)value));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in no-namespace schema document: " + err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-schemaLocation")) {
            // attempt to handle the Java SE use of this parameter
            int space = value.toString().indexOf(' ');
            // A leading space (index 0) is also rejected, because the namespace part would be
            // empty. Only the first pair is used: for "urn:a a.xsd urn:b b.xsd" the location
            // becomes "a.xsd urn:b b.xsd". The namespace part is never checked.
            if (space <= 0) {
                throw new SAXNotSupportedException("Value of property " + name +
                        " contains no space. Value should contain namespace URI and schema location URI, space-separated.");
            }
            String locationURI = value.toString().substring(space + 1);
            try {
                config.addSchemaSource(new StreamSource(locationURI));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in schema document: " + err.getMessage());
            }
        } else {
            parser.setProperty(name, value);
        }
    }

    /**
     * Allow an application to register an entity resolver.
     * The resolver is passed to the underlying parser.
     *
     * @param resolver The entity resolver.
     * @see org.xml.sax.XMLReader#setEntityResolver(org.xml.sax.EntityResolver)
     */
    public void setEntityResolver(EntityResolver resolver) {
        // Resolvers and handlers live on the underlying parser. This reader keeps only its own
        // content handler.
        parser.setEntityResolver(resolver);
    }


    /**
     * Return the current entity resolver.
     *
     * @return The current entity resolver, or null if none
     * has been registered.
     * @see org.xml.sax.XMLReader#getEntityResolver()
     */
    public EntityResolver getEntityResolver() {
        return parser.getEntityResolver();
    }


    /**
     * Allow an application to register a DTD event handler.
     * The handler is passed to the underlying parser.
     *
     * @param handler The DTD handler.
     * @see org.xml.sax.XMLReader#setDTDHandler(org.xml.sax.DTDHandler)
     */
    public void setDTDHandler(DTDHandler handler) {
        parser.setDTDHandler(handler);
    }


    /**
     * Return the current DTD handler.
     *
     * @return The current DTD handler, or null if none
     * has been registered.
     * @see org.xml.sax.XMLReader#getDTDHandler()
     */
    public DTDHandler getDTDHandler() {
        return parser.getDTDHandler();
    }


    /**
     * Allow an application to register a content event handler.
     * <p>If the application does not register a content handler, the
     * validated content is discarded. The handler takes effect at the
     * start of the next parse.</p>
     *
     * @param handler The content handler.
     * @see org.xml.sax.XMLReader#setContentHandler(org.xml.sax.ContentHandler)
     */
    public void setContentHandler(ContentHandler handler) {
        // Stored only here and wired into the pipeline by setValidator at the next parse. Setting
        // it during a parse has no effect on that parse.
        contentHandler = handler;
    }


    /**
     * Return the current content handler.
     *
     * @return The current content handler, or null if none
     * has been registered.
     * @see org.xml.sax.XMLReader#getContentHandler()
     */
    public ContentHandler getContentHandler() {
        return contentHandler;
    }


    /**
     * Allow an application to register an error event handler.
     * The handler is passed to the underlying parser, and also receives
     * validation errors.
     *
     * @param handler The error handler.
     * @see org.xml.sax.XMLReader#setErrorHandler(org.xml.sax.ErrorHandler)
     */
    public void setErrorHandler(ErrorHandler handler) {
        // The handler is read back from the parser at each parse to report validation errors, so
        // it must be set before parse to receive them.
        parser.setErrorHandler(handler);
    }


    /**
     * Return the current error handler.
     *
     * @return The current error handler, or null if none
     * has been registered.
     * @see org.xml.sax.XMLReader#getErrorHandler()
     */
    public ErrorHandler getErrorHandler() {
        return parser.getErrorHandler();
    }


    /**
     * Parse and validate an XML document.
     * <p/>
     * This method is synchronous: it will not return until parsing
     * has ended.
     *
     * @param input The input source for the top-level of the
     *              XML document.
     * @throws SAXException any SAX exception, possibly
     *                      wrapping another exception.
     * @throws java.io.IOException  An IO exception from the parser,
     *                               possibly from a byte stream or character stream
     *                               supplied by the application.
     * @see org.xml.sax.InputSource
     * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
     */
    public void parse(InputSource input) throws IOException, SAXException {
        // The validator is rebuilt before each parse. Doing it after the parse would leave the
        // parser feeding the previous document's pipeline.
        setValidator(input.getSystemId());
        parser.parse(input);
    }

    /**
     * Parse and validate an XML document from a system identifier (URI).
     *
     * @param systemId The system identifier (URI).
     * @throws SAXException any SAX exception, possibly
     *                      wrapping another exception.
     * @throws java.io.IOException  An IO exception from the parser,
     *                               possibly from a byte stream or character stream
     *                               supplied by the application.
     * @see org.xml.sax.XMLReader#parse(java.lang.String)
     */
    public void parse(String systemId) throws IOException, SAXException {
        setValidator(systemId);
        parser.parse(systemId);
    }

    /**
     * Replaces the parser's content handler with the validating pipeline. Afterwards the parser's
     * own getContentHandler no longer returns the application's handler.
     */
    private void setValidator(String systemId) {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        ErrorHandler handler = parser.getErrorHandler();
        pipe.setErrorReporter(new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(
                handler == null ? SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER : handler));
        Receiver output;
        if (contentHandler == null) {
            // Without a content handler, validated output is discarded and only errors are
            // reported.
            output = new Sink(pipe);
        } else {
            ContentHandlerProxy chp = new ContentHandlerProxy();
            chp.setUnderlyingContentHandler(contentHandler);
            chp.setPipelineConfiguration(pipe);
            output = chp;
        }
        ParseOptions options = pipe.getParseOptions();
        options.setCheckEntityReferences(true);
        options.setErrorReporter(pipe.getErrorReporter());
        int vm = config.getSchemaValidationMode();
        // lax validation is kept; any other mode becomes strict
        options.setSchemaValidationMode(vm == Validation.LAX ? Validation.LAX : Validation.STRICT);
        // Copies the top-level element and type constraints from the configuration, so they apply
        // to every document this reader validates.
        options.setTopLevelElement(config.getParseOptions().getTopLevelElement());
        options.setTopLevelType(config.getParseOptions().getTopLevelType());
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
        Receiver receiver = config.getDocumentValidator(output, systemId, options, null);
        ReceivingContentHandler rch = new ReceivingContentHandler();
        // The content handler and the validator must share one pipeline configuration, so that
        // errors go to the same reporter.
        rch.setPipelineConfiguration(output.getPipelineConfiguration());
        rch.setReceiver(receiver);
        parser.setContentHandler(rch);
    }

}
