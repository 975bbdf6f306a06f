// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

// A top-level declaration of a stylesheet, passed through validation and compilation of its parts.
public class ComponentDeclaration {

    private final StyleElement sourceElement;

    public ComponentDeclaration(StyleElement source) {
        this.sourceElement = source;
    }
}
