// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

// The expression ".": the context item.
public class ContextItemExpression extends Expression {

    private ContextItemStaticInfo staticInfo;

    public ContextItemExpression() {
    }

    // What is known statically about the context item.
    public void setStaticInfo(ContextItemStaticInfo info) {
        this.staticInfo = info;
        resetLocalStaticProperties();
    }

    @Override
    public ItemType getItemType() {
        return staticInfo == null ? super.getItemType() : staticInfo.getItemType();
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getIntrinsicDependencies() {
        return 0x02; // the context item
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            throw new XPathException("The context item is absent", "XPDY0002", getLocation());
        }
        return item;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ContextItemExpression e = new ContextItemExpression();
        e.staticInfo = staticInfo;
        ExpressionTool.copyLocationInfo(this, e);
        return e;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContextItemExpression;
    }

    @Override
    protected int computeHashCode() {
        return "ContextItemExpression".hashCode();
    }

    @Override
    public String getExpressionName() {
        return "dot";
    }

    @Override
    public String getStreamerName() {
        return "ContextItemExpr";
    }

    @Override
    public String toShortString() {
        return ".";
    }
}
