package com.welromex.ee.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;

/**
 * A schema component that can be written to a schema model (SCM) file by the
 * {@link SchemaModelSerializer}, and that is identified there by an id.
 */

public interface SerializableSchemaComponent extends SchemaComponent {

    /**
     * Serialize the component to a schema model serializer
     * @param serializer the serializer that receives the component
     * @throws XPathException if serialization fails
     */

    void serialize(SchemaModelSerializer serializer) throws XPathException;
}
