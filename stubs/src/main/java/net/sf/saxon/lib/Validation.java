// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

public final class Validation {

    public static final int STRICT = 1;
    public static final int LAX = 2;
    public static final int PRESERVE = 3;
    public static final int STRIP = 4;
    public static final int SKIP = 4;
    public static final int BY_TYPE = 8;

    private Validation() {
    }
}
