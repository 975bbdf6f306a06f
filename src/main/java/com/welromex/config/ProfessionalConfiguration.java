package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.config.pe.DynamicLoaderPE;
import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.expr.ObjectLookupExpression;
import com.welromex.expr.SaxonSyntaxExtension;
import com.welromex.expr.StaticQueryContextPE;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.functions.extfn.EXPathFileFunctionSet;
import com.welromex.functions.extfn.ObjectMap;
import com.welromex.functions.extfn.VendorFunctionSetPE;
import com.welromex.functions.registry.XQUpdate10FunctionSet;
import com.welromex.serialize.SerializerFactoryPE;
import com.welromex.trans.ModePE;
import com.welromex.trans.PackageLoaderPE;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.TypeAliasManagerPE;
import com.welromex.xsltextn.style.Saxon6ElementFactory;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.functions.registry.OnDemandFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.PatternParser30;
import net.sf.saxon.pull.PullProvider;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.ObjectValue;

/**
 * A ProfessionalConfiguration object holds details of the configuration of the XSLT, XQuery, and XPath
 * processors.
 * <p/>Only this class and com.welromex.config.EnterpriseConfiguration may be instantiated; any other
 * subclass is rejected with a LicenseException.
 */
public class ProfessionalConfiguration extends Configuration {

    /**
     * Return a suitably rooted ProfessionalConfiguration by instantiating the appropriate subclass
     *
     * @param loader      class loader
     * @param configClass classname if user supplied subclass or null if default PE configuration
     */
    public static Configuration makeProfessionalConfiguration(ClassLoader loader, String configClass) throws
            RuntimeException {
        // A null class name selects this class itself.
        if (configClass == null)
            configClass = "com.welromex.config.ProfessionalConfiguration";
        try {
            return instantiateConfiguration(configClass, loader);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, with the original exception as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    protected BuiltInFunctionSet vendorFunctionSet;

    /**
     * Access is only through the synchronized getJavaExternalObjectType, so each Class maps to a
     * single shared type object.
     */
    private HashMap<Class, JavaExternalObjectType> externalObjectTypeCache = new HashMap<Class, JavaExternalObjectType>();

    private transient Verifier verifier;

    /**
     * Both flags can be false at once, meaning no load has been attempted yet. The code keeps them
     * from both being true.
     */
    private boolean licenseFound = false;
    private boolean licenseNotFound = false;

    /**
     * Create a ProfessionalConfiguration
     */

    public ProfessionalConfiguration() {

        // The check uses exact class names, so any subclass other than these two fails at
        // construction, before any state is set up.
        if (!"com.welromex.config.ProfessionalConfiguration".equals(this.getClass().getName()) &&
                !"com.welromex.config.EnterpriseConfiguration".equals(this.getClass().getName())) {
            throw new LicenseException("Unauthorized subclass of Configuration", 6);
        }

        // The dynamic loader is set before the extension element namespaces are declared, because
        // declaring them instantiates factory classes by name through getInstance.
        setDynamicLoader(new DynamicLoaderPE());
        // The verifier must exist before any method below that could consult the license runs.
        verifier = new Verifier();
        declareBuiltInExtensionElementNamespaces();
        declareBuiltInExtensionFunctions();
        setSerializerFactory(new SerializerFactoryPE(this));
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            public StaticQueryContext newStaticQueryContext(Configuration config, boolean copyFromDefault) {
                // The supplied config argument is ignored. Every StaticQueryContext is bound to
                // this configuration.
                return new StaticQueryContextPE(ProfessionalConfiguration.this, copyFromDefault);
            }
        });
        internalSetBooleanProperty(Feature.DISABLE_XSL_EVALUATE, false);
    }

    /**
     * readConfigurationFile may be overridden by configuration subclasses to do configuration input for their
     * specific license.
     *
     * @param source source for the file input
     * @return return a fully initialized Configuration
     * @throws XPathException
     */
    @Override
    protected Configuration readConfigurationFile(Source source) throws XPathException {
        return new ConfigurationReaderPE().makeConfiguration(source);
    }

