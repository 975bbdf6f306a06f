// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.s9api.Location;

/** Removes comments and processing instructions from the event stream. */
public class CommentStripper extends ProxyReceiver {

    public CommentStripper(Receiver next) {
        super(next);
    }

    /**
     * Text split by a dropped comment stays in two pieces here, while Saxon's class joins them.
     */
    @Override
    public void comment(CharSequence chars, Location location, int properties) {
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) {
    }
}
