package com.welromex.ee.schema;

import java.util.Stack;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * This is a marker interface that represents any "schema component" as defined in the XML Schema
 * specification, other than the built-in components: a component created by compiling a
 * schema document (or loading a schema model), which has to be fixed up, checked for cycles,
 * validated and elaborated before it is used.
 */

public interface UserSchemaComponent extends SchemaComponent {

    /**
     * Check the validity of the component against the constraints of the XSD specification
     * @param compiler the schema compiler, used for reporting errors
     * @return true if the component is valid
     * @throws SchemaException if the component is invalid and errors are fatal
     */

    boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Resolve the references from this component to other components
     * @param compiler the schema compiler
     * @return true if all references were resolved
     * @throws SchemaException if a reference is invalid
     */

    boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Look for cyclic references involving this component
     * @param references the stack of components currently being checked
     * @param compiler the schema compiler
     * @throws SchemaException if a cycle is found
     */

    void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException;

    /**
     * Traverse the component and the components it refers to, so that it is ready for use
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found
     */

    void elaborate(SchemaCompiler compiler) throws SchemaException;
}
