package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.validation.Validator;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The JAXP Validator handed out by a {@link SchemaReference}. Each call of validate() builds a
 * pipeline that sends the source through the schema validator to the result; invalidity is
 * reported to the ErrorHandler, or, when there is none, makes validate() fail.
 */

public class ValidatorImpl extends Validator {

    private final PipelineConfiguration pipe;
    private final PreparedSchema schema;
    private ErrorHandler errorHandler;
    private LSResourceResolver resourceResolver;

    public ValidatorImpl(PipelineConfiguration pipe, PreparedSchema schema) {
        this.pipe = pipe;
        this.schema = schema;
    }

    @Override
    public void reset() {
        // Only the handlers are cleared. validate() sets up the pipeline afresh on every call.
        errorHandler = null;
        resourceResolver = null;
    }

    @Override
    public void validate(Source source, Result result) throws SAXException, IOException {
        EnterpriseConfiguration config = schema.getConfiguration();
        // A new recording handler per call, so an exception recorded in one validate() is never
        // thrown by the next.
        RecordingErrorHandler handler = new RecordingErrorHandler(
                errorHandler == null ? SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER : errorHandler);
        SchemaFactoryImpl.ErrorReporterWrappingErrorHandler reporter =
                new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(handler);
        pipe.setErrorReporter(reporter);
        // with an ErrorHandler of its own, the application decides whether invalidity is fatal
        pipe.setRecoverFromValidationErrors(errorHandler != null);

        ParseOptions options = new ParseOptions();
        // Strict validation: the document element must be declared in the schema.
        options.setSchemaValidationMode(Validation.STRICT);
        // No whitespace is stripped, so the result keeps the text exactly as it came.
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
        options.setCheckEntityReferences(true);
        options.setErrorReporter(reporter);
        options.setInvalidityHandler(new InvalidityHandlerWrappingErrorReporter(reporter));
        pipe.setParseOptions(options);
        try {
            Receiver output;
            if (result == null) {
                // A null result means the document is only checked, and the events are discarded.
                output = new Sink(pipe);
            } else if (result instanceof SAXResult) {
                // A SAXResult receives the validated events directly, without serialization. Any
                // other Result goes through the serializer with default properties.
                ContentHandlerProxy proxy = new ContentHandlerProxy();
                proxy.setUnderlyingContentHandler(((SAXResult) result).getHandler());
                proxy.setPipelineConfiguration(pipe);
                output = proxy;
            } else {
                output = config.getSerializerFactory().getReceiver(result, new SerializationProperties(), pipe);
            }
            Receiver validator = config.getDocumentValidator(output, source.getSystemId(), options, null);
            Sender.send(source, validator, options);
        } catch (XPathException e) {
            // An exception thrown by the application's ErrorHandler takes precedence over the
            // XPathException that followed it. Otherwise a ValidationException that an application
            // ErrorHandler has already seen is not thrown again. Every other failure, and every
            // failure in draconian mode, is wrapped in a SAXException.
            handler.rethrow();
            if (!(e instanceof ValidationException && errorHandler != null)) {
                throw new SAXException(e);
            }
        }
        // An exception the handler threw that did not stop validation is still thrown to the
        // caller here.
        handler.rethrow();
    }

    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    @Override
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    /**
     * An ErrorHandler that passes each report on, and remembers the first exception that the
     * ErrorHandler it wraps throws, so that it can be thrown to the caller once processing ends.
     */

    static class RecordingErrorHandler implements ErrorHandler {

        private final ErrorHandler handler;
        private SAXException thrown;

        RecordingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        private SAXException record(SAXException e) {
            // Only the first exception is kept. Later ones are still thrown at once but not
            // remembered, so rethrow() always throws the earliest.
            if (thrown == null) {
                thrown = e;
            }
            return e;
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            try {
                handler.warning(exception);
            } catch (SAXException e) {
                throw record(e);
            }
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
            try {
                handler.error(exception);
            } catch (SAXException e) {
                throw record(e);
            }
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            try {
                handler.fatalError(exception);
            } catch (SAXException e) {
                throw record(e);
            }
        }

        /**
         * Throw the first exception that the wrapped handler threw, if any
         */

        void rethrow() throws SAXException {
            // thrown is never cleared, so every call after the first failure throws the same
            // exception.
            if (thrown != null) {
                throw thrown;
            }
        }
    }
}
