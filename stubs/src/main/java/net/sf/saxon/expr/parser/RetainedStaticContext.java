// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.NamespaceResolver;

import java.util.Iterator;

/** The parts of the static context kept with an expression for use at run time. */
public class RetainedStaticContext implements NamespaceResolver {

    private final Configuration config;
    private final PackageData packageData;
    private final NamespaceResolver namespaces;
    private final String staticBaseUri;
    private final String defaultCollationName;
    private final boolean backwardsCompatibility;

    public RetainedStaticContext(Configuration config, PackageData packageData, NamespaceResolver namespaces,
                                 String staticBaseUri, String defaultCollationName, boolean backwardsCompatibility) {
        this.config = config;
        this.packageData = packageData;
        this.namespaces = namespaces;
        this.staticBaseUri = staticBaseUri;
        this.defaultCollationName = defaultCollationName;
        this.backwardsCompatibility = backwardsCompatibility;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    public String getStaticBaseUriString() {
        return staticBaseUri;
    }

    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    public boolean isBackwardsCompatibility() {
        return backwardsCompatibility;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (namespaces == null) {
            return prefix.isEmpty() ? "" : null;
        }
        return namespaces.getURIForPrefix(prefix, useDefault);
    }

    public Iterator<String> iteratePrefixes() {
        if (namespaces == null) {
            return java.util.Collections.emptyIterator();
        }
        return namespaces.iteratePrefixes();
    }
}
