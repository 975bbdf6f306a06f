// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

// The xsl:function declaration (its attributes and compilation are not in the stand-in).
public class XSLFunction extends StyleElement {

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }
}
