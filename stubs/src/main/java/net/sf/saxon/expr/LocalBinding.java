// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

// A binding whose value is held in a slot of the local stack frame.
public interface LocalBinding extends Binding {

    int getLocalSlotNumber();

    // Note that the variable's value is searched by an index, so it should be held in indexed form.
    void setIndexedVariable();
}
