// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

public class ReceiverOption {
    public static final int NONE = 0;
    public static final int ALL_NAMESPACES = 0x40;

    public static boolean contains(int options, int option) {
        return (options & option) != 0;
    }
}
