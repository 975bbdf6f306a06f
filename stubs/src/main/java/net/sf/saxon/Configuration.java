// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.DynamicLoader;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.PatternParser30;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.regex.JavaRegularExpression;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.PackageLoaderHE;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceExtent;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.xml.sax.XMLReader;
import java.util.List;
import java.util.Map;

/**
 * The configuration of the processors: the settings, the name pool, the factories for the parts
 * that an edition can replace. This base configuration has no licence: every licensable feature is
 * refused.
 */
public class Configuration {

    /** The codes of the licensable features. */
    public static class LicenseFeature {
        public static final int SCHEMA_VALIDATION = 1;
        public static final int ENTERPRISE_XSLT = 2;
        public static final int ENTERPRISE_XQUERY = 4;
        public static final int PROFESSIONAL_EDITION = 8;
    }

    public static final int XSD10 = 10;
    public static final int XSD11 = 11;

    /** The features whose values are booleans, found from the declared types of the Feature constants. */
    protected static final Set<Feature<?>> booleanFeatures = new HashSet<>();

    static {
        for (java.lang.reflect.Field f : Feature.class.getFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == Feature.class
                    && f.getGenericType() instanceof java.lang.reflect.ParameterizedType
                    && ((java.lang.reflect.ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] == Boolean.class) {
                try {
                    booleanFeatures.add((Feature<?>) f.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** An API object (such as a JAXP factory) that created this configuration. */
    public interface ApiProvider {
    }

    protected TypeHierarchy typeHierarchy;
    protected StaticQueryContext defaultStaticQueryContext;
    protected Optimizer optimizer;
    protected int byteCodeThreshold = 0;
    protected int xsdVersion = XSD11;
    protected IndependentContext staticContextForSystemFunctions;
    protected FunctionLibraryList builtInExtensionLibraryList;
    protected OptimizerOptions optimizerOptions;
    protected CompilerInfo defaultXsltCompilerInfo = new CompilerInfo();

    private final Map<String, Object> properties = new HashMap<>();
    private final NamePool namePool = new NamePool();
    private final FunctionLibraryList integratedFunctionLibrary = new FunctionLibraryList();
    private ConversionRules conversionRules = new ConversionRules();
    private Logger logger = new StandardLogger();
    private DynamicLoader dynamicLoader = new DynamicLoader();
    private SerializerFactory serializerFactory;
    private StaticQueryContextFactory staticQueryContextFactory;
    private ParseOptions defaultParseOptions = new ParseOptions();
    private boolean timing = false;
    private Object debugger;
    private ApiProvider processor;
    private net.sf.saxon.lib.LocalizerFactory localizerFactory;
    private URIResolver uriResolver;
    private boolean validationWarnings = false;
    private String defaultLanguage = java.util.Locale.getDefault().getLanguage();
    private final net.sf.saxon.tree.util.DocumentNumberAllocator documentNumberAllocator =
            new net.sf.saxon.tree.util.DocumentNumberAllocator();
    private final java.util.Properties defaultOutputProperties = new java.util.Properties();
    private final List<net.sf.saxon.lib.ExternalObjectModel> externalObjectModels = new java.util.ArrayList<>();
    private final java.util.Deque<XMLReader> styleParserPool = new java.util.ArrayDeque<>();

    public Configuration() {
        // the default limit on the number of classes generated as byte code
        properties.put(Feature.MAX_COMPILED_CLASSES.name, 10000);
        // the default XPath version for assertions and type alternatives in schemas
        properties.put(Feature.XPATH_VERSION_FOR_XSD.name, 31);
        // external functions and extension instructions are allowed unless the user turns them off
        properties.put(Feature.ALLOW_EXTERNAL_FUNCTIONS.name, true);
        // the platform's own setup (extension binders, localizers) for each new configuration
        Version.platform.initialize(this);
    }

    public static Configuration instantiateConfiguration(String className, ClassLoader classLoader)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> theClass = classLoader == null ? Class.forName(className) : Class.forName(className, true, classLoader);
        try {
            return (Configuration) theClass.getDeclaredConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            InstantiationException ie = new InstantiationException(e.getMessage());
            ie.initCause(e.getCause());
            throw ie;
        } catch (NoSuchMethodException e) {
            InstantiationException ie = new InstantiationException(e.getMessage());
            ie.initCause(e);
            throw ie;
        }
    }

    // ---- edition and licence ----

    public String getEditionCode() {
        return "HE";
    }

    public boolean isLicensedFeature(int feature) {
        return false;
    }

    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        throw new LicenseException("Requested feature (" + name + ") requires a licensed edition, but the current Configuration is "
                                           + getClass().getName(), 6);
    }

    public int registerLocalLicense(String dmk) {
        throw new LicenseException("A local licence can only be registered in a licensed edition", 6);
    }

    // ---- properties ----

    public void setConfigurationProperty(String name, Object value) {
        Feature<?> f = Feature.byName(name);
        if (f == null) {
            if (name.startsWith("http://saxon.sf.net/feature/parserFeature?uri=")
                    || name.startsWith("http://saxon.sf.net/feature/parserProperty?uri=")) {
                properties.put(name, value);
            } else {
                throw new IllegalArgumentException("Unknown configuration property " + name);
            }
        } else {
            @SuppressWarnings("unchecked")
            Feature<Object> feature = (Feature<Object>) f;
            setConfigurationProperty(feature, value);
        }
    }

    /**
     * This stub stores the value without checking its type or applying it; Saxon validates the
     * value and updates the settings it governs, such as timing.
     */
    public <T> void setConfigurationProperty(Feature<T> feature, T value) {
        properties.put(feature.name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getConfigurationProperty(Feature<T> feature) {
        if (feature == Feature.XSD_VERSION) {
            return (T) (xsdVersion == XSD10 ? "1.0" : "1.1");
        }
        return (T) properties.get(feature.name);
    }

    public Object getConfigurationProperty(String name) {
        Feature<?> f = Feature.byName(name);
        return f == null ? properties.get(name) : getConfigurationProperty(f);
    }

    protected void internalSetBooleanProperty(Feature<?> property, Object value) {
        properties.put(property.name, requireBoolean(property.name, value));
    }

    public boolean getBooleanProperty(Feature<?> feature) {
        Object value = properties.get(feature.name);
        return value != null && requireBoolean(feature.name, value);
    }

    protected boolean requireBoolean(String propertyName, Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) {
                return true;
            } else if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) {
                return false;
            }
        }
        throw new IllegalArgumentException(propertyName + " must be a boolean");
    }

    protected int requireInteger(String propertyName, Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        throw new IllegalArgumentException(propertyName + " must be an integer");
    }

    protected String requireString(String propertyName, Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalArgumentException(propertyName + " must be a string");
    }

    protected Object instantiateClassName(String propertyName, Object value, Class<?> requiredClass) {
        if (requiredClass.isInstance(value)) {
            return value;
        }
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(propertyName + " must be a class name or an instance of " + requiredClass.getName());
        }
        try {
            Object obj = getInstance((String) value, null);
            if (!requiredClass.isInstance(obj)) {
                throw new IllegalArgumentException("Class " + value + " is not a " + requiredClass.getName());
            }
            return obj;
        } catch (XPathException e) {
            throw new IllegalArgumentException("Cannot instantiate " + value + " for " + propertyName + ": " + e.getMessage());
        }
    }

    public boolean isValidationWarnings() {
        return validationWarnings;
    }

    public static boolean isAssertionsEnabled() {
        boolean enabled = false;
        assert enabled = true;
        return enabled;
    }

    public Object getDebugger() {
        return debugger;
    }

    public int getXsdVersion() {
        return xsdVersion;
    }

    public int getCountDown() {
        return byteCodeThreshold;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public net.sf.saxon.tree.util.DocumentNumberAllocator getDocumentNumberAllocator() {
        return documentNumberAllocator;
    }

    public XPathContext getConversionContext() {
        return new net.sf.saxon.expr.EarlyEvaluationContext(this);
    }

    /**
     * Always the XML 1.0 character ranges in this stub; Saxon gives the XML 1.1 ranges when the
     * configuration is set to XML 1.1.
     */
    public java.util.function.IntPredicate getValidCharacterChecker() {
        return c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
    }

    public net.sf.saxon.serialize.SerializationProperties obtainDefaultSerializationProperties() {
        return new net.sf.saxon.serialize.SerializationProperties(new java.util.Properties(defaultOutputProperties));
    }

    public void registerExternalObjectModel(net.sf.saxon.lib.ExternalObjectModel model) {
        if (!externalObjectModels.contains(model)) {
            externalObjectModels.add(model);
        }
    }

    public synchronized XMLReader getStyleParser() throws XPathException {
        if (!styleParserPool.isEmpty()) {
            return styleParserPool.pop();
        }
        try {
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new XPathException(e);
        }
    }

    public synchronized void reuseStyleParser(XMLReader parser) {
        styleParserPool.push(parser);
    }

    /**
     * The argument is ignored in this stub; Saxon returns a checker with XPath 1.0 compatibility
     * rules when it is true.
     */
    public net.sf.saxon.expr.parser.TypeChecker getTypeChecker(boolean backwardsCompatible) {
        return new net.sf.saxon.expr.parser.TypeChecker();
    }

    /**
     * Only the codepoint and UCA collations are known in this stub; Saxon also recognises others,
     * such as the HTML ASCII case-insensitive collation.
     */
    public net.sf.saxon.lib.StringCollator getCollation(String collationName) throws XPathException {
        if (collationName == null || collationName.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint")) {
            return net.sf.saxon.expr.sort.CodepointCollator.getInstance();
        }
        if (collationName.equals("http://www.w3.org/2013/collation/UCA")
                || collationName.startsWith("http://www.w3.org/2013/collation/UCA?")) {
            return Version.platform.makeUcaCollator(collationName, this);
        }
        throw new XPathException("Unknown collation " + collationName, "FOCH0002");
    }

    public void setProcessor(ApiProvider processor) {
        this.processor = processor;
    }

    public void setLocalizerFactory(net.sf.saxon.lib.LocalizerFactory factory) {
        this.localizerFactory = factory;
    }

    public void setBooleanProperty(String propertyName, boolean value) {
        setConfigurationProperty(propertyName, value);
    }

    public int getSchemaValidationMode() {
        return defaultParseOptions.getSchemaValidationMode();
    }

    public void setURIResolver(URIResolver resolver) {
        this.uriResolver = resolver;
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    /** A URI resolver that resolves the relative URI against the base URI and reads the resource as a stream. */
    public URIResolver getSystemURIResolver() {
        return (href, base) -> {
            try {
                java.net.URI uri = base == null || base.isEmpty() ? new java.net.URI(href) : new java.net.URI(base).resolve(href);
                return new StreamSource(uri.toString());
            } catch (java.net.URISyntaxException e) {
                throw new javax.xml.transform.TransformerException(e);
            }
        };
    }

    public XMLReader getSourceParser() {
        try {
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IllegalStateException("No SAX parser is available", e);
        }
    }

    public StaticQueryContext newStaticQueryContext() {
        return makeStaticQueryContext(true);
    }

    public net.sf.saxon.functions.SystemFunction makeSystemFunction(String localName, int arity) throws XPathException {
        return XPath31FunctionSet.getInstance().makeFunction(localName, arity);
    }

    public void addExtensionBinders(FunctionLibraryList list) {
    }

    @SuppressWarnings("rawtypes")
    public net.sf.saxon.type.JavaExternalObjectType getJavaExternalObjectType(Class theClass) {
        return new net.sf.saxon.type.JavaExternalObjectType(this, theClass);
    }

    @SuppressWarnings("rawtypes")
    public Map<String, Function> makeMethodMap(Class javaClass, String targetType) {
        throw new UnsupportedOperationException("Calling methods of external objects requires a licensed edition");
    }

    public net.sf.saxon.ma.map.MapItem externalObjectAsMap(net.sf.saxon.value.ObjectValue object, String method) {
        throw new UnsupportedOperationException("Converting external objects to maps requires a licensed edition");
    }

    /**
     * Always throws in this stub; Saxon reads the configuration file and applies its settings.
     */
    protected Configuration readConfigurationFile(Source source) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    // ---- factories and components ----

    public NamePool getNamePool() {
        return namePool;
    }

    private final net.sf.saxon.tree.tiny.TreeStatistics treeStatistics = new net.sf.saxon.tree.tiny.TreeStatistics();

    public net.sf.saxon.tree.tiny.TreeStatistics getTreeStatistics() {
        return treeStatistics;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isTiming() {
        return timing;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    public ParseOptions getParseOptions() {
        return defaultParseOptions;
    }

    public void setDynamicLoader(DynamicLoader loader) {
        this.dynamicLoader = loader;
    }

    public Object getInstance(String className, ClassLoader classLoader) throws XPathException {
        return dynamicLoader.getInstance(className, classLoader);
    }

    public Class<?> getClass(String className, boolean tracing, ClassLoader classLoader) throws XPathException {
        try {
            ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
            return loader == null ? Class.forName(className) : Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            if (tracing) {
                getLogger().info("Cannot load class " + className);
            }
            throw new XPathException("Failed to load " + className, e);
        }
    }

    public void setSerializerFactory(SerializerFactory factory) {
        this.serializerFactory = factory;
    }

    public SerializerFactory getSerializerFactory() {
        if (serializerFactory == null) {
            serializerFactory = new SerializerFactory(this);
        }
        return serializerFactory;
    }

    public void setStaticQueryContextFactory(StaticQueryContextFactory factory) {
        this.staticQueryContextFactory = factory;
    }

    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        if (staticQueryContextFactory == null) {
            return new StaticQueryContext(this, copyFromDefault);
        }
        return staticQueryContextFactory.newStaticQueryContext(this, copyFromDefault);
    }

    public TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchy(this);
        }
        return typeHierarchy;
    }

    public TypeAliasManager makeTypeAliasManager() {
        return new TypeAliasManager();
    }

    public PackageLoaderHE makePackageLoader() {
        return new PackageLoaderHE(this);
    }

    public CompilerInfo getDefaultXsltCompilerInfo() {
        return defaultXsltCompilerInfo;
    }

    public CompilerInfo makeCompilerInfo() {
        return new CompilerInfo();
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = new PipelineConfiguration(this);
        pipe.setParseOptions(new ParseOptions(defaultParseOptions));
        return pipe;
    }

    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        return new StyleNodeFactory(this, compilation);
    }

    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        return new SimpleMode(modeName);
    }

