/*
 * Turns a map from schema components to usage counts into a small XML coverage report and sends it
 * to a destination. setReceiver must be called before any statistics arrive, because
 * notifyValidationStatistics reads the processor and destination stored there. Each map entry
 * becomes one component child of a schemaCoverage root.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.Map;

import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.sapling.SaplingDocument;
import net.sf.saxon.sapling.SaplingElement;
import net.sf.saxon.sapling.Saplings;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * Class StatisticsReporter: used to analyze schema coverage
 */
public class StatisticsReporter implements ValidationStatisticsRecipient {

    private Processor processor;
    private Destination destination;

    public void setReceiver(Processor processor, Destination destination) {
        this.processor = processor;
        this.destination = destination;
    }

    @Override
    public void notifyValidationStatistics(Map<SchemaComponent, Integer> stats) throws SaxonApiException {
        // Only the processor is checked; a null destination passes this guard.
        if (processor == null) {
            throw new IllegalStateException("No destination has been set");
        }
        SaplingElement coverage = Saplings.elem("schemaCoverage");
        for (Map.Entry<SchemaComponent, Integer> entry : stats.entrySet()) {
            SchemaComponent component = entry.getKey();
            int count = entry.getValue();
            String kind = null;
            String namespace = null;
            String localname = null;
            // A component that is neither a SchemaType nor an ElementDecl still yields a component
            // element, with kind, namespace and name left null.
            if (component instanceof SchemaType) {
                kind = ((SchemaType)component).isComplexType()
                        ? "complexType" : "simpleType";
                namespace = ((SchemaType) component).getTargetNamespace();
                localname = ((SchemaType) component).getName();
            } else if (component instanceof ElementDecl) {
                kind = "element";
                namespace = ((ElementDecl) component).getTargetNamespace();
                localname = ((ElementDecl) component).getName();
            }
            // Sapling nodes are immutable, so withChild returns a new element that must be
            // reassigned. The count is turned into a string by concatenation, e.g. 3 becomes "3".
            coverage = coverage.withChild(Saplings.elem("component")
                    .withAttr("kind", kind)
                    .withAttr("namespace", namespace)
                    .withAttr("name", localname)
                    .withAttr("count", count + ""));
        }
        SaplingDocument report = Saplings.doc().withChild(coverage);

        // The report is built in memory first and is only sent once every entry has been added.
        report.send(processor, destination);
    }
}
