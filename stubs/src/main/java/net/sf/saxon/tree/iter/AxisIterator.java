// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;

public interface AxisIterator extends UnfailingIterator {
    @Override
    NodeInfo next();
}
