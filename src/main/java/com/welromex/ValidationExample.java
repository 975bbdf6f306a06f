package com.welromex;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

import javax.xml.transform.stream.StreamSource;
import java.io.File;

/**
 * Starts the layer: makes the configuration by its class name, as the engine does, then, as a user
 * of the engine would, adds the schema document and validates the instance document named on the
 * command line, printing what comes back. No licence is made, set or passed here.
 * <p>Usage: ValidationExample schema.xsd instance.xml</p>
 */
public class ValidationExample {

    public static void main(String[] args) throws Exception {
        Configuration config = Configuration.instantiateConfiguration(
                "com.welromex.config.EnterpriseConfiguration", null);
        System.out.println("Configuration: " + config.getClass().getName());
        System.out.println("Schema processing licensed: "
                + config.isLicensedFeature(Configuration.LicenseFeature.SCHEMA_VALIDATION));
        try {
            config.addSchemaSource(new StreamSource(new File(args[0])));
            System.out.println("Schema added: " + args[0]);
            ParseOptions options = new ParseOptions(config.getParseOptions());
            options.setSchemaValidationMode(Validation.STRICT);
            Receiver validator = config.getDocumentValidator(
                    new Sink(config.makePipelineConfiguration()), args[1], options, null);
            Sender.send(new StreamSource(new File(args[1])), validator, options);
            System.out.println("Valid: " + args[1]);
        } catch (LicenseException | XPathException e) {
            System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
