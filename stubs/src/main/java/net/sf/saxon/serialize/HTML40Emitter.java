// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

public class HTML40Emitter extends HTMLEmitter {

    public HTML40Emitter() {
    }
}
