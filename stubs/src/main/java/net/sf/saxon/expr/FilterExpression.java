// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;

// "E[P]": the items of E for which the predicate P holds (P is evaluated with each item as
// the focus; a numeric P selects by position).
public final class FilterExpression extends BinaryExpression implements ContextSwitchingExpression {

    public static final OperandRole FILTER_PREDICATE =
            new OperandRole(OperandRole.USES_NEW_FOCUS, OperandUsage.INSPECTION);

    public FilterExpression(Expression base, Expression filter) {
        super(base, Token.LSQB, filter);
    }

    @Override
    protected OperandRole getOperandRole(int arg) {
        return arg == 0 ? OperandRole.FOCUS_CONTROLLING_SELECT : FILTER_PREDICATE;
    }

    public Expression getBase() {
        return getLhsExpression();
    }

    public Expression getFilter() {
        return getRhsExpression();
    }

    @Override
    public Expression getSelectExpression() {
        return getBase();
    }

    @Override
    public Expression getActionExpression() {
        return getFilter();
    }

    // True if the predicate may depend on the position of the item (it uses position() or
    // last(), or may be numeric).
    public boolean isFilterIsPositional() {
        Expression filter = getFilter();
        if ((filter.getDependencies() & (0x04 | 0x08)) != 0) {
            return true;
        }
        ItemType type = filter.getItemType();
        return !type.isPlainType() || NumericType.isNumericType(type);
    }

    // True if the predicate does not depend on the focus: it is either true or false for all items.
    public boolean isIndependentFilter() {
        return (getFilter().getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) == 0;
    }

    public boolean isPositional(TypeHierarchy th) {
        return isFilterIsPositional();
    }

    @Override
    public ItemType getItemType() {
        return getBase().getItemType();
    }

    @Override
    protected int computeCardinality() {
        // Keeps the base's upper bound even for E[1]; Saxon infers at most one item for a numeric
        // literal predicate.
        return getBase().getCardinality() | StaticProperty.ALLOWS_ZERO;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return new FilterIterator(getBase().iterate(context), getFilter(), context);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        FilterExpression fe = new FilterExpression(getBase().copy(rebindings), getFilter().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, fe);
        return fe;
    }

    @Override
    public String getExpressionName() {
        return "filter";
    }

    @Override
    public String getStreamerName() {
        return "FilterExpression";
    }

    @Override
    public String toShortString() {
        return getBase().toShortString() + "[" + getFilter().toShortString() + "]";
    }
}
