package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompilerTest;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Validator;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class ValidatorDomSourceTest {

    @Test
    void validatesDomSource() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, SchemaCompilerTest.XSD);
        // what EnterpriseConfiguration.addSchema does once the licence check has passed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        // The validator is made from the super schema only after the copy, so it knows the order
        // declarations compiled above.
        Validator validator = new SchemaReference(config.getSuperSchema()).newValidator();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // A JAXP DocumentBuilderFactory is not namespace-aware by default, and element nodes it
        // builds then have no local name.
        dbf.setNamespaceAware(true);
        validator.validate(new DOMSource(dbf.newDocumentBuilder().parse(new InputSource(
                new StringReader("<order id='2'><item>AB</item><qty>4</qty></order>")))));
        DOMSource invalid = new DOMSource(dbf.newDocumentBuilder().parse(new InputSource(
                new StringReader("<order id='2'><item>AB</item><qty>0</qty></order>"))));
        // The same document with qty 4 passed. Only the start of the message is checked, because
        // the rest varies.
        SAXException e = assertThrows(SAXException.class, () -> validator.validate(invalid));
        assertTrue(e.getMessage().startsWith("The content \"0\" of element <qty>"), e.getMessage());
    }
}
