// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.ItemType;

/** A pattern of the form P[E]: the base pattern, and a predicate evaluated with the item as context. */
public class BasePatternWithPredicate extends Pattern {

    private final Pattern basePattern;
    private final Expression predicate;

    public BasePatternWithPredicate(Pattern basePattern, Expression predicate) {
        this.basePattern = basePattern;
        this.predicate = predicate;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    @Override
    public boolean matches(Item item, XPathContext context) throws XPathException {
        if (!basePattern.matches(item, context)) {
            return false;
        }
        XPathContextMinor c2 = context.newMinorContext();
        c2.setCurrentIterator(new ManualIterator(item));
        return predicate.effectiveBooleanValue(c2);
    }

    @Override
    public ItemType getItemType() {
        return basePattern.getItemType();
    }

    @Override
    public String toString() {
        return basePattern + "[" + predicate + "]";
    }
}
