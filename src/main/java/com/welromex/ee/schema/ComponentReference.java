package com.welromex.ee.schema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A reference by name from one schema component to another. The reference is resolved once the
 * schema components it can refer to are all known; until then, or if the target is missing, it is
 * unresolved.
 */

public interface ComponentReference extends Location {

    /**
     * Ask whether the reference has been resolved
     * @return true if the target component is known
     */

    boolean isResolved();

    /**
     * Ask whether the reference has been found not to be resolvable, and is allowed to remain so
     * @return true if the reference is dangling
     */

    boolean isDangling();

    /**
     * Get the name of the target component
     * @return the name of the component referenced
     */

    StructuredQName getTargetComponentName();

    /**
     * Get the symbol space (the kind of component) of the target
     * @return the symbol space code
     */

    int getSymbolSpace();

    /**
     * Get the target component
     * @return the component referenced
     * @throws MissingComponentException if the reference has not been resolved
     */

    SchemaComponent getTarget() throws MissingComponentException;

    /**
     * Try to resolve the reference
     * @param compiler the schema compiler
     * @param fatal true if failure to resolve the reference is to be reported as a fatal error
     * @throws SchemaException if the reference cannot be resolved and this is an error
     */

    void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException;
}
