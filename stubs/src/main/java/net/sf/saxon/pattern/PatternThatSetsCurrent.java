// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/** A pattern whose predicates use current(): the item being matched is made the current item. */
public class PatternThatSetsCurrent extends Pattern {

    private final Pattern wrappedPattern;

    public PatternThatSetsCurrent(Pattern wrappedPattern) {
        this.wrappedPattern = wrappedPattern;
    }

    @Override
    public boolean matches(Item item, XPathContext context) throws XPathException {
        // Unlike the engine's class, which binds the item for current() before matching, this only
        // delegates.
        return wrappedPattern.matches(item, context);
    }

    @Override
    public ItemType getItemType() {
        return wrappedPattern.getItemType();
    }
}
