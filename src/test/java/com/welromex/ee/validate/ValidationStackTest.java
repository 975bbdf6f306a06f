package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompilerTest;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import org.junit.jupiter.api.Test;

import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests for validation through EnterpriseConfiguration.getDocumentValidator: content models,
 * simple and derived types, wildcards, xsi:type and xsi:nil, type annotations and the two
 * validation modes.
 */
class ValidationStackTest {

    /**
     * Validates an instance against the type of a top-level element through
     * EnterpriseConfiguration.getDocumentValidator, returning the errors reported ("thrown" when validation fails).
     */
    private static List<String> validate(EnterpriseConfiguration config, PreparedSchema schema, String top, String xml) throws Exception {
        List<String> errors = new ArrayList<>();
        ParseOptions options = new ParseOptions();
        // With mode 1, an undeclared root is rejected. annotatesByDeclarationsAndModes shows this,
        // and shows that mode 2 lets it through.
        options.setSchemaValidationMode(1);
        // Validation starts from this type, so the schema doesn't need to be in the configuration.
        // The element is looked up by local name in no namespace.
        options.setTopLevelType(schema.getElementDecl(new StructuredQName("", "", top)).getType());
        // Each reported invalidity is kept as text. An empty list therefore means the instance is
        // valid.
        options.setErrorReporter(e -> errors.add(e.toString()));
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The pipeline shares the reporter, so errors reported through it land in the same list.
        pipe.setErrorReporter(options.getErrorReporter());
        try {
            // The validator is the receiver here. The validation settings live in its own options,
            // so the parse options can stay fresh.
            Sender.send(new StreamSource(new StringReader(xml)),
                    config.getDocumentValidator(new Sink(pipe), null, options, null), new ParseOptions());
        } catch (ValidationException e) {
            errors.add("thrown");
        }
        return errors;
    }

