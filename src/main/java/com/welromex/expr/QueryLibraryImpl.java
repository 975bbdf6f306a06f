package com.welromex.expr;

import java.util.Iterator;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trans.XPathException;

/**
 * This class represents a static library of functions and global variables, whose components
 * are available for use in a query module once imported. It is not an executable unit, though
 * it must be compiled in order to resolve function calls and identify the parts that are
 * to be included.
 */

public class QueryLibraryImpl extends QueryLibrary {

    public QueryLibraryImpl(StaticQueryContext staticQueryContext) throws XPathException {
        super(staticQueryContext);
    }

    /**
     * Link the functions and global variables in this library to a containing query
     * @param importer represents the query that imports this library module
     * @throws net.sf.saxon.trans.XPathException in the event of a static error
     */

    @Override
    public void link(QueryModule importer) throws XPathException {

        // Declare every function of this library in the global function library
        // of the importing query's top-level module.

        XQueryFunctionLibrary lib = getGlobalFunctionLibrary();
        // Functions are declared in the importer's top-level module, so they become visible to the
        // whole importing query, not only to the importing module.
        Iterator<XQueryFunction> iter = lib.getFunctionDefinitions();
        while (iter.hasNext()) {
            XQueryFunction fn = iter.next();
            importer.getTopLevelModule().getGlobalFunctionLibrary().declareFunction(fn);
        }

        // Make copies of all global variables within this QueryLibrary, and declare the
        // copies in the module that imports this QueryLibrary.

        for (GlobalVariable libvar : getGlobalVariables()) {
            // Each variable is re-created under the importer's package data, keeping params as
            // params; the body expression is reused, and the copy is linked back to the library
            // variable.
            GlobalVariable newvar = libvar instanceof GlobalParam ? new GlobalParam() : new GlobalVariable();
            newvar.setPackageData(importer.getPackageData());
            newvar.setVariableQName(libvar.getVariableQName());
            newvar.setRequiredType(libvar.getRequiredType());
            newvar.setBody(libvar.getBody());
            newvar.setLineNumber(libvar.getLineNumber());
            newvar.setSystemId(libvar.getSystemId());
            newvar.setOriginalVariable(libvar);
            importer.declareVariable(newvar);
        }

    }

}
