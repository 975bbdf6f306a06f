// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

import net.sf.saxon.pattern.Pattern;

// The xsl:template declaration. Compiling its match pattern is the XSLT compiler's work, not in
// the stand-in, so getMatch() gives null here.
public class XSLTemplate extends StyleElement {

    private Pattern match;

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }

    // The compiled match pattern, or null if the template has none.
    public Pattern getMatch() {
        return match;
    }
}
