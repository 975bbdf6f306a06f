// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

import java.util.LinkedHashMap;
import java.util.Map;

// A static context for XPath expressions compiled on their own (outside a stylesheet or query):
// all its settings are made by the caller.
public class IndependentContext implements StaticContext {

    private final Configuration config;
    private final PackageData packageData;
    private NamespaceResolver namespaceResolver;
    private String defaultElementNamespace = "";
    private String baseURI;
    private String defaultCollationName = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    private FunctionLibrary functionLibrary;
    private int xpathLanguageLevel = 31;
    private ItemType requiredContextItemType = AnyItemType.getInstance();
    private boolean contextItemParentless;
    private Location containingLocation;
    private Executable executable;
    private final Map<StructuredQName, XPathVariable> variables = new LinkedHashMap<>();

    public IndependentContext(Configuration config) {
        this.config = config;
        this.packageData = new PackageData(config);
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
        return new RetainedStaticContext(config, packageData, getNamespaceResolver(), baseURI,
                                         defaultCollationName, false);
    }

    @Override
    public XPathContext makeEarlyEvaluationContext() {
        return new EarlyEvaluationContext(config);
    }

    @Override
    public NamespaceResolver getNamespaceResolver() {
        // Null until set here; the engine starts with the standard prefixes bound, xml and xs
        // among them.
        return namespaceResolver;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    @Override
    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    @Override
    public String getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public void setDefaultElementNamespace(String uri) {
        this.defaultElementNamespace = uri == null ? "" : uri;
    }

    @Override
    public ItemType resolveTypeAlias(StructuredQName typeName) {
        return packageData.obtainTypeAliasManager().getItemType(typeName);
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getStaticBaseURI() {
        return baseURI;
    }

    public void setSchemaAware(boolean aware) {
        packageData.setSchemaAware(aware);
    }

    public void setFunctionLibrary(FunctionLibrary lib) {
        this.functionLibrary = lib;
    }

    public FunctionLibrary getFunctionLibrary() {
        // Null until set, unlike the engine, which starts with the standard function library.
        return functionLibrary;
    }

    public void setXPathLanguageLevel(int level) {
        this.xpathLanguageLevel = level;
    }

    public int getXPathLanguageLevel() {
        return xpathLanguageLevel;
    }

    public void setRequiredContextItemType(ItemType type) {
        this.requiredContextItemType = type;
    }

    public ItemType getRequiredContextItemType() {
        return requiredContextItemType;
    }

    // Says that the context item, if a node, has no parent.
    public void setContextItemParentless(boolean parentless) {
        this.contextItemParentless = parentless;
    }

    public void setContainingLocation(Location location) {
        this.containingLocation = location;
    }

    public Location getContainingLocation() {
        return containingLocation;
    }

    public Executable getExecutable() {
        if (executable == null) {
            executable = new Executable(config);
            executable.setTopLevelPackage(packageData);
        }
        return executable;
    }

    public void issueWarning(String message, Location locator) {
        config.getLogger().warning(message);
    }

    public XPathVariable declareVariable(String namespaceURI, String localName) {
        return declareVariable(new StructuredQName("", namespaceURI, localName));
    }

    // Declares (or re-declares) a variable; each new variable takes the next stack-frame slot.
    public XPathVariable declareVariable(StructuredQName qName) {
        XPathVariable var = variables.get(qName);
        if (var == null) {
            var = new XPathVariable(qName, variables.size());
            variables.put(qName, var);
        }
        return var;
    }

    // The stack frame map: a slot for each declared variable, in slot order.
    public SlotManager getStackFrameMap() {
        SlotManager map = new SlotManager();
        for (XPathVariable var : variables.values()) {
            map.allocateSlotNumber(var.getVariableQName());
        }
        return map;
    }

    // The declared variables, in slot order.
    Iterable<XPathVariable> getDeclaredVariables() {
        return variables.values();
    }
}
