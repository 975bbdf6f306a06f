// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class InvalidityReportGenerator implements InvalidityHandler {

    private final Configuration config;

    public InvalidityReportGenerator(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * No report object is built at this level.
     */
    @Override
    public Sequence endReporting() throws XPathException {
        return null;
    }
}
