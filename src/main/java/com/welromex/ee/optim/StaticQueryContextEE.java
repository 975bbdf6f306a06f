package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.expr.QueryLibraryImpl;
import com.welromex.expr.StaticQueryContextPE;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

/**
 * The Enterprise Edition (EE) version of the static query context. In addition to the inherited
 * settings, it holds the schema-awareness and streaming options and the library modules
 * compiled using this context.
 *
 */


public class StaticQueryContextEE extends StaticQueryContextPE {

        /**
     * A map of all library modules compiled using this StaticQueryContext, indexed by URI
     */

    private Map<String, QueryLibrary> compiledLibraries = Collections.synchronizedMap(new HashMap<>());

    /**
     * Both flags default to false and are copied by copyFrom only when the source is also an EE
     * context.
     */
    private boolean schemaAware;
    private boolean streaming;

    /**
     * Create an StaticQueryContextEE associated with a given Configuration
     *
     * @param config the Configuration
     */

    public StaticQueryContextEE(Configuration config) {
        super(config);
    }

    /**
     * Create a StaticQueryContextEE associated with a given EnterpriseConfiguration
     *
     * @param config      the EnterpriseConfiguration
     * @param initialize  passed on to the superclass constructor
     */

    public StaticQueryContextEE(EnterpriseConfiguration config, boolean initialize) {
        super(config, initialize);
    }

    /**
     * Copy the settings from another existing StaticQueryContext
     *
     * @param c the existing Static Query Context to copy from
     */
    @Override
    public void copyFrom(StaticQueryContext c) {
        super.copyFrom(c);
        // A source context of another edition has no such flags, so the current values here are
        // kept.
        if (c instanceof StaticQueryContextEE) {
            this.schemaAware = ((StaticQueryContextEE) c).schemaAware;
            this.streaming = ((StaticQueryContextEE) c).streaming;
        }
    }

    /**
     * Say whether the query is to be compiled in schema-aware mode.The default is false.
     * When true, element constructors create schema-validated element nodes, unless schema validation
     * is turned off using <code>validation="strip"</code>. When false, <code>validation="strict"</code>
     * or <code>validation="lax"</code> is effectively equivalent to <code>validation="preserve"</code>.
     *
     *
     * @param aware   true if this query is to be compiled with awareness of the schema
     */

    @Override
    public void setSchemaAware(boolean aware) {
        // The licence check runs before the flag is set, so a failed check leaves schemaAware
        // unchanged.
        if (aware) {
            // schema-awareness requires a licensed feature
            getConfiguration().checkLicensedFeature(4, "schema-awareness", -1);
        }
        this.schemaAware = aware;
    }

    /**
     * Determine whether the query is to be compiled in schema-aware mode. The default is false.
     * When true, element constructors create schema-validated element nodes, unless schema validation
     * is turned off using <code>validation="strip"</code>. When false, <code>validation="strict"</code>
     * or <code>validation="lax"</code> is effectively equivalent to <code>validation="preserve"</code>.
     *
     *
     * @return true if this query is to be compiled with awareness of the schema
     */

    @Override
    public boolean isSchemaAware() {
        return schemaAware;
    }


    /**
     * A marker set on the static context to indicate that the query is to be streamed
     *
     * @param option true if the query is to be streamed
     */
    @Override
    public void setStreaming(boolean option) {
        // Here the flag is set before the licence check, so streaming stays true even if the check
        // throws.
        streaming = option;
        if (option) {
            getConfiguration().checkLicensedFeature(4, "streaming", -1);
            // A streamed query must take a document node as its context item.
            setRequiredContextItemType(NodeKindTest.DOCUMENT);
        }
    }

