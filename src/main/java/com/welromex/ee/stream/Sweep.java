package com.welromex.ee.stream;

/**
 * The sweep of an expression, as defined in the streamability rules: how far the evaluation of
 * the expression moves through the streamed input. The constants are in order of increasing
 * width.
 */
public enum Sweep {

    MOTIONLESS,
    CONSUMING,
    FREE_RANGING;

    /**
     * Get the wider of two sweeps
     *
     * @param a the first sweep
     * @param b the second sweep
     * @return whichever of the two is wider (motionless &lt; consuming &lt; free-ranging)
     */
    public static Sweep wider(Sweep a, Sweep b) {
        // Relies on declaration order, so any new constant must be placed by width. On a tie,
        // either argument is the same constant.
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    @Override
    public String toString() {
        // For example, FREE_RANGING prints as free-ranging.
        return name().toLowerCase().replace('_', '-');
    }
}
