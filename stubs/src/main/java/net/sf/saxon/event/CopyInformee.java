// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.NodeInfo;

public interface CopyInformee<T> {
    T notifyElementNode(NodeInfo element);
}
