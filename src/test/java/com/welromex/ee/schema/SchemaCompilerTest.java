package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XSDSchema;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import org.junit.jupiter.api.Test;

import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

public class SchemaCompilerTest {

    public static final String XSD =
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:simpleType name='code'><xs:restriction base='xs:string'>"
            + "<xs:pattern value='[A-Z]+'/><xs:maxLength value='3'/></xs:restriction></xs:simpleType>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' type='code'/><xs:element name='qty' type='xs:positiveInteger'/>"
            + "</xs:sequence><xs:attribute name='id' type='xs:integer' use='required'/></xs:complexType></xs:element>"
            + "</xs:schema>";

    /**
     * Compiles a schema document as SchemaReader.read and SchemaCompiler.validate do. Unlicensed, the
     * configuration refuses twice: when xs:schema registers its namespace (so the xs:schema element's
     * own attributes, absent here, are left unread) and when the finished schema is added to the
     * configuration (after the components are validated, so the automata are built and checked here).
     */
    public static PreparedSchema compile(EnterpriseConfiguration config, String xsd) throws Exception {
        SchemaCompiler compiler = config.newSchemaCompiler();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorReporter(config.makeErrorReporter());
        assertThrows(LicenseException.class, () -> SchemaReader.read(source(xsd), compiler, pipe, null));
        SchemaDocument doc = SchemaReader.buildSchemaDocument(source(xsd), compiler, pipe, null);
        XSDSchema top = doc.getXSDSchema();
        compiler.setPipelineConfiguration(pipe);
        for (NodeInfo child : top.children(SchemaElement.class::isInstance)) {
            ((SchemaElement) child).processAllAttributes();
        }
        top.validateSubtree(compiler);
        try {
            compiler.validate(doc);
            fail("the licence check passed");
        } catch (LicenseException refused) {
            // refused where the valid schema is added to the configuration
        }
        compiler.makeAllAutomata();
        compiler.checkAllAutomata();
        return top.getSchema();
    }

    private static StreamSource source(String xsd) {
        return new StreamSource(new StringReader(xsd), "file:///schema/order.xsd");
    }

