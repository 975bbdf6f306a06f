// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.util.Set;

import net.sf.saxon.trans.XPathException;

/**
 * XHTML output: XML, but an empty element is written as &lt;br /&gt; if it is void in HTML, and
 * with a separate end tag otherwise.
 */
public class XHTML1Emitter extends XMLEmitter {

    private static final Set<String> EMPTY_TAGS = Set.of(
            "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex", "link", "meta", "param");

    public XHTML1Emitter() {
    }

    protected boolean isEmptyTag(String localName) {
        return EMPTY_TAGS.contains(localName);
    }

    @Override
    protected void writeEmptyElementEnd(String displayName) throws XPathException {
        String local = displayName.substring(displayName.indexOf(':') + 1);
        if (isEmptyTag(local)) {
            write(" />");
        } else {
            write("></" + displayName + ">");
        }
    }
}
