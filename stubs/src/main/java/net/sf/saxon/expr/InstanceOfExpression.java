// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

// The expression "E instance of T".
public final class InstanceOfExpression extends UnaryExpression {

    private final SequenceType targetType;

    public InstanceOfExpression(Expression source, SequenceType target) {
        super(source);
        this.targetType = target;
    }

    public ItemType getRequiredItemType() {
        return targetType.getPrimaryType();
    }

    public int getRequiredCardinality() {
        return targetType.getCardinality();
    }

    @Override
    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        SequenceIterator iter = getBaseExpression().iterate(context);
        ItemType type = targetType.getPrimaryType();
        int card = targetType.getCardinality();
        int count = 0;
        Item item;
        while ((item = iter.next()) != null) {
            count++;
            if (!type.matches(item, context.getConfiguration().getTypeHierarchy())) {
                return false;
            }
        }
        int actual = count == 0 ? StaticProperty.EMPTY
                : count == 1 ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_MANY;
        return Cardinality.subsumes(card, actual);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new InstanceOfExpression(getBaseExpression().copy(rebindings), targetType);
    }

    @Override
    public String getExpressionName() {
        return "instance";
    }

    @Override
    public String getStreamerName() {
        return "InstanceOf";
    }
}
