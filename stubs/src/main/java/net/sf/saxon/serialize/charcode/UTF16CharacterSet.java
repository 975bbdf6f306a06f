// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize.charcode;

public final class UTF16CharacterSet {

    private UTF16CharacterSet() {
    }

    public static char highSurrogate(int ch) {
        return Character.highSurrogate(ch);
    }

    public static char lowSurrogate(int ch) {
        return Character.lowSurrogate(ch);
    }
}
