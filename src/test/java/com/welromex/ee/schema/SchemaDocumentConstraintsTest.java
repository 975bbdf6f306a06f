package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SchemaDocumentConstraintsTest {

    private static final String FN = "http://www.w3.org/2005/xpath-functions";

    private static PreparedSchema compile(EnterpriseConfiguration config, String body) throws Exception {
        PreparedSchema schema = SchemaCompilerTest.compile(config,
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" + body + "</xs:schema>");
        // where EnterpriseConfiguration.addSchema puts the schema once licensed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        return schema;
    }

    private static List<String> validate(EnterpriseConfiguration config, String xml) throws Exception {
        List<String> errors = new ArrayList<>();
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(1);
        options.setErrorReporter(e -> errors.add(e.toString()));
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorReporter(options.getErrorReporter());
        try {
            Sender.send(new StreamSource(new StringReader(xml)),
                    config.getDocumentValidator(new Sink(pipe), null, options, null), new ParseOptions());
        } catch (ValidationException e) {
            errors.add("thrown");
        }
        return errors;
    }

    @Test
    void keyAndKeyRefOfASchemaDocument() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        compile(config, "<xs:complexType name='e'><xs:attribute name='id' type='xs:string'/></xs:complexType>"
                + "<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='k' type='e' maxOccurs='unbounded'/>"
                + "<xs:element name='ref' type='e' minOccurs='0' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
                + "<xs:key name='kk'><xs:selector xpath='k'/><xs:field xpath='@id'/></xs:key>"
                + "<xs:keyref name='kr' refer='kk'><xs:selector xpath='./ref'/><xs:field xpath='@id'/></xs:keyref>"
                + "</xs:element>");

        assertEquals(List.of(), validate(config, "<r><k id='a'/><k id='b'/><ref id='b'/><ref id='a'/></r>"));
        List<String> duplicate = validate(config, "<r><k id='a'/><k id='a'/></r>");
        assertTrue(duplicate.get(0).startsWith("Non-unique value found for constraint kk"), duplicate.toString());
        List<String> dangling = validate(config, "<r><k id='a'/><ref id='a'/><ref id='z'/></r>");
        assertTrue(dangling.get(0).contains("No matching key found for keyRef"), dangling.toString());
    }

    @Test
    void assertionIsChecked() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        compile(config, "<xs:element name='order'><xs:complexType><xs:sequence>"
                + "<xs:element name='item' type='xs:string' minOccurs='0' maxOccurs='unbounded'/></xs:sequence>"
                + "<xs:attribute name='id' type='xs:integer'/><xs:assert test='@id'/></xs:complexType></xs:element>");

        assertEquals(List.of(), validate(config, "<order id='1'><item>a</item><item>b</item></order>"));
        List<String> failed = validate(config, "<order><item>a</item></order>");
        assertFalse(failed.isEmpty());
        assertTrue(failed.get(0).contains("@id"), failed.toString());
    }

    @Test
    void localElementOfUndeclaredTypeIsInvalid() {
        assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(),
                "<xs:element name='a'><xs:complexType><xs:sequence><xs:element name='b' type='undeclared'/>"
                        + "<xs:element name='c' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"));
    }

    @Test
    void functionsNamespaceIsLoadedFromTheShippedScm() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        StructuredQName map = new StructuredQName("", FN, "map");
        // the lookup reads and loads xpath-functions.scm; adding it to the configuration is refused
        assertThrows(LicenseException.class, () -> config.getSuperSchema().getElementDecl(map));

        // behind the check: the steps of addSchemaSource and importComponents once licensed
        InputSource is = StandardEntityResolver.fetch("xpath-functions.scm", config);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorReporter(config.makeErrorReporter());
        SchemaDocument doc = SchemaReader.read(new StreamSource(is.getByteStream()), config.newSchemaCompiler(), pipe, null);
        assertTrue(doc.isCompiledSchemaDocument());
        PreparedSchema fn = new SchemaModelLoader(config).load(doc.getDocument());
        config.setNamespaceStatus(FN, 3);
        fn.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        assertNotNull(config.getSuperSchema().getElementDecl(map));

        String json = "<map xmlns='" + FN + "'><string key='a'>x</string><number key='b'>1</number></map>";
        assertEquals(List.of(), validate(config, json));
        List<String> duplicate = validate(config, json.replace("'b'", "'a'"));
        assertTrue(duplicate.get(0).startsWith("Non-unique value found for constraint"), duplicate.toString());
    }

    @Test
    void anonymousTypeOfADocumentWithoutSystemId() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorReporter(config.makeErrorReporter());
        SchemaDocument doc = SchemaReader.buildSchemaDocument(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a'><xs:complexType/></xs:element>"
                        + "<xs:element name='b' type='xs:string'/></xs:schema>")), config.newSchemaCompiler(), pipe, null);
        for (NodeInfo child : doc.getXSDSchema().children(SchemaElement.class::isInstance)) {
            ((SchemaElement) child).processAllAttributes();
        }
        assertEquals(0, doc.getXSDSchema().getErrorCount());
    }

    @Test
    void anonymousUnionKnowsItsElement() throws Exception {
        PreparedSchema schema = compile(new EnterpriseConfiguration(), "<xs:element name='a'><xs:simpleType>"
                + "<xs:union memberTypes='xs:integer xs:boolean'/></xs:simpleType></xs:element>");
        ElementDecl a = schema.getElementDecl(new StructuredQName("", "", "a"));
        assertSame(a, ((UserSimpleType) a.getType()).getContextComponent());
    }

    @Test
    void elementWithOneFailingVersionTestIsDropped() throws Exception {
        PreparedSchema schema = compile(new EnterpriseConfiguration(), "<xs:element name='a' type='xs:string'/>"
                + "<xs:element name='b' xmlns:vc='http://www.w3.org/2007/XMLSchema-versioning'"
                + " vc:typeUnavailable='xs:string' vc:facetUnavailable='xs:nosuchfacet'/>");
        assertNotNull(schema.getElementDecl(new StructuredQName("", "", "a")));
        assertNull(schema.getElementDecl(new StructuredQName("", "", "b")));
    }

    @Test
    void localAttributeWithoutNameIsReported() {
        assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(),
                "<xs:element name='a'><xs:complexType><xs:attribute name='b'/><xs:attribute default='x'/></xs:complexType></xs:element>"));
    }

    @Test
    void badNameOfARedefinedAttributeGroupIsReported() {
        assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(),
                "<xs:redefine schemaLocation='absent.xsd'><xs:attributeGroup name='p:g'/></xs:redefine>"));
    }

    @Test
    void complexContentRestrictionWithoutBaseIsReported() {
        assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(),
                "<xs:complexType name='t'><xs:complexContent><xs:restriction><xs:sequence/></xs:restriction></xs:complexContent></xs:complexType>"));
    }

    /** A configuration whose schema URI resolver gives {@code doc} for every location. */
    private static EnterpriseConfiguration resolvingTo(String doc) {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        config.setSchemaURIResolver(new SchemaURIResolver() {
            public void setConfiguration(Configuration c) {
            }

            public Source[] resolve(String targetNamespace, String baseURI, String[] locations) {
                String systemId = URI.create(baseURI).resolve(locations[0]).toString();
                return new Source[]{new StreamSource(new StringReader(doc), systemId)};
            }
        });
        return config;
    }

    private static final String TYPE_T = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:complexType name='t'>"
            + "<xs:sequence><xs:element name='x'/></xs:sequence></xs:complexType></xs:schema>";

    @Test
    void overrideOfAnIncludedDocumentIsReported() {
        assertThrows(SchemaException.class, () -> compile(resolvingTo(TYPE_T), "<xs:include schemaLocation='t.xsd'/>"
                + "<xs:override schemaLocation='t.xsd'><xs:complexType name='t'><xs:sequence><xs:element name='y'/>"
                + "</xs:sequence></xs:complexType></xs:override>"));
    }

    @Test
    void redefineOfAnIncludedDocumentIsReported() {
        assertThrows(SchemaException.class, () -> compile(resolvingTo(TYPE_T), "<xs:include schemaLocation='t.xsd'/>"
                + "<xs:redefine schemaLocation='t.xsd'><xs:complexType name='t'><xs:complexContent><xs:extension base='t'>"
                + "<xs:sequence><xs:element name='y'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType></xs:redefine>"));
    }
}
