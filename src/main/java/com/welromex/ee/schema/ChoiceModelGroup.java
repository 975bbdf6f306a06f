package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * An xs:choice compositor: exactly one of the particles must match.
 */

public class ChoiceModelGroup extends ModelGroup {

    @Override
    public String getCompositorName() {
        return "choice";
    }

    /**
     * A choice is emptiable if any one of its particles is emptiable, or if it has no particles
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // A choice with no particles accepts empty content. For example, a choice of (a
        // minOccurs=0, b) is emptiable because a alone is.
        if (getParticles().isEmpty()) {
            return true;
        }
        for (Particle p : getParticles()) {
            if (p.isEmptiable()) {
                return true;
            }
        }
        return false;
    }
}
