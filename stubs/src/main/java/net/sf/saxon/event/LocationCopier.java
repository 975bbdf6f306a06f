// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;

/** Gives each copied element a location taken from the node it is copied from. */
public class LocationCopier implements CopyInformee<Location> {

    private final boolean wholeDocument;

    public LocationCopier(boolean wholeDocument) {
        this.wholeDocument = wholeDocument;
    }

    @Override
    public Location notifyElementNode(NodeInfo element) {
        return new Loc(element.getSystemId(), element.getLineNumber(), element.getColumnNumber());
    }
}
