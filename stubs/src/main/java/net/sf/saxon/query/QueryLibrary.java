// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.trans.XPathException;

// A library module compiled on its own, whose functions and variables are linked into each
// query that imports it.
public abstract class QueryLibrary extends QueryModule {

    public QueryLibrary(StaticQueryContext sqc) throws XPathException {
        super(sqc);
        setIsMainModule(false);
    }

    // Makes this library's functions and variables available in the importing module.
    public abstract void link(QueryModule importer) throws XPathException;
}
