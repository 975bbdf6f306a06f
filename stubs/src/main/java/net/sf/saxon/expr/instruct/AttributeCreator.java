// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/** An instruction that creates an attribute node. */
public abstract class AttributeCreator extends SimpleNodeConstructor implements ValidatingInstruction {

    private final int validation;
    private final SchemaType schemaType;

    protected AttributeCreator(Expression select, int validation, SchemaType schemaType) {
        super(select);
        this.validation = validation;
        this.schemaType = schemaType;
    }

    public int getValidationAction() {
        return validation;
    }

    // An attribute's type annotation is always a simple type.
    public SimpleType getSchemaType() {
        return (SimpleType) schemaType;
    }
}
