package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompilerTest;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ValidatorImplTest {

    @Test
    void validatesThroughSchemaReference() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, SchemaCompilerTest.XSD);
        // what EnterpriseConfiguration.addSchema does once the licence check has passed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        // The validator is built after the copy into the super schema, so the order declarations
        // are present.
        Validator validator = new SchemaReference(config.getSuperSchema()).newValidator();
        validator.validate(new StreamSource(new StringReader("<order id='7'><item>XY</item><qty>1</qty></order>")));
        // No error handler is set here, so the first error is thrown as a SAXException.
        SAXException e = assertThrows(SAXException.class, () -> validator.validate(
                new StreamSource(new StringReader("<order><item>XY</item><qty>1</qty></order>"))));
        // Q{}id is the EQName form of an attribute in no namespace.
        assertTrue(e.getMessage().startsWith("Required attribute @Q{}id is missing"), e.getMessage());
    }

    @Test
    void errorHandlerReceivesEveryError() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, SchemaCompilerTest.XSD);
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        Validator validator = new SchemaReference(config.getSuperSchema()).newValidator();
        List<String> errors = new ArrayList<>();
        // This handler records each error and returns, so validation carries on past the first one
        // and every error reaches the list.
        validator.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) {
                errors.add(e.getMessage());
            }
        });
        // Two values are invalid here. The id error comes first and the item error second.
        validator.validate(new StreamSource(new StringReader("<order id='x'><item>toolong</item><qty>1</qty></order>")));
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(1).startsWith("The content \"toolong\" of element <item>"), errors.get(1));
    }

    @Test
    void listOfEntityOrIntegerAcceptsIntegers() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Each list item must match one member of the union. "1" and "2" match xs:integer, and
        // "pic" can only be an ENTITY.
        PreparedSchema schema = SchemaCompilerTest.compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:simpleType name='eu'><xs:union memberTypes='xs:ENTITY xs:integer'/></xs:simpleType>"
                + "<xs:element name='l'><xs:simpleType><xs:list itemType='eu'/></xs:simpleType></xs:element></xs:schema>");
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        Validator validator = new SchemaReference(config.getSuperSchema()).newValidator();
        validator.validate(new StreamSource(new StringReader("<l>1 2</l>")));
        // "pic" fits xs:ENTITY lexically, but no DTD declares it, so validation fails with the DTD
        // message.
        SAXException e = assertThrows(SAXException.class, () -> validator.validate(
                new StreamSource(new StringReader("<l>1 pic</l>"))));
        assertTrue(e.getMessage().startsWith("Value 'pic' is not declared in the DTD"), e.getMessage());
    }
}
