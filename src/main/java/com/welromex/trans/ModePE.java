package com.welromex.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;

/**
 * The mode made by a ProfessionalConfiguration: a SimpleMode holding the template rules of one
 * mode of a stylesheet.
 */

public class ModePE extends SimpleMode {

    /**
     * Create a mode
     *
     * @param modeName the name of the mode
     */

    public ModePE(StructuredQName modeName) {
        // Only the name is set here; all other behaviour comes from SimpleMode.
        super(modeName);
    }
}
