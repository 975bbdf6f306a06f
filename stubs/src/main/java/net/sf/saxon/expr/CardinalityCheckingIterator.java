// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

// Passes on the items of a sequence, failing if their number breaks the required cardinality.
public final class CardinalityCheckingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final int requiredCardinality;
    private final RoleDiagnostic role;
    private final Location location;
    private int position = 0;

    public CardinalityCheckingIterator(SequenceIterator base, int requiredCardinality,
                                       RoleDiagnostic role, Location location) {
        this.base = base;
        this.requiredCardinality = requiredCardinality;
        this.role = role;
        this.location = location;
    }

    @Override
    public Item next() throws XPathException {
        Item item = base.next();
        if (item == null) {
            if (position == 0 && (requiredCardinality & StaticProperty.ALLOWS_ZERO) == 0) {
                throw new XPathException("An empty sequence is not allowed as the " + role.getMessage(),
                                         role.getErrorCode(), location);
            }
            return null;
        }
        position++;
        if (position > 1 && (requiredCardinality & StaticProperty.ALLOWS_MANY) == 0) {
            throw new XPathException("A sequence of more than one item is not allowed as the " + role.getMessage(),
                                     role.getErrorCode(), location);
        }
        return item;
    }

    @Override
    public void close() {
        base.close();
    }
}
