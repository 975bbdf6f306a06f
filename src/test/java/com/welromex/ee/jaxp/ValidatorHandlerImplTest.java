package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompilerTest;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.ValidatorHandler;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ValidatorHandlerImplTest {

    @Test
    void validatesSaxEventsAndPassesThemOn() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, SchemaCompilerTest.XSD);
        // what EnterpriseConfiguration.addSchema does once the licence check has passed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        SchemaReference ref = new SchemaReference(config.getSuperSchema());

        List<String> seen = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (String xml : new String[]{"<order id='1'><item>AB</item><qty>3</qty></order>",
                "<order id='1'><item>AB</item><qty>-3</qty></order>"}) {
            // Each document gets a fresh handler, while the seen and errors lists collect across
            // both runs.
            ValidatorHandler vh = ref.newValidatorHandler();
            vh.setContentHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String local, String qName, Attributes atts) {
                    seen.add(local);
                }
            });
            // This handler records each error and returns without throwing, so parsing goes on and
            // the content handler still sees every element of the invalid document.
            vh.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) {
                    errors.add(e.getMessage());
                }
            });
            SAXParserFactory f = SAXParserFactory.newInstance();
            // Without namespace awareness, SAX may report an empty local name, and seen would not
            // hold the element names.
            f.setNamespaceAware(true);
            XMLReader reader = f.newSAXParser().getXMLReader();
            reader.setContentHandler(vh);
            reader.parse(new InputSource(new StringReader(xml)));
        }
        // Both documents, including the invalid one, pass all three start elements on in document
        // order.
        assertEquals(List.of("order", "item", "qty", "order", "item", "qty"), seen);
        // Only qty -3 gives an error. The first document gives none.
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("The content \"-3\" of element <qty>"), errors.get(0));
    }
}
