package com.welromex.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.StaticQueryContext;

/**
 * The Professional Edition (PE) version of the static query context. The configuration's
 * StaticQueryContextFactory creates one of these for each query compilation; the EE context
 * extends it.
 */
public class StaticQueryContextPE extends StaticQueryContext {

    /**
     * Create a StaticQueryContextPE associated with a given Configuration
     *
     * @param config the Configuration
     */

    public StaticQueryContextPE(Configuration config) {
        // This class declares no fields and overrides nothing, so all settings and behaviour come
        // from StaticQueryContext; both constructors only pass their arguments to it.
        super(config);
    }

    /**
     * Create a StaticQueryContextPE associated with a given Configuration
     *
     * @param config          the Configuration
     * @param copyFromDefault true if the settings are to be initialised from the configuration's
     *                        defaults
     */

    public StaticQueryContextPE(Configuration config, boolean copyFromDefault) {
        super(config, copyFromDefault);
    }
}
