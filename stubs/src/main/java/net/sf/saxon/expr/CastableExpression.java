// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;

// The expression "E castable as T".
public final class CastableExpression extends UnaryExpression {

    private final AtomicType targetType;
    private final boolean allowEmpty;

    public CastableExpression(Expression source, AtomicType target, boolean allowEmpty) {
        super(source);
        this.targetType = target;
        this.allowEmpty = allowEmpty;
    }

    public AtomicType getTargetType() {
        return targetType;
    }

    public boolean allowsEmpty() {
        return allowEmpty;
    }

    // The converter from the operand's static type, when that type is atomic.
    public Converter getConverter() {
        ItemType source = getBaseExpression().getItemType();
        if (source instanceof AtomicType) {
            return getConfiguration().getConversionRules().getConverter((AtomicType) source, targetType);
        }
        return null;
    }

    // Needed to cast to QName or NOTATION: the namespaces in scope.
    public NamespaceResolver getNamespaceResolver() {
        Object rsc = getRetainedStaticContext();
        return rsc instanceof NamespaceResolver ? (NamespaceResolver) rsc : null;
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
    public Expression copy(RebindingMap rebindings) {
        return new CastableExpression(getBaseExpression().copy(rebindings), targetType, allowEmpty);
    }

    @Override
    public String getExpressionName() {
        return "castable";
    }
}
