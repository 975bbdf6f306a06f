package com.welromex.ee.schema.sdoc;

/**
 * SKELETON
 */
public class SchemaDocumentTransformer {

}
