// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

public abstract class Logger {

    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    public void info(String message) {
        println(message, INFO);
    }

    public void warning(String message) {
        println(message, WARNING);
    }

    public void error(String message) {
        println(message, ERROR);
    }

    public abstract void println(String message, int severity);
}
