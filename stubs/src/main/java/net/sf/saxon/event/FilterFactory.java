// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

@FunctionalInterface
public interface FilterFactory {
    Receiver makeFilter(Receiver next);
}