    protected ConfigurationReader makeConfigurationReader() {
        return new ConfigurationReaderPE();
    }

    /**
     * Determine the Saxon edition
     *
     * @return "PE"
     */

    public String getEditionCode() {
        return "PE";
    }

    /**
     * Get the type hierarchy cache
     */

    public TypeHierarchy getTypeHierarchy() {
        // Created lazily and cached in the inherited field. This is not synchronized, so
        // concurrent first calls may each build one.
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchy(this);
        }
        return typeHierarchy;
    }

    public TypeAliasManager makeTypeAliasManager() {
        // Without the license, the superclass manager is used.
        if (isLicensedFeature(8)) {
            return new TypeAliasManagerPE();
        } else {
            return super.makeTypeAliasManager();
        }
    }

    /**
     * Create a {@link PackageLoaderPE}.
     */

    @Override
    public PackageLoaderPE makePackageLoader() {
        return new PackageLoaderPE(this);
    }

    public void setConfigurationProperty(String name, Object value) {
        // This name is handled before the Feature lookup, and its value must be a String
        // containing the license key data.
        if (name.equals("http://welromex.com/oem-data")) {
            // for internal use via OEM interface only
            supplyLicenseKey(new BufferedReader(new StringReader((String) value)));
        } else {
            Feature f = Feature.byName(name);
            if (f != null) {
                setConfigurationProperty(f, value);
            } else if (name.startsWith("http://saxon.sf.net/feature/parserFeature?uri=") ||
                    name.startsWith("http://saxon.sf.net/feature/parserProperty?uri=")) {
                super.setConfigurationProperty(name, value);
            } else {
                super.setConfigurationProperty(name, value);
            }
        }

    }

    /**
     * Set a configuration property
     */

    public <T> void setConfigurationProperty(Feature<T> feature, T value) {
        // The property is stored first and then applied to the "java" extension binder as the
        // inverse, strict format. This assumes that binder is registered and is a
        // JavaExtensionLibrary.
        if (feature == Feature.ALLOW_OLD_JAVA_URI_FORMAT) {
            internalSetBooleanProperty(Feature.ALLOW_OLD_JAVA_URI_FORMAT, value);
            boolean b = requireBoolean(feature.name, value);
            ((JavaExtensionLibrary) getExtensionBinder("java")).setStrictJavaUriFormat(!b);

        } else if (feature == Feature.LICENSE_FILE_LOCATION) {
            // Locking on the verifier keeps the load and the flag updates atomic with respect to
            // isLicensedFeature and checkLicensedFeature. Those methods synchronize on the same
            // object.
            synchronized (verifier) {
                verifier.loadLicense((String) value);
                licenseFound = true;
                licenseNotFound = false;
                setLicensedFeatures();
            }

        } else {
            super.setConfigurationProperty(feature, value);
        }
    }

    /**
     * Supply the license key data from a reader, and mark the license as found.
     *
     * @param reader reader supplying the license key data
     */
    public void supplyLicenseKey(BufferedReader reader) {

        verifier.supplyLicenseKey(reader);
        licenseFound = true;
        licenseNotFound = false;
        setLicensedFeatures();
    }

    /**
     * Force loading of the license
     * @exception LicenseException if the license cannot be loaded
     */

    protected final void forceLoadLicense() throws LicenseException {
        verifier.loadLicense(this);
    }

    /**
     * Import the results of loading the license from some other configuration
     * @param other the other configuration
     */

    public void importLicenseDetails(Configuration other) {
        // Configurations of any other class are ignored, leaving this configuration's license
        // state unchanged.
        if (other instanceof ProfessionalConfiguration) {
            ProfessionalConfiguration pc = (ProfessionalConfiguration) other;
            // The verifier object is shared, not copied. The two configurations then also share
            // its lock and any later license loads.
            verifier = pc.verifier;
            licenseFound = pc.licenseFound;
            licenseNotFound = pc.licenseNotFound;
            setLicensedFeatures();
        }

    }

    /**
     * Get the value of a licensable feature such as an optional vendor extension, marking the
     * license as found.
     * @param name The name of the required feature
     * @return the value of the requested feature, as supplied by the license verifier
     */

    protected String getFeature(String name) {
        // The verifier is given this configuration so it can load the license on demand. The flags
        // and the licensed-feature hook are then updated only the first time.
        String f = verifier.getFeature(name, this);
        if (!licenseFound) {
            licenseFound = true;
            licenseNotFound = false;
            setLicensedFeatures();
        }
        return f;
    }

    /**
     * Check that a licensed feature is available, and throw an exception if not
     *
     * @param feature        the feature required
     * @param name           the name of the feature (for error messages)
     * @param localLicenseId the id of a secondary license, or a negative value if there is none
     * @throws LicenseException if the feature is not available
     */

    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // This edition can only ever grant feature 8. Any other feature is rejected before any
        // license is consulted, so a secondary license cannot enable it either.
        if (feature != 8) {
            throw new LicenseException("Requested feature (" + name +
                    ") requires Saxon-EE, but the current Configuration is an instance of com.welromex.config.ProfessionalConfiguration", 6);
        }
        // A negative localLicenseId means there is no secondary license. The primary license is
        // then checked.
        if (localLicenseId >= 0 &&
                isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
            return;
        }

        // When the license was previously marked not found, another load is attempted here. Any
        // failure is rethrown as a LicenseException with the feature name appended. A failure that
        // is not a LicenseException gets reason 5.
        if (licenseNotFound) {
            try {
                loadLicense();
            } catch (Exception err) {
                int reason = err instanceof LicenseException ? ((LicenseException) err).getReason() : 5;
                String msg = err.getMessage() + ". A license is needed to use " + name;
                throw new LicenseException(msg, reason);
            }
        }
        // If the retry above succeeded, licenseFound may still be false. In that case the else
        // branch loads the license a second time under the lock.
        if (licenseFound) {
            if (!testFeature(feature)) {
                throw new LicenseException("Requested feature (" + name +
                        ") requires Saxon-EE, but the current Configuration is an instance of com.welromex.config.ProfessionalConfiguration", 6);
            }

        } else {
            // loadLicense throws if no license can be loaded, so licenseFound is set only after a
            // successful load.
            synchronized (verifier) {
                loadLicense();
                licenseFound = true;
                reportIfMissingLicenseFeature(feature, name);
            }
        }
    }

    public void disableLicensing() {
        // Both flags are set so later checks treat the license as not found, and isLicensedFeature
        // returns false without loading.
        verifier.disableLicensing();
        licenseNotFound = true;
        licenseFound = false;

    }

    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return verifier.isFeatureAllowedBySecondaryLicense(localLicenseId, feature);
    }

    protected void reportIfMissingLicenseFeature(int feature, String name) {
        if (!testFeature(feature)) {
            throw new LicenseException("A valid license was found (" + verifier.getSerialNumber() +
                    "), but does not support the requested feature (" + name + ")", 4);
        }
    }

    /**
     * Test whether a licensed feature is available (that is, whether the appropriate
     * features of the software have been licensed). The license is loaded if this has not yet been done.
     *
     * @param feature the feature required
     * @return true if the feature is available, false otherwise (including when no license is found)
     */

    public final boolean isLicensedFeature(int feature) throws LicenseException {
        // Once licenseNotFound is set, this returns false without retrying. Only setting
        // LICENSE_FILE_LOCATION, supplyLicenseKey, or importLicenseDetails can clear the flag.
        if (licenseNotFound) {
            return false;
        }
        synchronized (verifier) {
            if (!licenseFound) {
                try {
                    loadLicense();
                } catch (LicenseException e) {
                    // Only reason 3 is treated as "no license": it is recorded so that later calls
                    // return false quickly. Any other LicenseException propagates to the caller
                    // and leaves both flags unchanged.
                    if (e.getReason() == 3) {
                        licenseNotFound = true;
                        return false;
                    }
                    throw e;
                }
            }
            // This point is reached either after a successful load or when the license was already
            // found, so the flag is always true here.
            licenseFound = true;
            return testFeature(feature);
        }
    }

    public final String getLicenseFeature(String name) {
        return verifier.getFeature(name, this);
    }

    /**
     * Loads the primary license and then calls setLicensedFeatures, so every path that loads a
     * license also refreshes the licensed-feature hook. Callers are expected to hold the verifier
     * lock when they also update the found and not-found flags.
     */
    protected final void loadLicense() throws LicenseException {
        verifier.loadPrimaryLicense(this);
        // Evaluation licenses occasionally wrap serializer output
        if (System.currentTimeMillis() % 100 == 42 &&
                "yes".equals(verifier.getFeature("Evaluation", this))) {
            final SerializerFactoryPE sf = new SerializerFactoryPE(this) {
                @Override
                public Receiver getReceiver(Result result, SerializationProperties params, PipelineConfiguration pipe) throws XPathException {
                    Receiver r = super.getReceiver(result, params, pipe);
                    // Receivers that are already wrapped are returned unchanged, so a pipeline is
                    // never wrapped twice by this factory.
                    if (r instanceof EvaluationNuisance) {
                        return r;
                    } else {
                        return new EvaluationNuisance(r);
                    }
                }
            };
            setSerializerFactory(sf);
        }
        setLicensedFeatures();
    }

    /**
     * Hook for setting licensed feature control properties in the configuration; does nothing here
     */

    protected void setLicensedFeatures() {
    }

    /**
     * Register a secondary licence.
     *
     * @param dmk Document module key, unique string value
     * @return the license id
     */
    @Override
    public int registerLocalLicense(String dmk) {
        return verifier.registerSecondaryLicense(dmk);
    }


    /**
     * Test whether a feature is supported at this level, for use by {@link #isLicensedFeature(int)}.
     *
     * @param feature the feature required
     * @return true only for feature 8. Subclasses may override this to support further features
     */
    protected boolean testFeature(int feature) {
        // Only feature 8 is supported here.
        return (feature == 8);
    }

    public boolean isLicenseNotFound() {
        return licenseNotFound;
    }

    public boolean isLicenseFound() {
        return licenseFound;
    }

    /**
     * With the license already known to be missing, a warning is logged only when timing is
     * enabled. On the other path, a reason-3 failure always logs a warning and marks the license
     * not found.
     */
    public void displayLicenseMessage() {

        if (licenseNotFound) {
            if (isTiming()) {
                getLogger().warning("No license file found - running with licensable features disabled");
            }
        } else {
            try {
                verifier.displayLicenseMessage(this);
                licenseFound = true;
                setLicensedFeatures();

            } catch (LicenseException err) {
                // The flags are set before the reason is examined, so even a failure that is
                // rethrown leaves the license marked not found.
                licenseFound = false;
                licenseNotFound = true;
                if (err.getReason() == 3) {
                    getLogger().warning("No license file found - running with licensable features disabled");
                } else {
                    throw err;
                }
            }
        }
    }


    /**
     * Make a StyleNodeFactory, suitable for the particular Configuration.
     *
     * @param compilation The XSLT compilation context
     * @return a new StyleNodeFactoryPE if the feature is allowed by the package's secondary license
     * or by the primary license (or if there is no package data); otherwise the {@link StyleNodeFactory}
     * returned by the superclass
     */
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        // A compilation without package data always gets the PE factory, with no license check.
        PackageData pack = compilation.getPackageData();
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();
            int feature = 8;
            // The secondary license of the package is consulted first. The primary license is
            // loaded only if the secondary one does not allow the feature.
            if (!isFeatureAllowedBySecondaryLicense(locLic, feature)) {
                if (!isLicensedFeature(feature)) {
                    return super.makeStyleNodeFactory(compilation);
                }
            }
        }
        return new StyleNodeFactoryPE(this, compilation);
    }

    /**
     * Get an expression parser for the appropriate language, XPath or XQuery,
     * with the required level.
     *
     * @param language        "XP", "XQ", or "PATTERN"
     * @param updating        must be false: XQuery Update requires Saxon-EE
     * @param languageVersion The required language version, for XQuery 31, 30, or 10
     * @return Depending on the value of the string argument, returns either an {@link XPathParser}
     * or an {@link XQueryParser}
     * @throws IllegalArgumentException if updating is requested or the XQuery version is unknown
     */
    public XPathParser newExpressionParser(String language, boolean updating, int languageVersion)
            throws XPathException {
        if (updating) {
            throw new IllegalArgumentException("XQuery Update requires Saxon-EE");
        }

        if ("XQ".equals(language)) {
            // Only 10, 30, and 31 are accepted. Whichever is given, the parser is always set to
            // XQuery 3.1.
            if (languageVersion != 31 && languageVersion != 30 && languageVersion != 10) {
                throw new IllegalArgumentException("Unknown XQuery version " + languageVersion);
            }
            XQueryParser parser = new XQueryParser();
            parser.setLanguage(XPathParser.ParsedLanguage.XQUERY, 31);
            if (isLicensedFeature(8)) {
                parser.setParserExtension(new XQueryParserExtensionPE());
            }
            return parser;

        } else if ("XP".equals(language)) {
            XPathParser parser = super.newExpressionParser(language, updating, languageVersion);
            // The Saxon syntax extension is added only for XPath versions above 2.0, that is,
            // values like 30 or 31.
            if (languageVersion > 20 && isLicensedFeature(8)) {
                parser.setParserExtension(new SaxonSyntaxExtension());
            }
            return parser;

        } else if ("PATTERN".equals(language)) {
            PatternParser30 parser = new PatternParser30();
            if (isLicensedFeature(8)) {
                parser.setParserExtension(new SaxonSyntaxExtension());
            }
            return parser;
        } else {
            return super.newExpressionParser(language, updating, languageVersion);
        }
    }



    /**
     * Get the function library that implements the XQuery Update functions
     *
     * @return the XQuery Update function library
     */
    public BuiltInFunctionSet getXQueryUpdateFunctionSet() {
        return XQUpdate10FunctionSet.getInstance();
    }


    /**
     * Map holding the registered FunctionLibrary objects, one for each URI scheme supported for
     * extension functions.
     */

    private transient HashMap<String, FunctionLibrary> extensionBinders;


    /**
     * Set an extension function library for a particular URI scheme. The library must be an implementation
     * of {@link FunctionLibrary} suitable for
     * making calls to functions identified by URIs using this scheme. During query
     * or stylesheet compilation, function calls to a URI with this scheme will be delegated to the
     * appropriate FunctionLibrary.
     *
     * @param scheme        the URI scheme name. Must not be null
     * @param functionLibrary a FunctionLibrary which will be called to locate an implementation of an external
     *                      function with a specific namespace URI.
     */
    public void setExtensionBinder(String scheme, FunctionLibrary functionLibrary) {
        // The map is created lazily, so getExtensionBinder must handle null.
        if (extensionBinders == null) {
            extensionBinders = new HashMap<String, FunctionLibrary>(4);
        }
        extensionBinders.put(scheme, functionLibrary);
    }

    /**
     * Get the extension function library associated with a particular scheme name.
     *
     * @param scheme the extension function library scheme.
     * @return the external function library that has been set for that scheme, or null if none has been
     * registered.
     */

    public FunctionLibrary getExtensionBinder(String scheme) {
        if (extensionBinders == null) {
            return null;
        }
        return extensionBinders.get(scheme);
    }


    /**
     * Bind a vendor-defined extension function in the {@link NamespaceConstant#SAXON} namespace
     * http://saxon.sf.net/. The license is checked first.
     *
     * @param localName The local name of the function being referenced
     * @param arity     The number of arguments of the function call being referenced
     * @return the function made by the vendor function set
     * @throws XPathException if an error occurs.
     */

    public SystemFunction bindSaxonExtensionFunction(String localName, int arity) throws XPathException {
        // The license is checked before the function set is used. vendorFunctionSet is created
        // only by getBuiltInExtensionLibraryList under a license.
        checkLicensedFeature(8, "saxon:" + localName + "#" + arity, -1);
        return getVendorFunctionSet().makeFunction(localName, arity);
    }


    public void addExtensionBinders(FunctionLibraryList list) {
        // Binders are added only when external functions are allowed, and in HashMap order, which
        // is not insertion order.
        if (getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS) &&
                extensionBinders != null) {

            for (FunctionLibrary functionLibrary : extensionBinders.values()) {
                list.addFunctionLibrary(functionLibrary);
            }
        }
    }

    /**
     * Bind a system function by looking for it in the library of system functions registered with the
     * configuration.
     *
     * <p>This method is intended for internal use only, but it must be defined as public because it
     * is called from a different package.</p>
     *
     * @param name the qualified name of the function being called
     * @param arity     The number of arguments of the function call being referenced
     * @return If the function is recognised, return a Function
     * representing the implementation of the function. If it cannot be bound, return null.
     */
    @Override
    public Function getSystemFunction(StructuredQName name, int arity) {
        try {
            // The static context is created once and reused for all later lookups.
            if (staticContextForSystemFunctions == null) {
                staticContextForSystemFunctions = new IndependentContext(this);
            }

            FunctionLibraryList lib = new FunctionLibraryList();
            // Libraries are added in this order, which sets the lookup precedence: standard
            // functions first, then extensions, constructors, integrated functions, and Java
            // binding.
            lib.addFunctionLibrary(XPath31FunctionSet.getInstance());
            lib.addFunctionLibrary(getBuiltInExtensionLibraryList());
            lib.addFunctionLibrary(new ConstructorFunctionLibrary(this));
            lib.addFunctionLibrary(getIntegratedFunctionLibrary());
            lib.addFunctionLibrary(getExtensionBinder("java"));
            SymbolicName.F symbolicName = new SymbolicName.F(name, arity);
            return lib.getFunctionItem(symbolicName, staticContextForSystemFunctions);
        } catch (XPathException e) {
            // Binding errors are reported as null, meaning "not a known function".
            return null;

        }
    }

    /**
     * Get the list of function libraries holding the built-in extension functions. Without a license,
     * the superclass's list is returned.
     *
     * @return the library list, created on first use
     */

    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        // This check runs on every call. Without a license, the superclass list is returned and
        // the cached PE list is not built.
        if (!isLicensedFeature(8)) {
            return super.getBuiltInExtensionLibraryList();
        }
        // The list is built once. The ALLOW_EXTERNAL_FUNCTIONS setting is read only at that time,
        // so changing it later does not add or remove the file and SQL functions.
        if (builtInExtensionLibraryList == null) {
            vendorFunctionSet = new VendorFunctionSetPE(this);
            builtInExtensionLibraryList = new FunctionLibraryList();
            builtInExtensionLibraryList.addFunctionLibrary(vendorFunctionSet);
            builtInExtensionLibraryList.addFunctionLibrary(MathFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(MapFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ExsltCommonFunctionSet.getInstance());
            if (getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
                builtInExtensionLibraryList.addFunctionLibrary(EXPathFileFunctionSet.getInstance());
                // The SQL function set is named by class name and loaded on demand, so its class
                // is not referenced directly here.
                OnDemandFunctionSet sql = new OnDemandFunctionSet(
                        this, "http://saxon.sf.net/sql", "com.welromex.functions.sql.SQLFunctionSet");
                builtInExtensionLibraryList.addFunctionLibrary(sql);
            }
        }
        return builtInExtensionLibraryList;
    }

    public BuiltInFunctionSet getVendorFunctionSet() {
        return vendorFunctionSet;
    }

    public void declareBuiltInExtensionFunctions() {
    }

    /**
     * Declare any extension elements that have to be pre-registered
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementNamespace(NamespaceConstant.SAXON,
                    SaxonElementFactory.class.getName());
            setExtensionElementNamespace("http://icl.com/saxon",
                    Saxon6ElementFactory.class.getName());
        } catch (XPathException e) {
            // A failure here would come from the hard-coded namespaces, so it is rethrown
            // unchecked from the constructor.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Declare a namespace that is to be used for extension elements appearing in
     * a stylesheet
     *
     * @param uri        The namespace URI to be used for extension instructions
     * @param classname the fully-qualified class name of the ExtensionElementFactory
     *                   which maintains the set of available extension elements
     */

    public void setExtensionElementNamespace(String uri, String classname) throws XPathException {
        // Reserved namespaces are rejected before any factory class is loaded.
        if (NamespaceConstant.isReserved(uri)) {
            throw new XPathException("Namespace " + uri +
                    " is reserved: it cannot be used for extension instructions");
        }
        if (xsltExtensionElementNamespaceMap == null) {
            xsltExtensionElementNamespaceMap = new HashMap<String, ExtensionElementFactory>(4);
        }
        try {
            final ExtensionElementFactory factory =
                    (ExtensionElementFactory) getInstance(classname, null);
            xsltExtensionElementNamespaceMap.put(uri, factory);
        } catch (ClassCastException e) {
            throw new XPathException("Class " + classname + " is not an ExtensionElementFactory");
        }
    }

    private transient HashMap<String, ExtensionElementFactory> xsltExtensionElementNamespaceMap;

    /**
     * Get the ExtensionElementFactory to be used for extension elements appearing in
     * a stylesheet
     *
     * @param uri The namespace URI of the namespace containing extension instructions
     * @return An ExtensionElementFactory, or null if none is registered
     */

    public ExtensionElementFactory getExtensionElementFactory(String uri) {
        if (xsltExtensionElementNamespaceMap == null) {
            return null;
        }
        return xsltExtensionElementNamespaceMap.get(uri);
    }

    /**
     * Test if a given extension element is available
     *
     * @param qName the qualified name of the extension element to be tested
     * @return true if the extension element is available
     */

    public boolean isExtensionElementAvailable(StructuredQName qName) {
        ExtensionElementFactory eef = getExtensionElementFactory(qName.getURI());
        // The element is available only if a factory is registered for the namespace and it knows
        // the local name.
        return eef != null && eef.getExtensionClass(qName.getLocalPart()) != null;
    }

    public synchronized JavaExternalObjectType getJavaExternalObjectType(Class theClass) {
        JavaExternalObjectType jeot = externalObjectTypeCache.get(theClass);
        if (jeot == null) {
            jeot = new JavaExternalObjectType(this, theClass);
            externalObjectTypeCache.put(theClass, jeot);
        }
        return jeot;
    }


    /**
     * Construct a map representing the methods that are available on an external object.
     *
     * @param javaClass  The external Java class to be inspected
     * @param targetType the required type passed on to {@link ObjectMap#makeMethodMap}
     * @return the method map
     */

    public Map<String, Function> makeMethodMap(
            Class javaClass, String targetType) {
        return ObjectMap.makeMethodMap(this, javaClass, targetType);
    }

    /**
     * Convert an external Java object to a Saxon map.
     * @param object The external object
     * @param method the required type passed on to {@link ObjectMap#toMap}
     * @return the resulting map
     */

    public MapItem externalObjectAsMap(ObjectValue object, String method) {
        return ObjectMap.toMap(this, object, method);
    }

    public Expression makeObjectLookupExpression(Expression lhs, Expression rhs) throws XPathException {
        return new ObjectLookupExpression(lhs, rhs);
    }

    /**
     * Resolve a Source, by returning a Source object representing
     * the same document. A PullProvider is accepted as is, subject to the license check.
     *
     * @param source the source object
     * @param config the configuration
     * @return the new source Object, or null if it cannot be resolved
     * @throws XPathException
     */

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // Sources the superclass can resolve take precedence. The license is checked only for a
        // PullProvider it did not accept.
        Source s = super.resolveSource(source, config);
        if (s != null) {
            return s;
        }

        if (source instanceof PullProvider) {
            checkLicensedFeature(8, "pull processing", -1);
            return source;
        }

        return null;
    }

    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        return new ModePE(modeName);
    }


}
