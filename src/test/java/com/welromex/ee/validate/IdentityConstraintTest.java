package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompilerTest;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.schema.sdoc.SelectionParser;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.type.ValidationException;
import org.junit.jupiter.api.Test;

import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IdentityConstraintTest {

    /**
     * Builds a constraint as SchemaModelLoader does, its selector and field parsed by SelectionParser
     * (a schema document's xs:selector first goes through the engine's full XPath parser, which the
     * stand-in does not have), and attaches it to the element declaration.
     */
    private static IdentityConstraint constrain(EnterpriseConfiguration config, ElementDecl decl, IdentityConstraint ic,
                                                String name, String selector, String field) throws Exception {
        // One static context serves both the selector and the field.
        IndependentContext env = new IndependentContext(config);
        ic.setConfiguration(config);
        ic.setConstraintName(new StructuredQName("", "", name));
        IdentitySelector ids = new IdentitySelector(selector);
        // The third argument is false for a selector and true for a field.
        ids.setSelection(new SelectionParser().parseSelector(selector, env, false));
        ic.setSelector(ids);
        IdentityField idf = new IdentityField(field);
        idf.setSelection(new SelectionParser().parseSelector(field, env, true));
        ic.addField(idf);
        // The declaration holds a reference to the constraint, not the constraint itself.
        IdentityConstraintReference ref = new IdentityConstraintReference();
        ref.setTarget(ic);
        decl.addIdentityConstraint(ref);
        return ic;
    }

    /**
     * Every reported error is kept as its string. A ValidationException that escapes the reporter
     * is recorded as "thrown", so a test still sees it in order.
     */
    private static List<String> validate(EnterpriseConfiguration config, PreparedSchema schema, String xml) throws Exception {
        List<String> errors = new ArrayList<>();
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(1);
        options.setErrorReporter(e -> errors.add(e.toString()));
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The pipeline reports to the same list.
        pipe.setErrorReporter(options.getErrorReporter());
        try {
            // The validator writes into a Sink, so the validated output is thrown away and only
            // the errors matter.
            Sender.send(new StreamSource(new StringReader(xml)),
                    config.getDocumentValidator(new Sink(pipe), null, options, null), new ParseOptions());
        } catch (ValidationException e) {
            errors.add("thrown");
        }
        return errors;
    }

    /**
     * k and ref share type e, whose id attribute is an optional string.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:complexType name='e'><xs:attribute name='id' type='xs:string'/></xs:complexType>"
            + "<xs:element name='r'><xs:complexType><xs:sequence>"
            + "<xs:element name='k' type='e' maxOccurs='unbounded'/><xs:element name='ref' type='e' minOccurs='0' maxOccurs='unbounded'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    @Test
    void keyAndKeyRefAreChecked() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, XSD);
        ElementDecl r = schema.getElementDecl(new StructuredQName("", "", "r"));
        // The key uses the abbreviated forms "./k" and "@id". The keyref uses the full axes
        // "child::ref" and "attribute::id", so both forms are parsed.
        IdentityConstraint key = constrain(config, r, new Key(), "kk", "./k", "@id");
        KeyRef keyRef = (KeyRef) constrain(config, r, new KeyRef(), "kr", "child::ref", "attribute::id");
        // The keyref's values must match the values of key kk.
        keyRef.setTargetKey(key);
        // the top element's declaration (which carries the constraints) is looked up in the
        // configuration, where EnterpriseConfiguration.addSchema puts the schema once licensed
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());

        // ref b matches k b, so there are no errors.
        assertEquals(List.of(), validate(config, schema, "<r><k id='a'/><k id='b'/><ref id='b'/></r>"));
        // Two k elements with id a break key kk.
        List<String> duplicate = validate(config, schema, "<r><k id='a'/><k id='a'/></r>");
        assertTrue(duplicate.get(0).startsWith("Non-unique value found for constraint kk"), duplicate.toString());
        // ref z has no matching k.
        List<String> dangling = validate(config, schema, "<r><k id='a'/><ref id='z'/></r>");
        assertTrue(dangling.get(0).contains("No matching key found for keyRef"), dangling.toString());
    }

    @Test
    void uniqueAllowsAbsentValuesAndKeyDoesNot() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = SchemaCompilerTest.compile(config, XSD);
        ElementDecl r = schema.getElementDecl(new StructuredQName("", "", "r"));
        constrain(config, r, new Key(), "kk", "k", "@id");
        // A unique constraint skips a ref with no id, while a key requires a value on every k.
        constrain(config, r, new Unique(), "uu", "ref", "@id");
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());

        // Two refs without an id are allowed. ref id a does not clash with k id a because they
        // belong to different constraints.
        assertEquals(List.of(), validate(config, schema, "<r><k id='a'/><ref/><ref/><ref id='a'/></r>"));
        List<String> duplicate = validate(config, schema, "<r><k id='a'/><ref id='x'/><ref id='x'/></r>");
        assertTrue(duplicate.get(0).startsWith("Non-unique value found for constraint uu"), duplicate.toString());
        // A k with no id breaks the key.
        List<String> absent = validate(config, schema, "<r><k/></r>");
        assertTrue(absent.get(0).contains("has no value"), absent.toString());
    }

    @Test
    void keyOnSkippedAttributeHasAValue() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // The id attribute on k is allowed only through an anyAttribute with skip, so it is not
        // validated, yet the key still reads its value.
        PreparedSchema schema = SchemaCompilerTest.compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='k' maxOccurs='unbounded'>"
                + "<xs:complexType><xs:anyAttribute processContents='skip'/></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        ElementDecl r = schema.getElementDecl(new StructuredQName("", "", "r"));
        constrain(config, r, new Key(), "kk", "k", "@id");
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());

        // Distinct skipped ids satisfy the key, and a repeated one breaks it.
        assertEquals(List.of(), validate(config, schema, "<r><k id='a'/><k id='b'/></r>"));
        List<String> duplicate = validate(config, schema, "<r><k id='a'/><k id='a'/></r>");
        assertTrue(duplicate.get(0).startsWith("Non-unique value found for constraint kk"), duplicate.toString());
    }
}