    /**
     * Ask whether the query is to be streamed
     *
     * @return true if the query is to be streamed
     */
    @Override
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Compile a query library from a string. The compiled library is retained in this
     * StaticQueryContext, indexed by its module namespace.
     *
     * @param query the query to be compiled, as a string.
     * @throws XPathException if compile-time errors are detected in the query.
     */
    @Override
    public void compileLibrary(String query) throws XPathException {
        try {
            Configuration config = getConfiguration();

            // Each library compiled here gets its own executable, whose function library is set up
            // before parsing so that calls made in the module can be bound.
            Executable oldExecutable = makeExecutable();
            FunctionLibraryList libList = new FunctionLibraryList();
            libList.addFunctionLibrary(new ExecutableFunctionLibrary(config));
            oldExecutable.setFunctionLibrary(libList);

            // The parser is built for the XQuery language, and for updating syntax when this
            // context is set to be updating.
            XQueryParser qp = (XQueryParser) config.newExpressionParser("XQ", isUpdating(), 31);
            if (getCodeInjector() != null) {
                qp.setCodeInjector(getCodeInjector());
            }

            QueryLibrary topModule = new QueryLibraryImpl(this);
            // The module must be tied to the executable and marked as a library module before
            // parsing starts.
            oldExecutable.setTopLevelPackage(topModule.getPackageData());
            topModule.setExecutable(oldExecutable);
            topModule.setIsMainModule(false);


            qp.parseLibraryModule(query, topModule);
            // References are bound only after the whole module is parsed, because a function or
            // variable may be used before it is declared.
            topModule.bindUnboundFunctionCalls();
            topModule.bindUnboundVariables();
            // The module is stored under its namespace; a later library with the same namespace
            // replaces the earlier one, and getCompiledLibrary then returns the later module.
            compiledLibraries.put(topModule.getModuleNamespace(), topModule);
            oldExecutable.fixupQueryModules(topModule);
            oldExecutable.addQueryLibraryModule(topModule);

        } catch (UncheckedXPathException e) {
            // An unchecked wrapper thrown during parsing or binding is rethrown as the checked
            // exception it carries.
            throw e.getXPathException();
        }
    }

    /**
     * Compile a query library from a Reader (or some other character stream). The compiled library
     * is retained in this StaticQueryContext, indexed by its module namespace.
     *
     * @param source Reader used to read the query text
     * @throws XPathException if compile-time errors are detected in the query.
     */
    @Override
    public void compileLibrary(Reader source) throws XPathException, IOException {
        char[] buffer = new char[4096];
        StringBuilder sb = new StringBuilder(4096);
        int c;
        // The loop runs until read reports end of stream, and the whole text is gathered before
        // anything is compiled.
        while ((c = source.read(buffer)) > 0) {
            sb.append(buffer, 0, c);
        }
        compileLibrary(sb.toString());
    }

    /**
     * Compile a query library from an InputStream. The compiled library is retained in this
     * StaticQueryContext, indexed by its module namespace.
     *
     * @param source   InputStream containing the query text
     * @param encoding the character encoding of the query text
     * @throws XPathException if compile-time errors are detected in the query.
     */
    @Override
    public void compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        // The bytes are decoded with the given encoding, and the characters are checked against
        // the configuration's valid-character rules before compiling.
        String query = QueryReader.readInputStream(source, encoding, getConfiguration().getValidCharacterChecker());
        compileLibrary(query);
    }

    /**
     * Get a previously-compiled library module from the StaticQueryContext
     *
     * @param namespace  the module namespace of the library module
     * @return the QueryLibrary representing the previously loaded library module, or null
     * if this module has not previously been compiled
     */

    @Override
    public QueryLibrary getCompiledLibrary(String namespace) {
        return compiledLibraries.get(namespace);
    }

    /**
     * Get all the library modules previously compiled using this StaticQueryContext
     *
     * @return the collection of previously compiled library modules
     */

    @Override
    public Collection<QueryLibrary> getCompiledLibraries() {
        // The returned view is backed by a synchronized map, so iterating over it while another
        // thread compiles a library needs outside synchronization on that map.
        return compiledLibraries.values();
    }
}
