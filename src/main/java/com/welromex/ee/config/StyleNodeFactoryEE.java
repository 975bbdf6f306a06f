package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.StyleNodeFactoryPE;

import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.style.Compilation;

/**
 * The StyleNodeFactory of an EnterpriseConfiguration: as in the professional edition, but the
 * accumulators of the stylesheet are held in the registry that the configuration makes, which
 * supports streaming.
 */

public class StyleNodeFactoryEE extends StyleNodeFactoryPE {

    private final EnterpriseConfiguration enterpriseConfig;

    /**
     * Create the StyleNodeFactory
     *
     * @param config      the Saxon configuration
     * @param compilation the compilation that owns this NodeFactory
     */

    public StyleNodeFactoryEE(EnterpriseConfiguration config, Compilation compilation) {
        super(config, compilation);
        // The configuration is kept with its enterprise type so that makeAccumulatorRegistry can
        // be called on it without a cast.
        this.enterpriseConfig = config;
    }

    @Override
    public AccumulatorRegistry makeAccumulatorManager() {
        // The registry comes from the enterprise configuration rather than from the
        // professional-edition factory, so the stylesheet's accumulators live in the registry that
        // supports streaming.
        return enterpriseConfig.makeAccumulatorRegistry();
    }
}
