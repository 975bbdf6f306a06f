// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A compiled stylesheet or query as a whole: its package, functions and library modules. */
public class Executable {

    private final Configuration config;
    private PackageData topLevelPackage;
    private FunctionLibraryList functionLibrary;
    private final Map<String, List<QueryModule>> queryLibraryModules = new HashMap<>();
    private boolean schemaAware = false;
    private boolean createsSecondaryResult = false;

    public Executable(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setTopLevelPackage(PackageData packageData) {
        this.topLevelPackage = packageData;
    }

    public PackageData getTopLevelPackage() {
        return topLevelPackage;
    }

    public void setFunctionLibrary(FunctionLibraryList functionLibrary) {
        this.functionLibrary = functionLibrary;
    }

    public FunctionLibraryList getFunctionLibrary() {
        return functionLibrary;
    }

    public void addQueryLibraryModule(QueryModule module) {
        queryLibraryModules.computeIfAbsent(module.getModuleNamespace(), k -> new ArrayList<>()).add(module);
    }

    /** The stand-in does no binding of calls across query modules. */
    public void fixupQueryModules(QueryModule main) throws XPathException {
    }

    public void setSchemaAware(boolean aware) {
        this.schemaAware = aware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    /**
     * Always false: this stub has no setter, unlike Saxon, which sets it for stylesheets using
     * xsl:result-document.
     */
    public boolean createsSecondaryResult() {
        return createsSecondaryResult;
    }
}
