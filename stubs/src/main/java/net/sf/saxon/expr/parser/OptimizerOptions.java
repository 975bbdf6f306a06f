// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

/** A set of optimizer options held as bits of an int. */
public class OptimizerOptions {

    /** Every option on. */
    public static final OptimizerOptions FULL_EE_OPTIMIZATION = new OptimizerOptions(-1);

    private final int options;

    public OptimizerOptions(int options) {
        this.options = options;
    }

    public int getOptions() {
        return options;
    }

    public OptimizerOptions intersect(OptimizerOptions other) {
        return new OptimizerOptions(options & other.options);
    }

    public boolean isSet(int option) {
        return (options & option) != 0;
    }
}
