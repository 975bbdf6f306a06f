package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.value.Int64Value;
import org.junit.jupiter.api.Test;

class ExpressionPresenterToJsonTest {

    /** Set up as EnterpriseConfiguration.newExpressionExporter does for the "JS" target. */
    @Test
    void exportedExpressionTreeIsWrittenAsJson() throws Exception {
        Configuration config = new Configuration();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // Writes JSON into out, using default output properties.
        JSONEmitter writer = new JSONEmitter(pipe, new StreamResult(out), new Properties());
        ExpressionPresenter presenter = new ExpressionPresenter();
        presenter.init(config, new ExpressionPresenterToJson(writer, pipe), true);

        presenter.startElement("package");
        presenter.emitAttribute("version", "30");
        // Writes an "atomic" child with the value and its type as attributes.
        Literal.exportAtomicValue(new Int64Value(7), presenter);
        presenter.endElement();
        // Close flushes the JSON into out before it is read.
        presenter.close();

        // Whitespace is removed before comparing, so the layout does not matter. Each element
        // becomes an object with its name under "N", its attributes as members and its children in
        // "C".
        assertEquals("{\"N\":\"package\",\"version\":\"30\",\"C\":[{\"N\":\"atomic\",\"val\":\"7\",\"type\":\"xs:integer\"}]}",
                out.toString(StandardCharsets.UTF_8).replaceAll("\\s", ""));
    }
}
