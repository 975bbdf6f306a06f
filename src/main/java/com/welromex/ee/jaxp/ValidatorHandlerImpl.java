package com.welromex.ee.jaxp;

import com.welromex.ee.validate.ValidatingFilter;
import com.welromex.ee.validate.ValidationContext;

import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The JAXP ValidatorHandler handed out by a {@link SchemaReference}. The SAX events it receives go
 * through the schema validator to the final proxy, which passes the validated events to the
 * application's ContentHandler and supplies their types. Invalidity is reported to the
 * ErrorHandler, or, when there is none, makes endDocument() fail.
 */

public class ValidatorHandlerImpl extends ValidatorHandler {

    /**
     * The three setters below must be called before setContentHandler, setErrorHandler or any SAX
     * event, because those use the fields without a null check.
     */
    private PipelineConfiguration pipe;
    private ReceivingContentHandler rch;
    private TypedContentHandler finalProxy;
    private ContentHandler contentHandler;
    private ErrorHandler errorHandler;
    private ValidatorImpl.RecordingErrorHandler recorder;
    private LSResourceResolver resourceResolver;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setReceivingContentHandler(ReceivingContentHandler rch) {
        this.rch = rch;
    }

    public void setFinalProxy(TypedContentHandler proxy) {
        this.finalProxy = proxy;
    }

    @Override
    public void setContentHandler(ContentHandler receiver) {
        contentHandler = receiver;
        // With no ContentHandler, the events go to an XMLFilterImpl that has no handler of its
        // own, and they are dropped.
        finalProxy.setUnderlyingContentHandler(receiver == null ? new XMLFilterImpl() : receiver);
    }

    @Override
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    /**
     * Set the ErrorHandler, which from now on receives the reports of invalidity made by the
     * validators of the pipeline
     */

    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        // Without an ErrorHandler there is no recorder. Invalidity goes to the draconian handler,
        // and recovery from validation errors is switched off.
        recorder = errorHandler == null ? null : new ValidatorImpl.RecordingErrorHandler(errorHandler);
        SchemaFactoryImpl.ErrorReporterWrappingErrorHandler reporter = new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(
                recorder == null ? SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER : recorder);
        pipe.setErrorReporter(reporter);
        pipe.setRecoverFromValidationErrors(errorHandler != null);
        // the validators share one validation context: find it on the chain of filters
        Receiver r = rch.getReceiver();
        while (r instanceof ProxyReceiver) {
            if (r instanceof ValidatingFilter) {
                ValidationContext vc = ((ValidatingFilter) r).getValidationContext();
                vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorReporter(reporter));
                // Only the first ValidatingFilter on the chain is updated. The search also stops
                // at the first receiver that is not a ProxyReceiver.
                break;
            }
            r = ((ProxyReceiver) r).getNextReceiver();
        }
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

    @Override
    public TypeInfoProvider getTypeInfoProvider() {
        return finalProxy.getTypeInfoProvider();
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        rch.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        rch.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        rch.endDocument();
        // The first exception the application's ErrorHandler threw is thrown again here, so the
        // caller sees it. The recorder never forgets it, so every later element event and
        // endDocument throws it again until setErrorHandler is called.
        if (recorder != null) {
            recorder.rethrow();
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        rch.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        rch.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        rch.startElement(uri, localName, qName, atts);
        // A recorded exception is rethrown after each element event. Characters, processing
        // instructions and prefix mappings are not checked, so an exception they cause surfaces at
        // the next element event or at endDocument.
        if (recorder != null) {
            recorder.rethrow();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        rch.endElement(uri, localName, qName);
        if (recorder != null) {
            recorder.rethrow();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        rch.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        rch.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        rch.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        rch.skippedEntity(name);
    }
}
