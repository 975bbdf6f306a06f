// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.StaticQueryContext;

public abstract class StaticQueryContextFactory {

    public abstract StaticQueryContext newStaticQueryContext(Configuration config, boolean copyFromDefault);
}
