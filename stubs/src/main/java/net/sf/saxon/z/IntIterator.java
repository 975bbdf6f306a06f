// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

public interface IntIterator {

    boolean hasNext();

    int next();
}
