package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompilerTest;
import net.sf.saxon.trans.LicenseException;
import org.junit.jupiter.api.Test;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class SchemaFactoryImplTest {

    @Test
    void refusesWithoutLicence() {
        // A configuration passed in without a licence is refused when the factory is constructed.
        assertThrows(LicenseException.class, () -> new SchemaFactoryImpl(new EnterpriseConfiguration()));
        // The no-argument factory is built, but it reports XML Schema as unsupported and throws
        // when asked to compile a schema.
        SchemaFactoryImpl factory = new SchemaFactoryImpl();
        assertFalse(factory.isSchemaLanguageSupported(XMLConstants.W3C_XML_SCHEMA_NS_URI));
        Source xsd = new StreamSource(new StringReader(SchemaCompilerTest.XSD), "file:///schema/order.xsd");
        assertThrows(LicenseException.class, () -> factory.newSchema(new Source[]{xsd}));
    }
}
