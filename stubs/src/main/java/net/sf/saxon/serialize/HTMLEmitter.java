// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.util.Set;

import net.sf.saxon.trans.XPathException;

/**
 * Writes events as HTML: no XML declaration, and void elements have no end tag.
 */
public abstract class HTMLEmitter extends XMLEmitter {

    protected static final Set<String> VOID_ELEMENTS = Set.of(
            "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

    public HTMLEmitter() {
    }

    @Override
    protected void writeDeclaration() throws XPathException {
        makeWriter();
    }

    @Override
    protected void writeEmptyElementEnd(String displayName) throws XPathException {
        write(">");
        if (!VOID_ELEMENTS.contains(displayName.toLowerCase())) {
            write("</" + displayName + ">");
        }
    }
}
