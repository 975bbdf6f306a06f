// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.type.ItemType;

/** A pattern combining two patterns with union, intersect or except. */
public abstract class VennPattern extends Pattern {

    protected final Pattern p1;
    protected final Pattern p2;

    public VennPattern(Pattern p1, Pattern p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public ItemType getItemType() {
        // The engine's class derives the type from both operands; this stub gives p1's type alone.
        return p1.getItemType();
    }
}
