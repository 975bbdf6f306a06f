package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import org.junit.jupiter.api.Test;

import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SchemaModelLoaderTest {

    /**
     * The SCM form of SchemaCompilerTest.XSD, as the components' serialize methods write it. The
     * serializer itself checks the licence in its constructor, so the document is given inline.
     */
    static final String SCM = "<scm:schema xmlns:scm='http://ns.welromex.com/schema-component-model' xsdVersion='1.1'>"
            + "<scm:simpleType id='C0' name='code' base='#string' variety='atomic' primitiveType='#string'>"
            + "<scm:pattern value='[A-Z]+'/><scm:maxLength value='3'/></scm:simpleType>"
            + "<scm:element id='C1' name='order' type='C2' global='true' nillable='false' abstract='false'/>"
            + "<scm:complexType id='C2' base='#anyType' derivationMethod='restriction' abstract='false' variety='element-only'>"
            + "<scm:attributeUse required='true' inheritable='false' ref='C3'/>"
            + "<scm:modelGroupParticle minOccurs='1' maxOccurs='1'><scm:sequence>"
            + "<scm:elementParticle minOccurs='1' maxOccurs='1' ref='C4'/>"
            + "<scm:elementParticle minOccurs='1' maxOccurs='1' ref='C5'/></scm:sequence></scm:modelGroupParticle>"
            + "<scm:finiteStateMachine initialState='0'>"
            + "<scm:state nr='0' final='false'><scm:edge term='C4' to='1'/></scm:state>"
            + "<scm:state nr='1' final='false'><scm:edge term='C5' to='2'/></scm:state>"
            + "<scm:state nr='2' final='true'/></scm:finiteStateMachine></scm:complexType>"
            + "<scm:attribute id='C3' name='id' type='#integer' global='false'/>"
            + "<scm:element id='C4' name='item' type='C0' global='false' nillable='false' abstract='false'/>"
            + "<scm:element id='C5' name='qty' type='#positiveInteger' global='false' nillable='false' abstract='false'/>"
            + "</scm:schema>";

    private static List<String> validate(EnterpriseConfiguration config, PreparedSchema schema, String xml) throws Exception {
        List<String> errors = new ArrayList<>();
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(1);
        options.setTopLevelType(schema.getElementDecl(new StructuredQName("", "", "order")).getType());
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
    void loadedComponentsValidateLikeTheCompiledSchema() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // export goes through the serializer, whose constructor checks the licence
        assertThrows(LicenseException.class, () -> new SchemaModelSerializer(config, new Sink(config.makePipelineConfiguration())));
        PreparedSchema schema = new SchemaModelLoader(config).load(new StreamSource(new StringReader(SCM)));
        ElementDecl order = schema.getElementDecl(new StructuredQName("", "", "order"));
        UserComplexType type = (UserComplexType) order.getType();
        assertEquals("integer", type.getAttributeUseType(new StructuredQName("", "", "id")).getName());
        UserAtomicType code = (UserAtomicType) schema.getSchemaType(new StructuredQName("", "", "code"));
        assertNotNull(code.getFacet(PatternFacet.class));
        assertNotNull(code.validateContent("ABCD", null, config.getConversionRules()));

        assertEquals(List.of(), validate(config, schema, "<order id='1'><item>ABC</item><qty>2</qty></order>"));
        List<String> wrongOrder = validate(config, schema, "<order id='1'><qty>2</qty><item>ABC</item></order>");
        assertTrue(wrongOrder.get(0).startsWith("The content model does not allow element <Q{}qty>"), wrongOrder.get(0));
        List<String> facet = validate(config, schema, "<order id='1'><item>abc</item><qty>2</qty></order>");
        assertTrue(facet.get(0).contains("contravenes the pattern facet"), facet.get(0));
        assertFalse(validate(config, schema, "<order><item>ABC</item><qty>2</qty></order>").isEmpty());
    }

    @Test
    void unionRestrictionWithoutMembersTakesTheBaseMembers() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = new SchemaModelLoader(config).load(new StreamSource(new StringReader(SCM.replace("</scm:schema>",
                "<scm:simpleType id='U1' name='u1' base='#anySimpleType' variety='union' memberTypes='#integer #boolean'/>"
                + "<scm:simpleType id='U2' name='u2' base='U1' variety='union'/></scm:schema>"))));
        UserUnionType u2 = (UserUnionType) schema.getSchemaType(new StructuredQName("", "", "u2"));
        assertNull(u2.validateContent("true", null, config.getConversionRules()));
    }

    @Test
    void rejectsBadDocuments() {
        String[][] cases = {
                {SCM + "<?\u03A3 1234abcd?>", "Invalid checksum"},
                {SCM.replace("xsdVersion='1.1'", "xsdVersion='1.2'"), "requires XSD version 1.2"},
                {SCM.replace("term='C5'", "term='C9'"), "Unresolved reference to term C9"},
                {SCM.replace("<scm:pattern", "<scm:foo/><scm:pattern"), "No handler defined for element foo"}};
        for (String[] c : cases) {
            XPathException e = assertThrows(XPathException.class, () -> new SchemaModelLoader(new EnterpriseConfiguration())
                    .load(new StreamSource(new StringReader(c[0]))), c[1]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
