package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * Base class for the elements in a schema document whose only permitted child is an optional
 * xs:annotation (for example xs:any, xs:anyAttribute, the facets, xs:import, xs:include,
 * xs:notation, xs:selector and xs:field).
 */

public abstract class AnnotationParent extends SchemaElement {

    /**
     * Check that the only child, if any, is a single xs:annotation
     *
     * @param compiler the schema compiler
     * @throws SchemaException if any other child is found
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // This is the whole of the validation for these elements; a subclass that needs more
        // checks must override this method.
        checkOnlyChildIsAnnotation();
    }
}
