// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;

// The user's settings for compiling queries, and the entry point for compiling them.
public class StaticQueryContext {

    private final Configuration config;
    private boolean schemaAware;
    private boolean streaming;
    private boolean updating = false;
    private ItemType requiredContextItemType = AnyItemType.getInstance();
    private CodeInjector codeInjector;

    public StaticQueryContext(Configuration config) {
        this(config, true);
    }

    // initialize: whether to start from the configuration's defaults; the stand-in's fields
    // start from those defaults either way.
    public StaticQueryContext(Configuration config, boolean initialize) {
        this.config = config;
    }

    public void copyFrom(StaticQueryContext c) {
        schemaAware = c.schemaAware;
        streaming = c.streaming;
        updating = c.updating;
        requiredContextItemType = c.requiredContextItemType;
        codeInjector = c.codeInjector;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setSchemaAware(boolean aware) {
        schemaAware = aware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    public void setStreaming(boolean option) {
        streaming = option;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setRequiredContextItemType(ItemType type) {
        requiredContextItemType = type;
    }

    public CodeInjector getCodeInjector() {
        return codeInjector;
    }

    // A new executable for a query compiled with this context.
    public Executable makeExecutable() {
        Executable executable = new Executable(config);
        executable.setSchemaAware(schemaAware);
        return executable;
    }

    public XQueryExpression compileQuery(String query) throws XPathException {
        XQueryParser parser = (XQueryParser) config.newExpressionParser("XQ", updating, 31);
        if (codeInjector != null) {
            parser.setCodeInjector(codeInjector);
        }
        QueryModule mainModule = new QueryModule(this);
        return parser.makeXQueryExpression(query, mainModule, config);
    }

    // Separate compilation of library modules is not offered by this context.
    public void compileLibrary(String query) throws XPathException {
        throw new XPathException("Separate compilation of query library modules is not available in this configuration");
    }

    public void compileLibrary(Reader source) throws XPathException, IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = source.read(buffer)) > 0) {
            sb.append(buffer, 0, n);
        }
        compileLibrary(sb.toString());
    }

    public void compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        compileLibrary(QueryReader.readInputStream(source, encoding, config.getValidCharacterChecker()));
    }

    // A library module compiled earlier with this context, or null.
    public QueryLibrary getCompiledLibrary(String namespace) {
        // Always null in this stub, since nothing is ever compiled into it; the engine returns the
        // library compiled earlier for the namespace.
        return null;
    }

    public Collection<QueryLibrary> getCompiledLibraries() {
        return Collections.emptyList();
    }
}
