// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.util.Set;

public class XHTML5Emitter extends XHTML1Emitter {

    private static final Set<String> EMPTY_TAGS = Set.of(
            "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

    public XHTML5Emitter() {
    }

    @Override
    protected boolean isEmptyTag(String localName) {
        return EMPTY_TAGS.contains(localName);
    }
}
