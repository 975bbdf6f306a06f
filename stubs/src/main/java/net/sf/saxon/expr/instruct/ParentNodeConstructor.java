// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.type.SchemaType;

/** An instruction that builds a document or element node from its content. */
public abstract class ParentNodeConstructor extends Instruction implements ValidatingInstruction {

    protected Operand contentOp;
    protected int validation;
    protected SchemaType schemaType;

    protected ParentNodeConstructor(Expression content, int validation, SchemaType schemaType) {
        this.contentOp = new Operand(this, content, OperandRole.SAME_FOCUS_ACTION);
        adoptChildExpression(content);
        this.validation = validation;
        this.schemaType = schemaType;
    }

    public Expression getContentExpression() {
        return contentOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(contentOp);
    }

    public int getValidationAction() {
        return validation;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /** True if the content keeps its type annotations (no validation, no type). */
    public boolean isPreservingTypes() {
        return schemaType == null && validation == Validation.PRESERVE;
    }

    /** The parse options that validate the constructed node. */
    public ParseOptions getValidationOptions() {
        // Saxon gives null when no type or validating mode applies; this stub always builds new
        // options.
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(validation);
        options.setTopLevelType(schemaType);
        return options;
    }

    public String getStaticBaseURIString() {
        return getRetainedStaticContext() == null ? null : getRetainedStaticContext().getStaticBaseUriString();
    }
}
