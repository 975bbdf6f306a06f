package com.welromex.ee.stream.om;

/**
 * A streamed document or element node. Its content is not held: it streams past as events after
 * the node has been announced, so its string value is not available.
 */
public abstract class FleetingParentNode extends FleetingNode {

    /**
     * The node is assumed to have children unless the start tag shows it is empty.
     */
    private boolean hasChildren = true;

    /**
     * Say whether the node has children, when the start tag reveals it
     *
     * @param hasChildren false if the node is known to be empty
     */
    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    @Override
    public boolean hasChildNodes() {
        return hasChildren;
    }

    /**
     * The string value of a streamed parent node depends on content that has not yet been read
     */
    @Override
    public CharSequence getStringValueCS() {
        // FleetingNode.atomize reads this value, so atomizing a streamed document or element node
        // also throws.
        throw new UnsupportedOperationException("The string value of a streamed node is not available until its content has been read");
    }
}
