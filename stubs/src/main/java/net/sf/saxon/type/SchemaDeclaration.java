// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;

public interface SchemaDeclaration extends SchemaComponent {

    SchemaType getType() throws MissingComponentException;

    int getFingerprint();

    StructuredQName getComponentName();

    NodeTest makeSchemaNodeTest() throws MissingComponentException;

    /**
     * Always false here; real declarations report their own setting.
     */
    default boolean isNillable() {
        return false;
    }

    /**
     * Always false here; real declarations report their own setting.
     */
    default boolean isAbstract() {
        return false;
    }

    /**
     * Always false here; real declarations report their own.
     */
    default boolean hasTypeAlternatives() {
        return false;
    }
}
