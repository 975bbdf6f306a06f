// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.type.SpecificFunctionType;

// Applies function coercion to each function item in the value of its operand.
public class FunctionSequenceCoercer extends UnaryExpression {

    private final SpecificFunctionType requiredItemType;
    private final RoleDiagnostic role;

    public FunctionSequenceCoercer(Expression sequence, SpecificFunctionType requiredItemType, RoleDiagnostic role) {
        super(sequence);
        this.requiredItemType = requiredItemType;
        this.role = role;
    }

    @Override
    public SpecificFunctionType getItemType() {
        return requiredItemType;
    }

    public RoleDiagnostic getRole() {
        return role;
    }
}
