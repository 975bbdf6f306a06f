// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon;

/** The command-line entry point for running a transformation. */
public class Transform {

    public static void main(String[] args) throws Exception {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
