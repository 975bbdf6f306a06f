package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.extfn.VendorFunctionSetPE;

/**
 * The Enterprise Edition (EE) set of vendor extension functions, in the vendor namespace
 * http://saxon.sf.net/. It offers the functions of the Professional Edition set, registered
 * for an enterprise configuration.
 */
public class VendorFunctionSetEE extends VendorFunctionSetPE {

    /**
     * Create the function set
     *
     * @param config the configuration for which the functions are made available
     */
    public VendorFunctionSetEE(EnterpriseConfiguration config) {
        // No functions are added here: the set is the professional one, built for an enterprise
        // configuration.
        super(config);
    }
}