    @Test
    void compilesSequenceAttributeAndFacets() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = compile(config, XSD);
        ElementDecl order = schema.getElementDecl(new StructuredQName("", "", "order"));
        UserComplexType type = (UserComplexType) order.getType();
        assertEquals("integer", type.getAttributeUseType(new StructuredQName("", "", "id")).getName());
        assertNotNull(type.getFiniteStateMachine());
        UserAtomicType code = (UserAtomicType) schema.getSchemaType(new StructuredQName("", "", "code"));
        assertNotNull(code.getFacet(PatternFacet.class));
        ConversionRules rules = config.getConversionRules();
        assertNull(code.validateContent("ABC", null, rules));
        assertNotNull(code.validateContent("ABCD", null, rules));   // maxLength
        assertNotNull(code.validateContent("ab", null, rules));     // pattern
    }

    @Test
    void facetsOfSimpleTypes() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:simpleType name='e'><xs:restriction base='xs:token'>"
                + "<xs:enumeration value='red'/><xs:enumeration value='green'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='ie'><xs:restriction base='xs:integer'>"
                + "<xs:enumeration value='1'/><xs:enumeration value='2'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='li'><xs:restriction><xs:simpleType><xs:list itemType='xs:integer'/></xs:simpleType>"
                + "<xs:maxLength value='2'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='r'><xs:restriction base='xs:integer'>"
                + "<xs:minInclusive value='1'/><xs:maxExclusive value='10'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='d'><xs:restriction base='xs:decimal'>"
                + "<xs:totalDigits value='4'/><xs:fractionDigits value='1'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='l'><xs:restriction base='xs:string'>"
                + "<xs:length value='2'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='m'><xs:restriction base='xs:string'>"
                + "<xs:minLength value='2'/><xs:whiteSpace value='collapse'/></xs:restriction></xs:simpleType>"
                + "</xs:schema>");
        String[][] cases = {
                {"e", "green", " red ", "blue"}, {"ie", "2", "01", "3"}, {"li", "1 2", "", "1 2 3"},
                {"r", "1", "9", "10"}, {"r", "5", "5", "0"},
                {"d", "123.4", "1234", "12.34"}, {"d", "1.5", "1.5", "12345"},
                {"l", "ab", "xy", "abc"}, {"l", "ab", "ab", "a"},
                {"m", "ab", "  a  b ", " a "}};
        ConversionRules rules = config.getConversionRules();
        for (String[] c : cases) {
            SimpleType t = (SimpleType) schema.getSchemaType(new StructuredQName("", "", c[0]));
            assertNull(t.validateContent(c[1], null, rules), c[0] + ": " + c[1]);
            assertNull(t.validateContent(c[2], null, rules), c[0] + ": " + c[2]);
            assertNotNull(t.validateContent(c[3], null, rules), c[0] + ": " + c[3]);
        }
    }

    @Test
    void reportsInvalidSchemas() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorReporter(config.makeErrorReporter());
        for (String doc : new String[]{"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>", "<schema/>"}) {
            assertThrows(SchemaException.class, () -> SchemaReader.read(source(doc), config.newSchemaCompiler(), pipe, null), doc);
        }
        String[] bodies = {
                "<xs:element name='a' type='undeclared'/>",
                "<xs:simpleType name='t'><xs:restriction base='xs:string'><xs:maxLength value='x'/></xs:restriction></xs:simpleType>",
                "<xs:simpleType name='t'><xs:restriction base='xs:string'><xs:fractionDigits value='1'/></xs:restriction></xs:simpleType>",
                "<xs:element name='a'><xs:complexType><xs:sequence><xs:element name='b' minOccurs='0'/><xs:element name='b'/></xs:sequence></xs:complexType></xs:element>",
                "<xs:element name='a'><xs:complexType><xs:sequence><xs:element name='b' type='xs:string'/>"
                        + "<xs:element name='c'/><xs:element name='b' type='xs:integer'/></xs:sequence></xs:complexType></xs:element>",
                "<xs:element name='a'><xs:complexType><xs:sequence><xs:element name='b'/></xs:sequence><xs:attribute name='c' type='xs:string' use='bad'/></xs:complexType></xs:element>"};
        for (String body : bodies) {
            assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(),
                    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" + body + "</xs:schema>"), body);
        }
    }

    @Test
    void checksRestrictionOfContentModel() throws Exception {
        String base = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:complexType name='base'><xs:sequence><xs:element name='a' minOccurs='0' maxOccurs='2'/>"
                + "<xs:element name='b' minOccurs='0'/></xs:sequence></xs:complexType>"
                + "<xs:complexType name='sub'><xs:complexContent><xs:restriction base='base'><xs:sequence>";
        String end = "</xs:sequence></xs:restriction></xs:complexContent></xs:complexType></xs:schema>";
        PreparedSchema schema = compile(new EnterpriseConfiguration(), base + "<xs:element name='a'/>" + end);
        assertTrue(((UserComplexType) schema.getSchemaType(new StructuredQName("", "", "sub"))).isRestricted());
        assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(), base + "<xs:element name='c'/>" + end));
        assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(),
                base + "<xs:element name='a' maxOccurs='3'/>" + end));
    }

    @Test
    void comparesSubstitutionGroupMemberWithLocalElement() throws Exception {
        String types = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:complexType name='base'><xs:sequence><xs:element name='x'/></xs:sequence></xs:complexType>"
                + "<xs:complexType name='ext'><xs:complexContent><xs:extension base='base'><xs:sequence>"
                + "<xs:element name='y'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:element name='h' type='base'/><xs:element name='m' type='ext' substitutionGroup='h'/>"
                + "<xs:element name='d'><xs:complexType><xs:sequence><xs:element ref='h'/><xs:element name='m' type='";
        String end = "'/></xs:sequence></xs:complexType></xs:element></xs:schema>";
        assertNotNull(compile(new EnterpriseConfiguration(), types + "ext" + end).getElementDecl(new StructuredQName("", "", "d")));
        assertThrows(SchemaException.class, () -> compile(new EnterpriseConfiguration(), types + "base" + end));
    }
}
