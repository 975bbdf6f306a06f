// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.trans.XPathException;

// The parser for XQuery: the XPath parser extended with the query prolog and constructors.
// Parsing whole queries and modules is the engine's own compiler, not in the stand-in.
public class XQueryParser extends XPathParser {

    private CodeInjector codeInjector;

    public XQueryParser() {
    }

    public void setCodeInjector(CodeInjector injector) {
        this.codeInjector = injector;
    }

    // Compiles a main module.
    public XQueryExpression makeXQueryExpression(String query, QueryModule mainModule, Configuration config)
            throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    // Parses a library module into the given module.
    public void parseLibraryModule(String queryString, QueryModule env) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
