// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

// The xsl:choose element (its attributes and compilation are not in the stand-in).
public class XSLChoose extends StyleElement {

    @Override
    public boolean isInstruction() {
        return true;
    }
}
