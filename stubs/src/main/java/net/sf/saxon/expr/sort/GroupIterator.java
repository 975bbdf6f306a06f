// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/** Iterates over groups (for xsl:for-each-group and xsl:merge), giving the first item of each. */
public interface GroupIterator extends SequenceIterator {

    /**
     * A copy of the current state (current group and grouping key) that can be used in another
     * thread; the result type is the implementation's own snapshot class.
     */
    <T extends GroupIterator> T getSnapShot(XPathContext context) throws XPathException;
}
