// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.io.PrintStream;

/**
 * Logger that writes each message as a line to a PrintStream (System.err unless set).
 */
public class StandardLogger extends Logger {

    private PrintStream out = System.err;

    public StandardLogger() {
    }

    public StandardLogger(PrintStream stream) {
        this.out = stream;
    }

    @Override
    public void println(String message, int severity) {
        // The severity is ignored here; Saxon's StandardLogger drops messages below its threshold.
        out.println(message);
    }
}