    public SlotManager makeSlotManager() {
        return new SlotManager();
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        return new ContextItemStaticInfo(itemType, maybeUndefined);
    }

    public ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return new ContextItemStaticInfo(net.sf.saxon.type.AnyItemType.getInstance(), true);
    }

    public java.util.function.Function<SequenceIterator, net.sf.saxon.om.FocusTrackingIterator> getFocusTrackerFactory(
            net.sf.saxon.expr.instruct.Executable exec, boolean multithreaded) {
        return net.sf.saxon.om.FocusTrackingIterator::new;
    }

    public ErrorReporter makeErrorReporter() {
        return error -> {
            if (error.isWarning()) {
                getLogger().warning(String.valueOf(error));
            } else {
                getLogger().error(String.valueOf(error));
            }
        };
    }

    public XPathContextMajor.ThreadManager makeThreadManager() {
        return null;
    }

    public ICompilerService makeCompilerService(HostLanguage hostLanguage) {
        return null;
    }

    public void createByteCodeReport(String fileName) {
    }

    public boolean isJITEnabled() {
        return false;
    }

    public boolean isGenerateByteCode(HostLanguage hostLanguage) {
        return false;
    }

    public boolean isStreamabilityEnabled() {
        return false;
    }

    public Optimizer obtainOptimizer() {
        return new Optimizer(this);
    }

    public Optimizer obtainOptimizer(OptimizerOptions options) {
        Optimizer optimizer = new Optimizer(this);
        optimizer.setOptimizerOptions(options);
        return optimizer;
    }

    public XQueryExpression makeXQueryExpression(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        return new XQueryExpression(exp, mainModule, streaming);
    }

    /**
     * This stub always compiles a Java regular expression and ignores the host language and
     * warnings; Saxon uses its own XPath regex engine unless the flags ask for Java syntax.
     */
    public RegularExpression compileRegularExpression(CharSequence regex, String flags, String hostLanguage,
                                                      List<String> warnings) throws XPathException {
        return new JavaRegularExpression(regex, flags);
    }

    // ---- parsing ----

    public XPathParser newExpressionParser(String language, boolean updating, int languageVersion) throws XPathException {
        if (updating) {
            throw new XPathException("XQuery Update requires a licensed edition");
        }
        if ("XQ".equals(language)) {
            XQueryParser parser = new XQueryParser();
            parser.setLanguage(XPathParser.ParsedLanguage.XQUERY, languageVersion);
            return parser;
        } else if ("XP".equals(language)) {
            XPathParser parser = new XPathParser();
            parser.setLanguage(XPathParser.ParsedLanguage.XPATH, languageVersion);
            return parser;
        } else if ("PATTERN".equals(language)) {
            return new PatternParser30();
        }
        throw new IllegalArgumentException("Unknown expression language " + language);
    }

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        if (source instanceof NodeInfo || source instanceof SAXSource || source instanceof StreamSource
                || source instanceof DOMSource) {
            return source;
        }
        return null;
    }

    // ---- functions ----

    public Function getSystemFunction(StructuredQName name, int arity) {
        try {
            if (staticContextForSystemFunctions == null) {
                staticContextForSystemFunctions = new IndependentContext(this);
            }
            FunctionLibraryList lib = new FunctionLibraryList();
            lib.addFunctionLibrary(XPath31FunctionSet.getInstance());
            lib.addFunctionLibrary(getBuiltInExtensionLibraryList());
            lib.addFunctionLibrary(getIntegratedFunctionLibrary());
            return lib.getFunctionItem(new SymbolicName.F(name, arity), staticContextForSystemFunctions);
        } catch (XPathException e) {
            return null;
        }
    }

    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        if (builtInExtensionLibraryList == null) {
            builtInExtensionLibraryList = new FunctionLibraryList();
            builtInExtensionLibraryList.addFunctionLibrary(MathFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(MapFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());
        }
        return builtInExtensionLibraryList;
    }

    public FunctionLibrary getIntegratedFunctionLibrary() {
        return integratedFunctionLibrary;
    }

    // ---- evaluation ----

    public Sequence makeClosure(Expression expression, int ref, XPathContext context) throws XPathException {
        return makeSequenceExtent(expression, ref, context);
    }

    public GroundedValue makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        return expression.iterate(context).materialize();
    }

    public SequenceIterator getMultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action)
            throws XPathException {
        return new ItemMappingIterator(base, action);
    }

    /**
     * Always throws in this stub; Saxon evaluates the result-document instruction here.
     */
    public void processResultDocument(ResultDocument instruction, Expression content, XPathContext context)
            throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public Expression makeStreamInstruction(Expression href, Expression body, boolean streaming, ParseOptions options,
                                            PackageData packageData, Location location, RetainedStaticContext rsc)
            throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public Receiver makeStreamingTransformer(Mode mode, ParameterSet ordinaryParams, ParameterSet tunnelParams,
                                             Outputter out, XPathContext context) throws XPathException {
        throw new XPathException("Streaming requires a licensed edition", "XTSE3430");
    }

    public TemplateRule makeTemplateRule() {
        return new TemplateRule();
    }

    // ---- schema processing: not available without a schema-aware edition ----

    private static XPathException schemaAwareOnly(String what) {
        return new XPathException(what + " requires a schema-aware configuration");
    }

    public boolean isSchemaAvailable(String targetNamespace) {
        return false;
    }

    /** Without a schema, only the built-in types are known. */
    public SchemaType getSchemaType(StructuredQName name) {
        return name.hasURI(net.sf.saxon.lib.NamespaceConstant.SCHEMA)
                ? net.sf.saxon.type.BuiltInType.getSchemaTypeByLocalName(name.getLocalPart()) : null;
    }

    public SchemaURIResolver makeSchemaURIResolver(URIResolver resolver) {
        return null;
    }

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations,
                                    String expected) throws net.sf.saxon.type.SchemaException {
        throw new net.sf.saxon.type.SchemaException("Schema processing requires a schema-aware configuration");
    }

    public String readInlineSchema(NodeInfo root, String expected, ErrorReporter errorReporter)
            throws net.sf.saxon.type.SchemaException {
        throw new net.sf.saxon.type.SchemaException("Schema processing requires a schema-aware configuration");
    }

    public void addSchemaForBuiltInNamespace(String namespace) {
    }

    public void addSchemaSource(Source schemaSource) throws net.sf.saxon.type.SchemaException {
        addSchemaSource(schemaSource, makeErrorReporter());
    }

    public void addSchemaSource(Source schemaSource, ErrorReporter errorReporter) throws net.sf.saxon.type.SchemaException {
        throw new net.sf.saxon.type.SchemaException("Schema processing requires a schema-aware configuration");
    }

    public void sealNamespace(String namespace) {
    }

    public net.sf.saxon.type.SchemaDeclaration getElementDeclaration(int fingerprint) {
        return null;
    }

    public net.sf.saxon.type.SchemaDeclaration getElementDeclaration(StructuredQName qName) {
        return null;
    }

    public net.sf.saxon.type.SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return null;
    }

    public net.sf.saxon.type.SchemaDeclaration getAttributeDeclaration(StructuredQName attributeName) {
        return null;
    }

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block)
            throws net.sf.saxon.type.SchemaException {
        derived.checkTypeDerivationIsOK(base, block);
    }

    public Receiver getAnnotationStripper(Receiver destination) {
        return destination;
    }

    public Function getSchemaAsFunctionItem() {
        return null;
    }

    public Function getSchemaComponentAsFunctionItem(String kind, net.sf.saxon.value.QNameValue name) throws XPathException {
        return null;
    }

    public InvalidityReportGenerator createValidityReporter() {
        throw new UnsupportedOperationException("Validity reporting requires a schema-aware configuration");
    }

    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions options, Location initiatingLocation) {
        int mode = options.getSchemaValidationMode();
        if (mode == Validation.STRICT || mode == Validation.LAX) {
            throw new UnsupportedOperationException("Schema validation requires a schema-aware configuration");
        }
        return receiver;
    }

    public Receiver getElementValidator(Receiver receiver, ParseOptions options, Location location) throws XPathException {
        int mode = options.getSchemaValidationMode();
        if (mode == Validation.STRICT || mode == Validation.LAX || options.getTopLevelType() != null) {
            throw schemaAwareOnly("Schema validation");
        }
        return receiver;
    }

    public SimpleType validateAttribute(StructuredQName nodeName, CharSequence value, int validation)
            throws net.sf.saxon.type.ValidationException, net.sf.saxon.type.MissingComponentException {
        if (validation == Validation.STRICT || validation == Validation.LAX) {
            throw new UnsupportedOperationException("Schema validation requires a schema-aware configuration");
        }
        return net.sf.saxon.type.BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    public SimpleType validateAttribute(int nameCode, CharSequence value, int validation)
            throws net.sf.saxon.type.ValidationException, net.sf.saxon.type.MissingComponentException {
        return validateAttribute(namePool.getStructuredQName(nameCode & NamePool.FP_MASK), value, validation);
    }

    public ExpressionPresenter newExpressionExporter(String target, OutputStream destination, StylesheetPackage rootPackage)
            throws XPathException {
        throw new XPathException("Exporting a compiled stylesheet requires a licensed edition");
    }
}
