// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.type.SchemaType;

/** An instruction that can validate the node it creates. */
public interface ValidatingInstruction {
    SchemaType getSchemaType();

    int getValidationAction();
}
