// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

import java.util.ArrayList;
import java.util.List;

// The static context of one module of a query (the main module or a library module), with the
// settings of its prolog (here: the XQuery defaults) and its declared variables; the function
// declarations are held by the top-level module for the whole query.
public class QueryModule implements StaticContext {

    private final Configuration config;
    private final QueryModule topModule;
    private final PackageData packageData;
    private final CodeInjector codeInjector;
    private final XQueryFunctionLibrary globalFunctionLibrary;
    private final FunctionLibraryList functionLibraryList;
    private final List<GlobalVariable> globalVariables = new ArrayList<>();
    private final NamespaceResolver namespaces;
    private Executable executable;
    private boolean isMainModule = true;
    private String moduleNamespace;
    private String baseURI;
    private final String defaultElementNamespace = "";
    private final String defaultCollationName = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    private final int constructionMode = Validation.PRESERVE;
    private final int revalidationMode = Validation.SKIP;
    private final boolean preserveNamespaces = true;
    private final boolean inheritNamespaces = true;

    // A top-level (main or separately compiled library) module.
    public QueryModule(StaticQueryContext sqc) throws XPathException {
        config = sqc.getConfiguration();
        topModule = this;
        packageData = new PackageData(config);
        packageData.setHostLanguage(HostLanguage.XQUERY);
        packageData.setSchemaAware(sqc.isSchemaAware());
        codeInjector = sqc.getCodeInjector();
        globalFunctionLibrary = new XQueryFunctionLibrary();
        functionLibraryList = new FunctionLibraryList();
        functionLibraryList.addFunctionLibrary(XPath31FunctionSet.getInstance());
        functionLibraryList.addFunctionLibrary(config.getBuiltInExtensionLibraryList());
        functionLibraryList.addFunctionLibrary(new ConstructorFunctionLibrary(config));
        // Unlike the engine's module, this list never includes the functions declared in the
        // query, so they cannot be found through it.
        functionLibraryList.addFunctionLibrary(config.getIntegratedFunctionLibrary());
        namespaces = NamespaceMap.emptyMap()
                .put("xml", NamespaceConstant.XML)
                .put("xs", NamespaceConstant.SCHEMA)
                .put("xsi", NamespaceConstant.SCHEMA_INSTANCE)
                .put("fn", NamespaceConstant.XPATH_FUNCTIONS)
                .put("local", "http://www.w3.org/2005/xquery-local-functions")
                .put("saxon", NamespaceConstant.SAXON);
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    @Override
    public PackageData getPackageData() {
        return packageData;
    }

    @Override
    public RetainedStaticContext makeRetainedStaticContext() {
        return new RetainedStaticContext(config, packageData, namespaces, baseURI, defaultCollationName, false);
    }

    @Override
    public XPathContext makeEarlyEvaluationContext() {
        return new EarlyEvaluationContext(config);
    }

    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaces;
    }

    @Override
    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    @Override
    public String getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    @Override
    public ItemType resolveTypeAlias(StructuredQName typeName) {
        return packageData.obtainTypeAliasManager().getItemType(typeName);
    }

    public QueryModule getTopLevelModule() {
        return topModule;
    }

    public FunctionLibraryList getFunctionLibrary() {
        return functionLibraryList;
    }

    public XQueryFunctionLibrary getGlobalFunctionLibrary() {
        return topModule.globalFunctionLibrary;
    }

    public CodeInjector getCodeInjector() {
        return codeInjector;
    }

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    public void setIsMainModule(boolean main) {
        isMainModule = main;
    }

    public String getModuleNamespace() {
        return moduleNamespace;
    }

    public int getConstructionMode() {
        return constructionMode;
    }

    public int getRevalidationMode() {
        return revalidationMode;
    }

    public boolean isPreserveNamespaces() {
        return preserveNamespaces;
    }

    public boolean isInheritNamespaces() {
        return inheritNamespaces;
    }

    // Declares a global variable in this module; a second declaration of the same name is an error.
    public void declareVariable(GlobalVariable var) throws XPathException {
        for (GlobalVariable v : globalVariables) {
            if (v.getVariableQName().equals(var.getVariableQName())) {
                throw new XPathException("Duplicate declaration of variable $"
                                                 + var.getVariableQName().getDisplayName(), "XQST0049");
            }
        }
        globalVariables.add(var);
    }

    public List<GlobalVariable> getGlobalVariables() {
        return globalVariables;
    }

    // Binding of calls and variable references left unresolved by the parser; the stand-in's
    // parser records none, so there is nothing to do.
    public void bindUnboundFunctionCalls() throws XPathException {
    }

    public void bindUnboundVariables() throws XPathException {
    }
}
