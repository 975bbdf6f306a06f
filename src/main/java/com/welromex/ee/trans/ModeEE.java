package com.welromex.ee.trans;

import com.welromex.trans.ModePE;

import java.util.Set;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.CompilerInfo;

/**
 * The mode made by an EnterpriseConfiguration. Besides the template rules, it holds the
 * accumulators that apply to a document streamed through this mode.
 */

public class ModeEE extends ModePE {

    private final CompilerInfo compilerInfo;
    /**
     * Null until setAccumulators is called: callers of getAccumulators must treat null, not an
     * empty set, as "none set".
     */
    private Set<? extends Accumulator> accumulators;

    /**
     * Create a mode
     *
     * @param modeName     the name of the mode
     * @param compilerInfo the options of the compilation that declares the mode
     */

    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
        this.compilerInfo = compilerInfo;
    }

    /**
     * Set the accumulators named in the use-accumulators attribute of the mode
     *
     * @param accumulators the accumulators applicable to a streamed document
     */

    public void setAccumulators(Set<? extends Accumulator> accumulators) {
        // The set is held by reference as given.
        this.accumulators = accumulators;
    }

    /**
     * Get the accumulators that apply to a document streamed through this mode
     *
     * @return the accumulators, or null if none have been set
     */

    public Set<? extends Accumulator> getAccumulators() {
        return accumulators;
    }
}
