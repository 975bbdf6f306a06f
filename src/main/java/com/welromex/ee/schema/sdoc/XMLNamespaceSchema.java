package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
 * The built-in schema for the XML namespace, equivalent to the schema document published at
 * http://www.w3.org/2001/xml.xsd: global attribute declarations for xml:lang, xml:space,
 * xml:base and xml:id, and the attribute group xml:specialAttrs that refers to all four.
 */

public class XMLNamespaceSchema {

    private XMLNamespaceSchema() {}

    /**
     * Build the schema for the XML namespace
     * @param config the configuration
     * @return the schema
     * @throws SchemaException if the schema cannot be built
     */

    public static SingleNamespaceSchema buildSchema(EnterpriseConfiguration config) throws SchemaException {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceConstant.XML);
        // The compiler is used only to elaborate the anonymous types. It must have this schema as
        // its prepared schema before elaborate is called.
        SchemaCompiler compiler = config.newSchemaCompiler();
        compiler.setPreparedSchema(schema);

        // xml:lang is a language code, or the empty string
        UserAtomicType langType = makeRestriction(config, schema, compiler, "lang", BuiltInAtomicType.STRING,
                                                  "([a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*)?");
        // xml:space is "default" or "preserve"
        UserAtomicType spaceType = makeRestriction(config, schema, compiler, "space", BuiltInAtomicType.NCNAME,
                                                   "default|preserve");

        // The group refers to all four attributes. Each attribute is also declared globally, by
        // declare.
        AttributeGroupDecl specialAttrs = new AttributeGroupDecl(config);
        specialAttrs.setAttributeGroupName(new StructuredQName("xml", NamespaceConstant.XML, "specialAttrs"));
        specialAttrs.addAttributeUse(declare(config, schema, "lang", langType));
        specialAttrs.addAttributeUse(declare(config, schema, "space", spaceType));
        // xml:base and xml:id use built-in types directly, so they need no anonymous type.
        specialAttrs.addAttributeUse(declare(config, schema, "base", BuiltInAtomicType.ANY_URI));
        specialAttrs.addAttributeUse(declare(config, schema, "id", BuiltInAtomicType.ID));
        schema.addAttributeGroup(specialAttrs);
        return schema;
    }

    /**
     * Make the anonymous type of an attribute: a restriction of a built-in type by a pattern
     */

    private static UserAtomicType makeRestriction(EnterpriseConfiguration config, SingleNamespaceSchema schema,
                                                  SchemaCompiler compiler, String attributeName,
                                                  BuiltInAtomicType base, String pattern) throws SchemaException {
        UserAtomicType type = new UserAtomicType(config);
        // For example, the type for xml:lang is named "xml-lang-type" in the anonymous-type
        // namespace, and gets a fingerprint allocated in the name pool.
        String local = "xml-" + attributeName + "-type";
        type.setTypeName(new StructuredQName("", "http://ns.welromex.com/anonymous-type", local),
                         config.getNamePool().allocateFingerprint("http://ns.welromex.com/anonymous-type", local));
        type.setBaseTypeReference(new TypeReference(base.getFingerprint(), config, null));
        type.setDerivationMethodName("restriction");
        PatternFacet facet = new PatternFacet(config);
        facet.setValue(pattern);
        facet.compile(null);
        type.addFacet(facet);
        type.setContainingDeclaration(new StructuredQName("xml", NamespaceConstant.XML, attributeName), false);
        schema.addAnonymousType(type);
        // Elaboration comes last, after the base type, the facet and the containing declaration
        // have been set and the type has been added to the schema.
        type.elaborate(compiler);
        return type;
    }

    /**
     * Declare a global attribute in the XML namespace, and return an attribute use that refers to it
     */

    private static AttributeUse declare(EnterpriseConfiguration config, SingleNamespaceSchema schema,
                                        String name, SimpleType type) {
        StructuredQName qName = new StructuredQName("xml", NamespaceConstant.XML, name);
        AttributeDecl decl = new AttributeDecl(config, true);
        decl.setAttributeName(qName);
        decl.setSimpleType(type);
        schema.addAttributeDecl(decl);
        AttributeUse use = new AttributeUse(config);
        // The use refers to its declaration both by name and directly as its target.
        use.setTargetComponentName(qName);
        use.setTarget(decl);
        return use;
    }
}
