package com.welromex.ee.stream;

/**
 * The result of streamability analysis of an expression: a {@link Posture} and a {@link Sweep}.
 * Instances are immutable.
 */
public class PostureAndSweep {

    public static final PostureAndSweep GROUNDED_AND_MOTIONLESS = new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
    public static final PostureAndSweep CLIMBING_AND_MOTIONLESS = new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
    public static final PostureAndSweep ROAMING_AND_FREE_RANGING = new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);

    private final Posture posture;
    private final Sweep sweep;

    public PostureAndSweep(Posture posture, Sweep sweep) {
        this.posture = posture;
        this.sweep = sweep;
    }

    public Posture getPosture() {
        return posture;
    }

    public Sweep getSweep() {
        return sweep;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by value, so a new instance equals the shared constant with the same posture
        // and sweep.
        return obj instanceof PostureAndSweep &&
                ((PostureAndSweep) obj).posture == posture && ((PostureAndSweep) obj).sweep == sweep;
    }

    @Override
    public int hashCode() {
        // Enum constants are singletons, so equal instances always give equal hashes.
        return posture.hashCode() ^ sweep.hashCode();
    }

    @Override
    public String toString() {
        // For example, "grounded and " followed by the sweep's text.
        return posture + " and " + sweep;
    }
}
