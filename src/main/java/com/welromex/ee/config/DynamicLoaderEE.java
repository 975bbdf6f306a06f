package com.welromex.ee.config;

import com.welromex.config.pe.DynamicLoaderPE;
import com.welromex.ee.extfn.js.IXSLElementFactory;
import com.welromex.ee.trans.SaxonElementFactoryEE;

/**
 * The DynamicLoader of an EnterpriseConfiguration: it adds the extension element factories of
 * the enterprise edition to the classes that are made directly.
 */

public class DynamicLoaderEE extends DynamicLoaderPE {

    public DynamicLoaderEE() {
        // Registered under the full class name, with a constructor reference that makes each
        // instance.
        knownClasses.put(SaxonElementFactoryEE.class.getName(), SaxonElementFactoryEE::new);
        knownClasses.put(IXSLElementFactory.class.getName(), IXSLElementFactory::new);
    }
}
