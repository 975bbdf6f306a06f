// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.wrapper;

import net.sf.saxon.om.NodeInfo;

/**
 * A node that wraps another node, which may be in some other tree model.
 */
public interface VirtualNode extends NodeInfo {

    Object getUnderlyingNode();

    Object getRealNode();
}
