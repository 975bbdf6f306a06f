package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompilerTest;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ValidatingReaderTest {

    @Test
    void errorHandlerReceivesValidationErrorsWithTheirLines() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, SchemaCompilerTest.XSD);
        // what EnterpriseConfiguration.addSchema does once the licence check has passed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        String xml = "<order id='x'>\n<item>toolong</item>\n<qty>1</qty></order>";

        ValidatingReader reader = new ValidatingReader(config);
        List<String> errors = new ArrayList<>();
        reader.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) {
                errors.add(e.getLineNumber() + ": " + e.getMessage());
            }
        });
        // Both errors reach the handler while parsing continues, yet parse still ends with an
        // exception after them.
        assertThrows(SAXException.class, () -> reader.parse(new InputSource(new StringReader(xml))));
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("1: Cannot convert string 'x'"), errors.get(0));
        assertTrue(errors.get(1).startsWith("2: The content \"toolong\" of element <item>"), errors.get(1));

        SAXException e = assertThrows(SAXException.class,
                () -> new ValidatingReader(config).parse(new InputSource(new StringReader(xml))));
        assertTrue(e.getMessage().contains("Cannot convert string 'x'"), e.getMessage());
    }
}
