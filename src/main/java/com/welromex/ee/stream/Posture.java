package com.welromex.ee.stream;

import java.util.Set;

/**
 * The posture of an expression, as defined in the streamability rules: it says how the result of
 * the expression relates to the streamed input document.
 */
public enum Posture {

    GROUNDED,
    CLIMBING,
    STRIDING,
    CRAWLING,
    ROAMING;

    /**
     * Ask whether this posture delivers streamed nodes one after another as the input is read,
     * that is, whether it is striding or crawling
     *
     * @return true for the striding and crawling postures
     */
    public boolean isIncremental() {
        return this == STRIDING || this == CRAWLING;
    }

    /**
     * Compute the combined posture of the branches of a choice group. Grounded branches do not
     * affect the result; if the other branches all have the same posture, that is the combined
     * posture, otherwise the combined posture is roaming.
     *
     * @param postures the postures of the branches
     * @return the combined posture
     */
    public static Posture combinedPosture(Set<Posture> postures) {
        // An empty set, or one holding only GROUNDED, gives GROUNDED.
        Posture result = GROUNDED;
        for (Posture p : postures) {
            if (p != GROUNDED) {
                if (result == GROUNDED) {
                    result = p;
                } else if (result != p) {
                    // For example, {grounded, striding} gives striding, but {grounded, striding,
                    // crawling} gives roaming.
                    return ROAMING;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Gives lower-case names such as "striding"; these appear in PostureAndSweep.toString()
        // and in messages.
        return name().toLowerCase();
    }
}
