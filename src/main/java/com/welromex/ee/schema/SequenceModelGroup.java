package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * An xs:sequence compositor: the particles must appear in order.
 */

public class SequenceModelGroup extends ModelGroup {

    @Override
    public String getCompositorName() {
        return "sequence";
    }

    /**
     * A sequence is emptiable if every one of its particles is emptiable
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // A sequence with no particles is emptiable; a particle's isEmptiable may throw
        // MissingComponentException, which passes straight through.
        for (Particle p : getParticles()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }
}
