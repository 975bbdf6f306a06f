package com.welromex.ee.validate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PushToReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Push;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DateTimeValue;

/**
 * Builds an XML validation report: one error element per invalidity, followed by a meta-data
 * element written when reporting ends.
 */
public class InvalidityReportGeneratorEE extends InvalidityReportGenerator {

    private Destination destination = null;
    private int warningCount = 0;
    private int errorCount = 0;
    private String xsdversion = "1.0";
    private String systemId = null;
    private String schemaName = null;
    private Builder builder;
    private boolean closed = false;

    private Push.Document doc;

    private Push.Element report;

    public InvalidityReportGeneratorEE(Configuration config) {
        super(config);
    }

    /**
     * Constructor. This version of the constructor writes the report to a Destination.
     *
     * @param config the Saxon configuration
     * @param destination the destination for the output of the event stream
     * @throws net.sf.saxon.s9api.SaxonApiException if the destination cannot supply a receiver
     */

    public InvalidityReportGeneratorEE(Configuration config, Destination destination) throws SaxonApiException {
        super(config);
        this.destination = destination;
        final Receiver r = destination.getReceiver(
                config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
        doc = new PushToReceiver(r).document(true);
    }

    /**
     * Constructor. This version of the constructor writes the report to a Receiver.
     *
     * @param config the Saxon configuration
     * @param receiver the destination for the output of the event stream (if this is
     *         a Builder, the report tree is returned by endReporting)
     */

    public InvalidityReportGeneratorEE(Configuration config, Receiver receiver) throws XPathException {
        super(config);
        // The Builder is kept so that endReporting can return the tree built from the report.
        if (receiver instanceof Builder) {
            builder = (Builder) receiver;
        }
        // Events pass through a NamespaceReducer before reaching the supplied receiver.
        final Receiver r = new NamespaceReducer(receiver);
        try {
            doc = new PushToReceiver(r).document(true);
        } catch (SaxonApiException e) {
            throw XPathException.makeXPathException(e);
        }
    }


    public void setReceiver(Receiver receiver) {
        if (receiver instanceof Builder) {
            builder = (Builder) receiver;
        }
        final Receiver r = new NamespaceReducer(receiver);
        try {
            doc = new PushToReceiver(r).document(true);
        } catch (SaxonApiException e) {
            // This setter declares no checked exception, so the failure is wrapped in an unchecked
            // one.
            throw new UncheckedXPathException(XPathException.makeXPathException(e));
        }
    }

    public void setDestination(Destination destination) throws SaxonApiException {

        this.destination = destination;
        final Receiver r = destination.getReceiver(
                getConfiguration().makePipelineConfiguration(), getConfiguration().obtainDefaultSerializationProperties());
        doc = new PushToReceiver(r).document(true);
    }


    /**
     * Set the base URI of the document being validated.
     * Used only as metadata included in the report.
     *
     * @param id the base URI of the document being validated.
     */

    public void setSystemId(String id) {
        systemId = id;
    }

    /**
     * Set the name of the schema document used for validation.
     * Used only as metadata included in the report.
     *
     * @param name the name of the schema document.
     */

    public void setSchemaName(String name) {
        schemaName = name;
    }

    /**
     * Get the number of errors found
     * @return the number of errors
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Get the number of warnings issued
     * @return the number of warnings
     */

    public int getWarningCount() {
        return warningCount;
    }

    /**
     * Set the version of XSD used for validation.
     * Used only as metadata included in the report.
     *
     * @param version the XSD version
     */

    public void setXsdVersion(String version) {
        xsdversion = version;
    }


    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        // Once the report is closed, later failures are neither written nor counted.
        if (closed) {
            return;
        }
        errorCount++;
        try {
            // Requires startReporting to have created the report element first. Fields that are
            // unknown get null, and a system id equal to the document's own is passed as null.
            Push.Element error = report.element("error")
                    .attribute("line", ifPositive(failure.getLineNumber()))
                    .attribute("column", ifPositive(failure.getColumnNumber()))
                    .attribute("path", failure.getPath().toString())
                    .attribute("system-id", (failure.getSystemId() == null || failure.getSystemId().equals(systemId) ? null : failure.getSystemId()))
                    .attribute("xsd-part", ifPositive(failure.getSchemaPart()))
                    .attribute("constraint", failure.getConstraintReference())
                    .attribute("context-path", (failure.getContextPath() == null ? null : failure.getContextPath().toString()))
                    .text(failure.getMessage());
            if (failure instanceof ValidationFailure) {
                List<NodeInfo> offenders = ((ValidationFailure) failure).getOffendingNodes();
                for (NodeInfo node : offenders) {
                    error.element("contributing-node")
                            .attribute("type", Type.displayTypeName(node))
                            .attribute("content", (node.getNodeKind() != Type.TEXT || node.getStringValue().length() >= 200 ? null : node.getStringValue()))
                            .attribute("line", ifPositive(node.getLineNumber()))
                            .attribute("column", ifPositive(node.getColumnNumber()))
                            .attribute("path", Navigator.getPath(node))
                            .attribute("system-id", (node.getSystemId() == null || node.getSystemId().equals(systemId) ? null : node.getSystemId()))
                            .close();
                }
            }
            error.close();
        } catch (SaxonApiException e) {
            throw new XPathException(e);
        }

    }

