package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.SingleNamespaceSchema;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
 * The built-in schema for the XML Schema instance namespace: global attribute declarations for
 * xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation.
 */

public class XSINamespaceSchema {

    /**
     * Only the static builder is used.
     */
    private XSINamespaceSchema() {}

    /**
     * Build the schema for the XSI namespace
     * @param config the configuration
     * @return the schema
     * @throws SchemaException if the schema cannot be built
     */

    public static SingleNamespaceSchema buildSchema(EnterpriseConfiguration config) throws SchemaException {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceConstant.SCHEMA_INSTANCE);
        // The four xsi attributes have fixed types. schemaLocation is a list of URIs, the others
        // are single atomic values.
        declare(config, schema, "type", BuiltInAtomicType.QNAME);
        declare(config, schema, "nil", BuiltInAtomicType.BOOLEAN);
        declare(config, schema, "schemaLocation", BuiltInListType.ANY_URIS);
        declare(config, schema, "noNamespaceSchemaLocation", BuiltInAtomicType.ANY_URI);
        return schema;
    }

    private static void declare(EnterpriseConfiguration config, SingleNamespaceSchema schema, String name, SimpleType type) {
        AttributeDecl decl = new AttributeDecl(config, true);
        // The prefix is always "xsi", whatever prefix the instance document uses.
        decl.setAttributeName(new StructuredQName("xsi", NamespaceConstant.SCHEMA_INSTANCE, name));
        decl.setSimpleType(type);
        schema.addAttributeDecl(decl);
    }
}