    @Test
    void acceptsValidAndReportsInvalidInstances() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, SchemaCompilerTest.XSD);
        assertEquals(List.of(), validate(config, schema, "order", "<order id='1'><item>ABC</item><qty>2</qty></order>"));
        // With qty before item, the first entry names qty and the second is "thrown".
        List<String> order = validate(config, schema, "order", "<order id='1'><qty>2</qty><item>ABC</item></order>");
        assertTrue(order.get(0).startsWith("The content model does not allow element <Q{}qty>"), order.get(0));
        assertEquals("thrown", order.get(1));
        // "abc" in place of "ABC" is reported as breaking the pattern facet.
        List<String> facet = validate(config, schema, "order", "<order id='1'><item>abc</item><qty>2</qty></order>");
        assertTrue(facet.get(0).contains("contravenes the pattern facet"), facet.get(0));
    }

    @Test
    void contentModels() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // s is a choice of a or b, then two or three c, then an optional d. all requires x and
        // allows y, in either order. rep repeats b with c between.
        PreparedSchema schema = SchemaCompilerTest.compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='s'><xs:complexType><xs:sequence>"
                + "<xs:choice><xs:element name='a'/><xs:element name='b'/></xs:choice>"
                + "<xs:element name='c' minOccurs='2' maxOccurs='3'/><xs:element name='d' minOccurs='0'/>"
                + "</xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='all'><xs:complexType><xs:all>"
                + "<xs:element name='x'/><xs:element name='y' minOccurs='0'/>"
                + "</xs:all></xs:complexType></xs:element>"
                + "<xs:element name='rep'><xs:complexType><xs:sequence>"
                + "<xs:element name='b'/><xs:element name='c'/><xs:element name='b'/>"
                + "</xs:sequence></xs:complexType></xs:element>"
                + "</xs:schema>");
        // These cover each branch of the choice, c at its minimum and maximum, both orders in the
        // all group, and the optional y left out.
        String[] valid = {"<s><a/><c/><c/></s>", "<s><b/><c/><c/><c/><d/></s>", "<all><y/><x/></all>", "<all><x/></all>",
                "<rep><b/><c/><b/></rep>"};
        for (String xml : valid) {
            // The root name is the text between '<' and the first '>', for example "s". This works
            // only while the roots carry no attributes or namespace declarations.
            assertEquals(List.of(), validate(config, schema, xml.substring(1, xml.indexOf('>')), xml), xml);
        }
        // Each case breaks one rule: both choice branches, one c, four c, no choice, d before the
        // second c, c after d, x twice, x missing, the second b missing.
        String[] invalid = {"<s><a/><b/><c/><c/></s>", "<s><a/><c/></s>", "<s><a/><c/><c/><c/><c/></s>",
                "<s><c/><c/></s>", "<s><a/><c/><d/></s>", "<s><a/><c/><c/><d/><c/></s>", "<all><x/><x/></all>", "<all><y/></all>",
                "<rep><b/><c/></rep>"};
        for (String xml : invalid) {
            assertFalse(validate(config, schema, xml.substring(1, xml.indexOf('>')), xml).isEmpty(), xml);
        }
    }

    @Test
    void otherTypesAndWildcards() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // The schema covers a list of integers, a union of integer and boolean, ext adding b to
        // base, a decimal price with a fixed cur, a nillable d, and an optional skip wildcard for
        // other namespaces.
        PreparedSchema schema = SchemaCompilerTest.compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:simpleType name='ints'><xs:list itemType='xs:integer'/></xs:simpleType>"
                + "<xs:simpleType name='iorb'><xs:union memberTypes='xs:integer xs:boolean'/></xs:simpleType>"
                + "<xs:complexType name='base'><xs:sequence><xs:element name='a'/></xs:sequence></xs:complexType>"
                + "<xs:complexType name='ext'><xs:complexContent><xs:extension base='base'><xs:sequence>"
                + "<xs:element name='b'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:element name='t'><xs:complexType><xs:sequence>"
                + "<xs:element name='price'><xs:complexType><xs:simpleContent><xs:extension base='xs:decimal'>"
                + "<xs:attribute name='cur' type='xs:string' fixed='EUR'/></xs:extension></xs:simpleContent></xs:complexType></xs:element>"
                + "<xs:element name='l' type='ints'/><xs:element name='u' type='iorb'/>"
                + "<xs:element name='d' type='base' nillable='true'/>"
                + "<xs:any namespace='##other' processContents='skip' minOccurs='0'/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        // xsi:type names are looked up in the configuration, where EnterpriseConfiguration.addSchema
        // puts the schema once the licence check has passed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        // This declaration is spliced into the start tag of t wherever xsi:type or xsi:nil is
        // used.
        String xsi = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
        // The valid cases are: cur equal to its fixed value, an empty list, a union value taken as
        // integer, xsi:type admitting b, and a foreign element whose child w is skipped. A nilled
        // d with no content is also valid.
        String[] valid = {
                "<t><price cur='EUR'>1.5</price><l>1 2 3</l><u>true</u><d><a/></d></t>",
                "<t" + xsi + "><price>1</price><l/><u>7</u><d xsi:type='ext'><a/><b/></d><q:z xmlns:q='urn:q'><w/></q:z></t>",
                "<t" + xsi + "><price>1</price><l>4</l><u>7</u><d xsi:nil='true'/></t>"};
        for (String xml : valid) {
            assertEquals(List.of(), validate(config, schema, "t", xml), xml);
        }
        // The invalid cases are: cur differing from EUR, a non-decimal price, a non-integer list
        // item, a union value that is neither integer nor boolean, and b without xsi:type. A
        // nilled d with content and an unqualified z, which ##other does not match, are also
        // invalid.
        String[] invalid = {
                "<t><price cur='USD'>1.5</price><l>1</l><u>1</u><d><a/></d></t>",
                "<t><price>x</price><l>1</l><u>1</u><d><a/></d></t>",
                "<t><price>1</price><l>1 x</l><u>1</u><d><a/></d></t>",
                "<t><price>1</price><l>1</l><u>maybe</u><d><a/></d></t>",
                "<t><price>1</price><l>1</l><u>1</u><d><a/><b/></d></t>",
                "<t" + xsi + "><price>1</price><l>1</l><u>1</u><d xsi:nil='true'><a/></d></t>",
                "<t><price>1</price><l>1</l><u>1</u><d><a/></d><z/></t>"};
        for (String xml : invalid) {
            assertFalse(validate(config, schema, "t", xml).isEmpty(), xml);
        }
    }

    @Test
    void annotatesByDeclarationsAndModes() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='p'><xs:complexType><xs:sequence><xs:element name='q' type='xs:integer'/></xs:sequence>"
                + "<xs:attribute name='id' type='xs:integer'/><xs:attribute name='cur' type='xs:string' default='EUR'/>"
                + "</xs:complexType></xs:element></xs:schema>");
        // element declarations are looked up in the configuration, where EnterpriseConfiguration.addSchema
        // puts the schema once the licence check has passed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        List<String> out = new ArrayList<>();
        // The sink records what the validator passes on: each element with its type ("anon" for
        // anonymous types), then each attribute as name, value and type.
        Sink sink = new Sink(config.makePipelineConfiguration()) {
            @Override
            public void startElement(NodeName name, SchemaType type, AttributeMap atts, NamespaceMap ns, Location loc, int props) {
                out.add(name.getLocalPart() + ":" + (type.isAnonymousType() ? "anon" : type.getName()));
                for (AttributeInfo a : atts) {
                    out.add("@" + a.getNodeName().getLocalPart() + "=" + a.getValue() + ":" + a.getType().getName());
                }
            }
        };
        ParseOptions options = new ParseOptions();
        // No top-level type is set, so the root is matched against the declarations copied into
        // the configuration above.
        options.setSchemaValidationMode(1);
        Sender.send(new StreamSource(new StringReader("<p id='1'><q>2</q></p>")),
                config.getDocumentValidator(sink, null, options, null), new ParseOptions());
        // The attribute cur is not in the input. It appears with its default EUR, typed string.
        assertEquals(List.of("p:anon", "@id=1:integer", "@cur=EUR:string", "q:integer"), out);

        out.clear();
        // In mode 2, the undeclared r passes as untyped. The declared p inside it is still
        // validated and still gets cur.
        options.setSchemaValidationMode(2);
        Sender.send(new StreamSource(new StringReader("<r><p><q>3</q></p></r>")),
                config.getDocumentValidator(sink, null, options, null), new ParseOptions());
        assertEquals(List.of("r:untyped", "p:anon", "@cur=EUR:string", "q:integer"), out);
        // This mutates the same options the lambda reads. In mode 1, the undeclared r fails with
        // an exception.
        options.setSchemaValidationMode(1);
        assertThrows(ValidationException.class, () -> Sender.send(new StreamSource(new StringReader("<r/>")),
                config.getDocumentValidator(sink, null, options, null), new ParseOptions()));
    }

    @Test
    void fixedValueElementWithInvalidContentIsReported() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // f is an integer with the fixed value 5.
        PreparedSchema schema = SchemaCompilerTest.compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='t'><xs:complexType><xs:sequence>"
                + "<xs:element name='f' type='xs:integer' fixed='5'/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        assertEquals(List.of(), validate(config, schema, "t", "<t><f>5</f></t>"));
        // The first error reported for "x" is the simple-type mismatch.
        List<String> errors = validate(config, schema, "t", "<t><f>x</f></t>");
        assertTrue(errors.get(0).startsWith("The content \"x\" of element <f> does not match the required simple type"), errors.toString());
    }

    @Test
    void nilledMixedElementGetsNoDefault() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // m is nillable, mixed and has a default. maxOccurs='2' lets one plain m and one nilled m
        // appear together.
        PreparedSchema schema = SchemaCompilerTest.compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='t'><xs:complexType><xs:sequence>"
                + "<xs:element name='m' nillable='true' default='x' maxOccurs='2'><xs:complexType mixed='true'/></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        String xsi = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
        // An empty m and a nilled m are both accepted.
        assertEquals(List.of(), validate(config, schema, "t", "<t" + xsi + "><m/><m xsi:nil='true'/></t>"));
        // A nilled element must stay empty, even text in a mixed type makes it invalid.
        assertFalse(validate(config, schema, "t", "<t" + xsi + "><m xsi:nil='true'>y</m></t>").isEmpty());
    }
}
