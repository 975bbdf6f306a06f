// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeInfo;

/**
 * A tree whose nodes are held in arrays indexed by node number.
 */
public interface NodeVectorTree {

    NodeInfo getNode(int nodeNr);

    int getNodeKind(int nodeNr);

    int getFingerprint(int nodeNr);

    byte[] getNodeKindArray();

    int[] getNameCodeArray();
}