    /**
     * Zero is kept; only negative values, meaning unknown, become null.
     */
    private String ifPositive(int value) {
        return (value < 0 ? null : String.valueOf(value));
    }

    /**
     * Get the Destination that was provided as the destination for this validation report
     * @return the destination for the validation report
     */

    public Destination getDestination() {
        return destination;
    }

    boolean started = false;

    /**
     * Repeated calls update systemId, but the root element is written only once, carrying the id
     * from the first call.
     */
    public void startReporting(String systemId) throws XPathException {
        if (closed) {
            return;
        }
        this.systemId = systemId;
        if (systemId != null) {
            // normalize the system id through java.net.URI
            try {
                // A value that does not parse as a URI is kept as supplied.
                this.systemId = new URI(systemId).toString();
            } catch (URISyntaxException e) {
                // keep the system id as supplied
            }
        }
        if (!started) {
            try {
                started = true;
                doc.setDefaultNamespace("http://saxon.sf.net/ns/validation");
                report = doc.element("validation-report");
                if (this.systemId != null) {
                    report.attribute("system-id", this.systemId);
                }
            } catch(SaxonApiException e) {
                throw new XPathException(e);
            }
        }
    }

    /**
     * A second call finds the report closed and returns null.
     */
    public Sequence endReporting() throws XPathException {
        if (closed) {
            return null;
        }
        // Meta-data is written last, so the counts it records are final.
        createMetaData();
        try {
            if (!started) {
                throw new IllegalStateException("Reporting not started");
            }
            report.close();
            doc.close();
            closed = true;
        } catch(SaxonApiException e) {
            throw new XPathException(e);
        }
        if (builder != null) {
            // Return the document node of the tree built from the report
            return builder.getCurrentRoot();
        } else {
            return super.endReporting();
        }
    }

    public void createMetaData() throws XPathException {
        try {
            Push.Element metadata = report.element("meta-data");
            metadata.element("validator")
                    .attribute("name", Version.getProductName() + "-" + getConfiguration().getEditionCode())
                    .attribute("version", Version.getProductVersion());
            metadata.element("results")
                    .attribute("errors", "" + errorCount)
                    .attribute("warnings", "" + warningCount);
            metadata.element("schema")
                    .attribute("file", schemaName)
                    .attribute("xsd-version", xsdversion);
            metadata.element("run")
                    .attribute("at", DateTimeValue.getCurrentDateTime(null).getStringValue());
            metadata.close();
        } catch (SaxonApiException ex) {
            throw new XPathException(ex);
        }
    }
}
