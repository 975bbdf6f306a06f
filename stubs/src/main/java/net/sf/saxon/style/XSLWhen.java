// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

// The xsl:when element (its attributes and compilation are not in the stand-in).
public class XSLWhen extends StyleElement {

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }
}
