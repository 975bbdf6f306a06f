package com.welromex.ee.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.style.StylesheetPackage;

/**
 * The StylesheetPackage made by an EnterpriseConfiguration when the enterprise features are
 * licensed.
 */

public class StylesheetPackageEE extends StylesheetPackage {

    /**
     * Adds nothing to StylesheetPackage; its type alone marks enterprise packages.
     */
    public StylesheetPackageEE(Configuration config) {
        super(config);
    }
}
