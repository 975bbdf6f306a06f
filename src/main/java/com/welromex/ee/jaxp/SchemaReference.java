package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.s9api.HostLanguage;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class provides a JAXP Schema object wrapping a (prepared) Saxon-EE schema.
 */

public class SchemaReference extends Schema {

    private PreparedSchema schema;

    /**
     * Create a SchemaReference
     *
     * @param schema the underlying Saxon-EE schema that the Schema object should point to.
     */
    public SchemaReference(PreparedSchema schema) {
        // Holds a reference, not a copy, so later additions to the configuration's schema are seen
        // by validators created afterwards.
        this.schema = schema;
    }

    /**
     * Get the underlying Saxon schema
     *
     * @return the underlying Saxon-EE schema that this JAXP Schema wraps
     */
    public PreparedSchema getPreparedSchema() {
        return schema;
    }

    /**
     * A Validator is not thread-safe, it is designed to be used by one thread to validate one source at a time.
     *
     * @return a new Validator object.
     */
    public Validator newValidator() {
        // Each call builds a fresh pipeline, so validators do not share state with each other.
        PipelineConfiguration pipe = schema.getConfiguration().makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        return new ValidatorImpl(pipe, schema);
    }

    /**
     * The ValidatorHandler obtained from newValidatorHandler() is not thread-safe. It is designed to be used by a single thread
     * to validate a single document.
     *
     * @return a new ValidatorHandler object.
     */
    public ValidatorHandler newValidatorHandler() {
        EnterpriseConfiguration config = schema.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        TypedContentHandler proxy = new TypedContentHandler();
        proxy.setPipelineConfiguration(pipe);
        // Set up dummy content handler
        proxy.setUnderlyingContentHandler(new XMLFilterImpl());

        ParseOptions options = new ParseOptions();
        // Strict mode is used here, matching the strict setting in ValidatingReader.
        options.setSchemaValidationMode(Validation.STRICT);
        // No whitespace is stripped, so the validator sees text exactly as parsed.
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
        options.setCheckEntityReferences(true);
        pipe.setParseOptions(options);

        // The proxy ContentHandler receives the output of the validator
        Receiver realValidator = config.getDocumentValidator(proxy, schema.getSystemId(), options, null);

        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setReceiver(realValidator);
        rch.setPipelineConfiguration(pipe);

        ValidatorHandlerImpl val = new ValidatorHandlerImpl();
        val.setPipelineConfiguration(pipe);
        val.setReceivingContentHandler(rch);
        // The proxy is passed on so that the ValidatorHandler can later redirect its output to the
        // application's handler.
        val.setFinalProxy(proxy);
        return val;
    }
}
