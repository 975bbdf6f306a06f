// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

// Checks at run time that each item of the operand is an instance of the required item type.
public final class ItemChecker extends UnaryExpression {

    private final ItemType requiredItemType;
    private final RoleDiagnostic role;

    public ItemChecker(Expression sequence, ItemType itemType, RoleDiagnostic role) {
        super(sequence);
        this.requiredItemType = itemType;
        this.role = role;
    }

    public ItemType getRequiredType() {
        return requiredItemType;
    }

    public RoleDiagnostic getRoleLocator() {
        return role;
    }

    @Override
    public ItemType getItemType() {
        return requiredItemType;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator base = getBaseExpression().iterate(context);
        return new ItemMappingIterator(base, item -> {
            if (!requiredItemType.matches(item, context.getConfiguration().getTypeHierarchy())) {
                throw new XPathException("Required item type of " + role.getMessage() + " is " + requiredItemType,
                                         role.getErrorCode(), getLocation());
            }
            return item;
        }, true);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new ItemChecker(getBaseExpression().copy(rebindings), requiredItemType, role);
    }

    @Override
    public String getExpressionName() {
        return "treatAs";
    }

    @Override
    public String getStreamerName() {
        return "ItemChecker";
    }
}
