// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

// A constant value in an expression.
public class Literal extends Expression {

    private final GroundedValue value;

    protected Literal(GroundedValue value) {
        this.value = value;
    }

    public static Literal makeLiteral(GroundedValue value) {
        // This is always a plain Literal here; Saxon gives a StringLiteral for a string value.
        return new Literal(value);
    }

    public static Literal makeLiteral(GroundedValue value, Expression origin) {
        Literal lit = makeLiteral(value);
        ExpressionTool.copyLocationInfo(origin, lit);
        return lit;
    }

    public static Literal makeEmptySequence() {
        return new Literal(EmptySequence.getInstance());
    }

    public GroundedValue getValue() {
        return value;
    }

    public static boolean isAtomic(Expression exp) {
        return exp instanceof Literal && ((Literal) exp).getValue() instanceof AtomicValue;
    }

    public static boolean isEmptySequence(Expression exp) {
        return exp instanceof Literal && ((Literal) exp).getValue().getLength() == 0;
    }

    // True if the expression is a literal whose effective boolean value is the given value.
    public static boolean hasEffectiveBooleanValue(Expression exp, boolean value) {
        if (exp instanceof Literal) {
            try {
                return value == ExpressionTool.effectiveBooleanValue(((Literal) exp).getValue().iterate());
            } catch (XPathException e) {
                return false;
            }
        }
        return false;
    }

    public static void exportAtomicValue(AtomicValue value, ExpressionPresenter out) throws XPathException {
        out.startElement("atomic");
        out.emitAttribute("val", value.getStringValue());
        out.emitAttribute("type", value.getItemType().toString());
        out.endElement();
    }

    @Override
    public ItemType getItemType() {
        if (value instanceof AtomicValue) {
            return ((AtomicValue) value).getItemType();
        }
        // Any non-atomic value gives item() here; Saxon derives the type from the items.
        return AnyItemType.getInstance();
    }

    @Override
    protected int computeCardinality() {
        int n = value.getLength();
        return n == 0 ? StaticProperty.EMPTY : n == 1 ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_ONE_OR_MORE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD | ITERATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return value.head();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return value.iterate();
    }

    // The empty sequence, as an updating expression, makes no updates.
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        if (value.getLength() != 0) {
            super.evaluatePendingUpdates(context, pul);
        }
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Literal l2 = new Literal(value);
        ExpressionTool.copyLocationInfo(this, l2);
        return l2;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Literal && ((Literal) obj).value.equals(value);
    }

    @Override
    protected int computeHashCode() {
        return value.hashCode();
    }

    @Override
    public String getExpressionName() {
        return "literal";
    }

    @Override
    public String getStreamerName() {
        return "Literal";
    }

    @Override
    public String toShortString() {
        return value.toString();
    }
}
