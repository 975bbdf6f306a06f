// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

// An element in a sequence constructor that is not an instruction: it is copied to the result
// (its compilation is not in the stand-in).
public class LiteralResultElement extends StyleElement {

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }
}
