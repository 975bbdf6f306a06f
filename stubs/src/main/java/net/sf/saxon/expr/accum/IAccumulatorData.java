// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.accum;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/** The values of one accumulator for the nodes of one tree. */
public interface IAccumulatorData {

    Accumulator getAccumulator();

    /** The value before (postDescent false) or after (true) the node's descendants. */
    Sequence getValue(NodeInfo node, boolean postDescent) throws XPathException;
}
