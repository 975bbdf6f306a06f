package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.ee.bytecode.ByteCodeMonitor;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.config.DynamicLoaderEE;
import com.welromex.ee.config.MultithreadingFactory;
import com.welromex.ee.config.SlotManagerEE;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.config.StyleNodeFactoryEE;
import com.welromex.ee.config.TypeHierarchyEE;
import com.welromex.ee.extfn.VendorFunctionSetEE;
import com.welromex.ee.extfn.js.IXSLElementFactory;
import com.welromex.ee.optim.MultithreadedFocusTrackingIterator;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.optim.QuickXPathParser;
import com.welromex.ee.optim.SearchableValue;
import com.welromex.ee.optim.StaticQueryContextEE;
import com.welromex.ee.optim.XQueryExpressionEE;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelLoader;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XMLNamespaceSchema;
import com.welromex.ee.schema.sdoc.XSINamespaceSchema;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.ManualRegexIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Projector;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.ExpressionPresenterToJson;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.PackageLoaderEE;
import com.welromex.ee.trans.SaxonElementFactoryEE;
import com.welromex.ee.trans.StylesheetPackageEE;
import com.welromex.ee.trans.TemplateRuleEE;
import com.welromex.ee.trans.ThreadManagerEE;
import com.welromex.ee.update.PendingUpdateListImpl;
import com.welromex.ee.update.XQueryParserExtensionEE;
import com.welromex.ee.validate.AssertionTreeBuilder;
import com.welromex.ee.validate.AttributeInheritor;
import com.welromex.ee.validate.ConstraintChecker;
import com.welromex.ee.validate.ContentValidator;
import com.welromex.ee.validate.EntityValidator;
import com.welromex.ee.validate.IdValidator;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;
import com.welromex.ee.validate.XSIAttributeHandler;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.functions.extfn.EXPathFileFunctionSet;
import com.welromex.trans.ModePE;
import com.welromex.xsltextn.style.Saxon6ElementFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.DocumentValidator;
import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.MemoFunction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.functions.registry.OnDemandFunctionSet;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.xml.sax.InputSource;

/**
 * This class extends the Configuration object with some additional functionality needed in Saxon-EE.
 */

public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * Bit mask filled by setLicensedFeatures and tested by testFeature. It stays 0, so every test
     * fails, until setLicensedFeatures has run.
     */
    private int licensedFeatures = 0;
    /**
     * Maps a target namespace to NAMESPACE_UNDER_CONSTRUCTION, NAMESPACE_KNOWN or NAMESPACE_SEALED.
     * A namespace absent from the map is NAMESPACE_UNKNOWN.
     */
    private HashMap<String, Integer> namespaceStatus = new HashMap<String, Integer>();
    /**
     * Pair {minimum, maximum}, kept with 1 <= minimum < maximum. setOccurrenceLimits replaces the
     * array instead of writing into it.
     */
    private int[] occurrenceLimits = {100, 250};
    /**
     * Null means the standard resolver below is used; see getSchemaURIResolver.
     */
    private SchemaURIResolver schemaURIResolver = null;
    private final SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);
    /**
     * Receives a copy of every schema added. readSchema serializes on this object, and
     * clearSchemaCache replaces it with an empty one.
     */
    private transient PreparedSchema superSchema = new PreparedSchema(this);
    private String debugByteCodeDirectory = "Saxon-bytecode";
    /**
     * Defaults to the number of available processors. processResultDocument needs a value above 1,
     * so 1 or less keeps result documents synchronous.
     */
    private int resultDocumentThreadsLimit = Runtime.getRuntime().availableProcessors();
    private int thresholdForCompilingTypes = 100;
    private int thresholdForInliningFunctions = 100;
    private int maxCompiledClasses = 10000;
    /**
     * Null means not set explicitly. isStreamabilityEnabled then derives the value from the
     * license once and stores it here.
     */
    private Boolean streamabilityEnabled = null;
    private ConcurrentHashMap<String, RegularExpression> regexCache = new ConcurrentHashMap<String, RegularExpression>();
    /**
     * Counts every lookup made while caching is on, hits and misses alike. No shown code ever
     * resets it.
     */
    private long regexAttempts = 0;
    private MultithreadingFactory multithreadingFactory = new MultithreadingFactory(this);
    private ByteCodeMonitor byteCodeMonitor;

    /**
     * Create an EnterpriseConfiguration.
     */

    public EnterpriseConfiguration() {
        super();
        setDynamicLoader(new DynamicLoaderEE());
        // Multithreading and byte code generation are on by default. Whether they actually apply
        // still depends on the license checks elsewhere in this class.
        internalSetBooleanProperty(Feature.ALLOW_MULTITHREADING, true);
        internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, true);
        // The factory ignores its config argument and always binds new contexts to this
        // configuration.
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
        public StaticQueryContext newStaticQueryContext(Configuration config, boolean copyFromDefault) {
                return new StaticQueryContextEE(EnterpriseConfiguration.this, copyFromDefault);
            }
        });
        // This must come before the next line, which gives the default XSLT compiler info the same
        // full option set.
        optimizerOptions = OptimizerOptions.FULL_EE_OPTIMIZATION;
        defaultXsltCompilerInfo.setOptimizerOptions(optimizerOptions);
    }

    /**
     * Make a StaticQueryContext, which defines the namespace context for compiling XPath expressions
     *
     * @param copyFromDefault true if the new StaticQueryContext is to be initialised by copying
     *                        information from the Configuration defaults
     * @return the new StaticQueryContext
     */

    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        // Schema awareness is copied only when a default context exists; otherwise the superclass
        // setting stands.
        StaticQueryContext sqc = super.makeStaticQueryContext(copyFromDefault);
        if (defaultStaticQueryContext != null) {
            sqc.setSchemaAware(defaultStaticQueryContext.isSchemaAware());
        }
        return sqc;
    }

    /**
     * Get the edition code corresponding to this configuration
     *
     * @return "EE"
     */
    public String getEditionCode() {
        return "EE";
    }

    /**
     * Get number of result document threads
     *
     * @return the limit, as an integer
     */

    public int getResultDocumentThreadsLimit() {
        return resultDocumentThreadsLimit;
    }

    /**
     * Set a configuration property
     *
     * @param feature the feature to be set
     * @param value   the value of the feature
     */

    public <T> void setConfigurationProperty(Feature<T> feature, T value) {
        // Codes not listed here go to the superclass. Each handled code writes a field that
        // getConfigurationProperty reads back under the same code. The exceptions are 33 and 123,
        // which write byteCodeThreshold and the GENERATE_BYTE_CODE flag.
        switch (feature.code) {
            case 16:
                debugByteCodeDirectory = value.toString();
                return;
            // Value forms are tried in this order. A Boolean sets only the flag and leaves the
            // threshold alone. The strings true/on/yes/1 enable generation with threshold 0, and
            // false/off/no/0 disable it. An Integer enables it with that threshold, and any other
            // value must parse as an integer. So the string "1" gives threshold 0, Integer 1 gives
            // threshold 1, and "50" gives 50. A threshold of 0 makes isDeferredByteCode return
            // false.
            case 33:
                // Accepts a boolean, or an integer giving the byte code threshold
                if (value instanceof Boolean) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, value);
                } else if ("true".equals(value) || "on".equals(value) || "yes".equals(value) || "1".equals(value)) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    byteCodeThreshold = 0;
                } else if ("false".equals(value) || "off".equals(value) || "no".equals(value) || "0".equals(value)) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.FALSE);
                } else if (value instanceof Integer) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    byteCodeThreshold = (Integer) value;
                } else {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    try {
                        byteCodeThreshold = Integer.parseInt(value.toString());
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Value of " + feature.name + " must be a boolean or an integer");
                    }
                }
                return;
            case 40:
                maxCompiledClasses = requireInteger(feature.name, value);
                return;
            // Expects "min,max". No comma, or a comma at position 0, is rejected here; "50,200"
            // gives min 50 and max 200. Integer.parseInt rejects spaces and a second comma, so
            // "50, 200" and "1,2,3" throw NumberFormatException. "200,50" parses but is rejected
            // by setOccurrenceLimits.
            case 47:
                String val = value.toString();
                int comma = val.indexOf(',');
                if (comma < 1) {
                    throw new IllegalArgumentException(
                            "Value of http://saxon.sf.net/feature/occurrenceLimitsmust be two integers, comma-separated");
                }
                int min = Integer.parseInt(val.substring(0, comma));
                int max = Integer.parseInt(val.substring(comma + 1));
                setOccurrenceLimits(min, max);
                return;
            // There is no range check here. A value of 1 or less stops processResultDocument from
            // using threads.
            case 56:
                resultDocumentThreadsLimit = requireInteger(feature.name, value);
                return;
            case 58:
                if (value instanceof SchemaURIResolver) {
                    setSchemaURIResolver((SchemaURIResolver) value);
                } else {
                    throw new IllegalArgumentException("SCHEMA_URI_RESOLVER value must be an instance of net.sf.saxon.lib.SchemaURIResolver");
                }
                return;
            case 59:
                setSchemaURIResolver((SchemaURIResolver) instantiateClassName(feature.name, value, SchemaURIResolver.class));
                return;
            // Only "off" and "standard" are accepted; "extended" gets its own message.
            case 68:
                String str = requireString(feature.name, value);
                switch (str) {
                    case "off":
                        setStreamabilityEnabled(false);
                        break;
                    case "standard":
                        setStreamabilityEnabled(true);
                        break;
                    case "extended":
                        throw new IllegalArgumentException("The value STREAMABILITY = 'extended' is no longer recognized");
                    default:
                        throw new IllegalArgumentException("Unrecognized value STREAMABILITY = '" + value + "': must be 'off' or 'standard'");
                }
                return;
            case 76:
                thresholdForCompilingTypes = requireInteger(feature.name, value);
                return;
            case 122:
                thresholdForInliningFunctions = requireInteger(feature.name, value);
                return;
            // Unlike code 33, a value of 0 or below switches byte code generation off and leaves
            // byteCodeThreshold as it was. A positive value both enables generation and becomes
            // the threshold.
            case 123:
                int th = requireInteger(feature.name, value);
                if (th <= 0) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.FALSE);
                } else {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    byteCodeThreshold = th;
                }
                return;
            default:
                super.setConfigurationProperty(feature, value);
        }
    }

    /**
     * Read configuration file. This overrides the method in the superclass in order to
     * substitute an instance of ConfigurationReaderPE
     *
     * @param source the configuration XML as a source document
     * @return the resulting Configuration
     * @throws XPathException if a failure occurs
     */
    protected Configuration readConfigurationFile(Source source) throws XPathException {
        // The Configuration returned is the one ConfigurationReaderPE builds from the source, not
        // this object.
        return new ConfigurationReaderPE().makeConfiguration(source);
    }

    /**
     * Get a configuration property. This method retrieves properties that have been set using setConfigurationProperty,
     * and properties read from the configuration file
     *
     * @param feature the feature of interest
     * @return the value of the property
     */

    public <T> T getConfigurationProperty(/*@Nullable*/ Feature<T> feature) {
        // Boolean features are answered first, so a code listed in booleanFeatures never reaches
        // the switch below.
        if (booleanFeatures.contains(feature)) {
            return (T) Boolean.valueOf(getBooleanProperty(feature));
        }
        switch (feature.code) {
            case 16:
                return (T) debugByteCodeDirectory;
            case 40:
               return (T) Integer.valueOf(maxCompiledClasses);
            case 47:
                // This is the same "min,max" form that code 47 accepts, so the value can be read
                // and set again unchanged.
                return (T) (occurrenceLimits[0] + "," + occurrenceLimits[1]);
            case 56:
                return (T) Integer.valueOf(resultDocumentThreadsLimit);
            case 58:
                return (T) getSchemaURIResolver();
            case 59:
                // getSchemaURIResolver never returns null, so when no resolver was set this gives
                // the standard resolver's class name.
                return (T) getSchemaURIResolver().getClass().getName();
            case 68:
                // Reports "standard" or "off", the two values that code 68 accepts.
                return (T) (isStreamabilityEnabled() ? "standard" : "off");
            case 76:
                return (T) Integer.valueOf(thresholdForCompilingTypes);
            case 122:
                return (T) Integer.valueOf(thresholdForInliningFunctions);
            default:
                return super.getConfigurationProperty(feature);
        }

    }

    @Override
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // A package-local license that grants the feature ends the check without touching the main
        // license. A negative localLicenseId means there is no such license.
        if (localLicenseId >= 0 && isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
            return;
        }
        if (isLicenseNotFound()) {
            try {
                forceLoadLicense();
            } catch (Exception err) {
                // A LicenseException keeps its own reason code; any other failure is rewrapped
                // with reason 5. The message always names the operation that needed the license.
                int reason = err instanceof LicenseException ? ((LicenseException)err).getReason() : 5;
                String msg = err.getMessage() + ". A license is needed to use " + name;
                throw new LicenseException(msg, reason);
            }
        }
        if (!isLicenseFound()) {
            // Reached when no license has been found yet; the final call then reports the feature
            // if the license lacks it.
            loadLicense();
        }
        reportIfMissingLicenseFeature(feature, name);
    }

    /**
     * Determine the features that are licensed
     */

    protected void setLicensedFeatures() {
        // Bit 8 is always granted. Bits 1, 4 and 2 are added when the SAV, SAQ and SAT entries are
        // exactly "yes". All three present gives 8|1|4|2 = 15; SAT alone gives 10.
        licensedFeatures = 8;
        if ("yes".equals(getFeature("SAV"))) {
            licensedFeatures |= 1;
        }
        if ("yes".equals(getFeature("SAQ"))) {
            licensedFeatures |= 4;
        }
        if ("yes".equals(getFeature("SAT"))) {
            licensedFeatures |= 2;
        }
    }

    /**
     * True when any bit of the mask is licensed, so a mask of 6 passes if either 2 or 4 is set.
     */
    protected boolean testFeature(int feature) {
        return (licensedFeatures & feature) != 0;
    }

    /**
     * Report the fact that an Enterprise Edition feature is required (and was not found).
     */

    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException(
                "This operation requires a valid Saxon-EE license file");
    }

    /**
     * Make a StyleNodeFactory that creates the system's stylesheet elements
     */

    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        // With no package data, the EE factory is returned without any license check. With package
        // data, feature 1 must come from the package's own license or the main license; otherwise
        // the superclass factory is used.
        PackageData pack = compilation.getPackageData();
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();
            int feature = 1;
            if (!isFeatureAllowedBySecondaryLicense(locLic, feature) &&
                    !isLicensedFeature(feature)) {
                    return super.makeStyleNodeFactory(compilation);
            }
        }
        return new StyleNodeFactoryEE(this, compilation);
    }

    /**
     * Make a StylesheetPackage, representing a package within a stylesheet.
     *
     * @return an empty StylesheetPackage
     */

    public StylesheetPackage makeStylesheetPackage() {
        if (isLicensedFeature(2)) {
            return new StylesheetPackageEE(this);
        } else {
            return new StylesheetPackage(this);
        }
    }

    /**
     * Create the required implementation of AccumulatorRegistry
     *
     * @return the accumulator registry (initially empty)
     */

    public AccumulatorRegistry makeAccumulatorRegistry() {
        return new AccumulatorRegistryEE();
    }

    /**
     * Get a FunctionLibraryList containing the built-in extension function libraries:
     * the Saxon library (saxon:), math, map, array and EXSLT common functions, plus the
     * EXPath file and SQL libraries when external functions are allowed.
     *
     * @return the FunctionLibraryList
     */
    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        // The list is built on the first licensed call and then reused, so
        // ALLOW_EXTERNAL_FUNCTIONS is read only once. Changing it later neither adds nor removes
        // the EXPath file and SQL libraries. Without feature 1 the superclass list is returned and
        // nothing is cached here.
        if (!isLicensedFeature(1)) {
            return super.getBuiltInExtensionLibraryList();
        } else {
            if (builtInExtensionLibraryList == null) {
                vendorFunctionSet = new VendorFunctionSetEE(this);
                builtInExtensionLibraryList = new FunctionLibraryList();
                // The vendor set goes first, ahead of the math, map, array and EXSLT sets, and is
                // also kept in vendorFunctionSet.
                builtInExtensionLibraryList.addFunctionLibrary(vendorFunctionSet);
                builtInExtensionLibraryList.addFunctionLibrary(MathFunctionSet.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(MapFunctionSet.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(ExsltCommonFunctionSet.getInstance());

                // the following functions are available only if allow-external-functions=true
                if (getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
                    builtInExtensionLibraryList.addFunctionLibrary(EXPathFileFunctionSet.getInstance());
                    // The SQL set is named by a string, not a class literal, and handed to
                    // OnDemandFunctionSet together with its namespace.
                    String sqlClass = "com.welromex.functions.sql.SQLFunctionSet";
                    OnDemandFunctionSet sql = new OnDemandFunctionSet(this, "http://saxon.sf.net/sql", sqlClass);
                    builtInExtensionLibraryList.addFunctionLibrary(sql);
                }
            }
            return builtInExtensionLibraryList;
        }
    }

    public UserFunction newUserFunction(boolean memoFunction, FunctionStreamability streamability) {
        // A memo request returns a MemoFunction whatever the streamability. Otherwise any
        // classified streamability gives a StreamableUserFunction.
        if (memoFunction) {
            return new MemoFunction();
        } else if (streamability != FunctionStreamability.UNCLASSIFIED) {
            return new StreamableUserFunction();
        } else {
            return new UserFunction();
        }
    }

    /**
     * Get a TypeHierarchy object for testing subtype relationships
     *
     * @return the TypeHierarchy object (or a subclass)
     */

    public TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyEE(this);
        }
        return typeHierarchy;
    }

    /**
     * Define a SchemaURIResolver for resolving references to a schema issued as an xsi:schemaLocation
     * address, or in an import or include statement, or in an xs:redefine element.
     * <p>If no SchemaURIResolver is set, the standard built-in SchemaURIResolver is used.</p>
     *
     * @param resolver the SchemaURIResolver to be used. May be null, in which case the
     *                 default SchemaURIResolver is reinstated.
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        // A null resolver makes getSchemaURIResolver fall back to the standard one. A non-null
        // resolver is bound to this configuration.
        schemaURIResolver = resolver;
        if (resolver != null) {
            resolver.setConfiguration(this);
        }
    }

    /**
     * Create a new validity reporter (the component used to gather detailed information about validation errors)
     *
     * @return the new validity reporter
     */
    @Override
    public InvalidityReportGeneratorEE createValidityReporter() {
        return new InvalidityReportGeneratorEE(this);
    }

    /**
     * Create a PackageLoaderEE, which gives a mechanism for loading packages in SEF form, typically
     * SEF files produced during static compilation of stylesheets.
     * @return a newly allocated PackageLoaderEE
     */
    @Override
    public PackageLoaderEE makePackageLoader() {
        return new PackageLoaderEE(this);
    }

    /**
     * Create a SchemaCompiler. The SchemaCompiler holds information that persists across all
     * the schema documents read during a single schema compilation episode.
     * @return a new SchemaCompiler
     */
    public SchemaCompiler newSchemaCompiler() {
        // The compiler takes xsdVersion as it is at creation; later changes do not reach compilers
        // already made.
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }

    /**
     * Set limits on minimum and maximum occurrence values before generic path is used for validation.
     *
     * @param minimum the smallest occurrence value of an element or attribute for which a bytecode implementation is generated
     * @param maximum the smallest occurrence value of an element or attribute for which a generic implementation is used
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        if (minimum < 1 || maximum < minimum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get limits on minimum and maximum occurrence values before generic path is used for validation.
     *
     * @return an array of two integers; the first being the minimum value for which generated byte code is used
     *         for validation, the second being the minimum value for which a generic implementation is
     *         used for validation.
     */

    /*@NotNull*/
    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Get the URI resolver for "import schema" and "include schema".
     *
     * @return the user-supplied SchemaURIResolver if there is one, otherwise
     * the standard SchemaURIResolver.
     */

    public SchemaURIResolver getSchemaURIResolver() {
        SchemaURIResolver r = schemaURIResolver;
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
     * Read a schema document from a given schema location, checking schema validity and handling
     * include/import declarations. This method checks with the schema cache to see if
     * the schema has already been loaded.
     *
     * @param pipe           The PipelineConfiguration
     * @param baseURI        The base URI against which the schemaLocation is to be resolved. Set to null
     *                       if already absolute.
     * @param schemaLocation The schemaLocation URI identifying the location of
     *                       the schema document.
     * @param expected       The targetNamespace of the schema document. Set to null if not known. if non-null the
     *                       schema document must specify this targetNamespace. Note that a schemaLocation may specify
     *                       a list of URIs.
     * @return the target namespace of the schema document that has been read. (For a chameleon schema,
     * return the namespace that was originally expected rather than the target namespace that
     * was found in the document.)
     * @throws SchemaException if schema processing fails
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        // The whole read holds the superSchema monitor. An unknown namespace always reads. A known
        // one reads again only when MULTIPLE_SCHEMA_IMPORTS is on. Surrogate and sealed namespaces
        // are never read, and the expected namespace comes back unchanged. A null expected
        // namespace has no map entry, so it counts as unknown and is always read.
        synchronized (superSchema) {
            int status = getNamespaceStatus(expected);
            if (status == PreparedSchema.NAMESPACE_UNKNOWN ||
                    (status == PreparedSchema.NAMESPACE_KNOWN && getConfigurationProperty(Feature.MULTIPLE_SCHEMA_IMPORTS))) {
                SchemaCompiler schemaCompiler = newSchemaCompiler();
                if (pipe.getErrorReporter() != null) {
                    schemaCompiler.setErrorReporter(pipe.getErrorReporter());
                }
                String ns = schemaCompiler.readSchema(pipe, baseURI, schemaLocation, expected);
                // Automata are built and then checked, in that order, before the namespace is
                // returned.
                schemaCompiler.makeAllAutomata();
                schemaCompiler.checkAllAutomata();
                return ns;
            } else {
                // this namespace is already declared in the static context (that is, its schema has already been loaded),
                // or multiple schemas for the namespace are allowed but the schema has already been loaded
                return expected;
            }
        }
    }

    @Override
    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations, String expected) throws SchemaException {
        // Unlike readSchema, this reads without consulting namespace status or taking the
        // superSchema lock.
        SchemaCompiler compiler = newSchemaCompiler();
        compiler.readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }

    @Override
    public String readInlineSchema(NodeInfo root, String expected, ErrorReporter errorReporter)
            throws SchemaException {
        SchemaCompiler schemaCompiler = newSchemaCompiler();
        return schemaCompiler.readInlineSchema(root, expected, errorReporter);
    }

    /**
     * Adds a Schema definition to the configuration
     *
     * @param schemaSource A Source which identifies the root document of the schema
     *                     document
     * @param errorReporter The reporter where details of all errors and warnings are to
     * be sent
     * @throws net.sf.saxon.type.SchemaException if an error occurs reading the schema
     */

    public void addSchemaSource(Source schemaSource, ErrorReporter errorReporter) throws SchemaException {
        addSchemaSource(schemaSource, errorReporter, newSchemaCompiler());
    }

    /**
     * Adds a Schema definition to the configuration
     *
     * @param schemaSource  A Source which identifies the root document of the schema
     *                      document
     * @param errorReporter The reporter where details of all errors and warnings are to
     * be sent
     * @param compiler   the schema compiler to be used
     * @throws net.sf.saxon.type.SchemaException if an error occurs reading the schema
     */

    public void addSchemaSource(Source schemaSource, ErrorReporter errorReporter, SchemaCompiler compiler)
            throws SchemaException {
        try {
            if (schemaSource instanceof SAXSource) {
                // Setting the reader to null changes the caller's SAXSource object itself.
                if (getBooleanProperty(Feature.IGNORE_SAX_SOURCE_PARSER)) {
                    // Discard any user-supplied parser carried by the source
                    ((SAXSource) schemaSource).setXMLReader(null);
                }
            }               

            if (errorReporter != null) {
                compiler.setErrorReporter(errorReporter);
            }

            PipelineConfiguration pipe = makePipelineConfiguration();
            // The pipeline always gets a reporter, a fresh one when none is supplied. The compiler
            // keeps its own default in that case.
            pipe.setErrorReporter(errorReporter==null ? makeErrorReporter() : errorReporter);

            pipe.setHostLanguage(HostLanguage.XML_SCHEMA);

            SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
            // A compiled schema export is imported as components. A source schema document is
            // first validated by the compiler, and only then is its target namespace marked
            // loaded, so a failed validation leaves the status unchanged.
            if (schemadoc.isCompiledSchemaDocument()) {
                try {
                    importComponents(schemadoc.getDocument());
                } catch (XPathException e) {
                    throw new SchemaException(e);
                }
            } else {
                compiler.validate(schemadoc);
                setNamespaceStatus(schemadoc.getTargetNamespace(), PreparedSchema.NAMESPACE_KNOWN);
            }
        } catch (UncheckedXPathException e) {
            XPathException xe = e.getXPathException();
            if (xe instanceof SchemaException) {
                throw (SchemaException) xe;
            } else {
                throw new SchemaException(xe);
            }
        }
    }


    /**
     * Add a schema to the cache. This does nothing if the supplied schema is the
     * cached super-schema itself. Otherwise, the schema is copied and added to the
     * cache of imported components.
     *
     * @param pschema the schema to be added. This schema typically contains only a single
     * namespace.
     * @throws net.sf.saxon.type.SchemaException if an error occurs adding the new components to the SuperSchema
     *                                  (typically caused by a name clash)
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        // The license check comes before the identity test, so even passing the super-schema
        // itself needs the schema-processing license.
        checkLicensedFeature(1, "schema processing", pschema.getLocalLicenseId());
        if (pschema == superSchema) {
            return;
        }
        // Target namespaces are marked loaded before the components are copied.
        if (pschema instanceof SingleNamespaceSchema) {
            String targetNamespace = ((SingleNamespaceSchema) pschema).getTargetNamespace();
            setNamespaceStatus(targetNamespace, PreparedSchema.NAMESPACE_KNOWN);
        } else {
            for (String ns : pschema.getTargetNamespaces()) {
                setNamespaceStatus(ns, PreparedSchema.NAMESPACE_KNOWN);
            }
        }

        pschema.copyTo(superSchema, newSchemaCompiler());

        // Transfer the license entitlement from the incoming schema

        superSchema.setLocalLicenseId(pschema.getLocalLicenseId());
    }

    /**
     * Add a "surrogate" schema for a namespace.
     *
     * @param namespace the namespace of the required schema
     */

    public synchronized void addSurrogateSchema(String namespace) {
        // The surrogate status makes readSchema skip this namespace, while isSchemaAvailable reports
        // it as available.
        checkLicensedFeature(1, "schema processing", -1);
        setNamespaceStatus(namespace, PreparedSchema.NAMESPACE_UNDER_CONSTRUCTION);
    }

    /**
     * Add an XSD schema for one of the built-in namespaces, for example the XML namespace
     *
     * @param namespace the namespace of the required schema
     */
    @Override
    public void addSchemaForBuiltInNamespace(String namespace) {
        // Only namespaces with no schema go on. A loaded, surrogate or sealed namespace
        // returns at once, even one the switch does not handle. Any other namespace with no schema
        // raises IllegalArgumentException with the namespace as its message.
        if (getNamespaceStatus(namespace) != PreparedSchema.NAMESPACE_UNKNOWN) {
            // already declared
            return;
        }
        switch (namespace) {
            case "http://www.w3.org/XML/1998/namespace": {
                addSchemaForXmlNamespace();
                break;
            }
            case "http://www.w3.org/2001/XMLSchema-instance": {
                addSchemaForXsiNamespace();
                break;
            }
            case "http://www.w3.org/2005/xpath-functions": {
                // The bundled xpath-functions.scm goes through addSchemaSource, which marks its
                // target namespace loaded.
                InputSource is = StandardEntityResolver.fetch("xpath-functions.scm", this);
                if (is == null) {
                    throw new IllegalStateException("Failed to read internal copy of xpath-functions.scm");
                }
                try {
                    addSchemaSource(new StreamSource(is.getByteStream()), makeErrorReporter());
                } catch (SchemaException e) {
                    // shouldn't happen
                    throw new IllegalStateException("Failed to load internal copy of xpath-functions.scm");
                }
                break;
            }
            default:
                throw new IllegalArgumentException(namespace);
        }
    }


    /**
     * Add a pre-prepared schema for the XML namespace
     */

    private synchronized void addSchemaForXmlNamespace() {
        // Status is tested again inside this synchronized method, so concurrent callers coming
        // through addSchemaForBuiltInNamespace load the schema only once. A build failure in the
        // built-in schema is treated as an assertion failure.
        if (getNamespaceStatus("http://www.w3.org/XML/1998/namespace") == PreparedSchema.NAMESPACE_UNKNOWN) {
            try {
                addSchema(XMLNamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {
                throw new AssertionError(err);
            }
            setNamespaceStatus("http://www.w3.org/XML/1998/namespace", PreparedSchema.NAMESPACE_KNOWN);
        }
    }

    /**
     * Add a pre-prepared schema for the XSI namespace
     */

    private synchronized void addSchemaForXsiNamespace() {
        if (getNamespaceStatus("http://www.w3.org/2001/XMLSchema-instance") == PreparedSchema.NAMESPACE_UNKNOWN) {
            try {
                addSchema(XSINamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {
                throw new AssertionError(err);
            }
            setNamespaceStatus("http://www.w3.org/2001/XMLSchema-instance", PreparedSchema.NAMESPACE_KNOWN);
        }
    }

    /**
     * Get the status of a namespace as a code indicating whether a schema is available:
     * NAMESPACE_UNKNOWN (no schema), NAMESPACE_UNDER_CONSTRUCTION (surrogate), NAMESPACE_KNOWN
     * (schema loaded), or NAMESPACE_SEALED (sealed).
     */

    public synchronized int getNamespaceStatus(String namespace) {
        Integer s = namespaceStatus.get(namespace);
        if (s == null) {
            return PreparedSchema.NAMESPACE_UNKNOWN;
        }
        return s.intValue();
    }

    /**
     * Set the status of a namespace as a code indicating whether a schema is available:
     * NAMESPACE_UNKNOWN (no schema), NAMESPACE_UNDER_CONSTRUCTION (surrogate), NAMESPACE_KNOWN
     * (schema loaded), or NAMESPACE_SEALED (sealed).
     */

    public synchronized void setNamespaceStatus(String namespace, int status) {
        // NAMESPACE_UNKNOWN is represented by absence: the map never holds it, and
        // getNamespaceStatus returns it for any key not present.
        if (status == PreparedSchema.NAMESPACE_UNKNOWN) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
    }

    /**
     * Ask whether a schema is available for a given target namespace.
     *
     * @param namespace the target namespace
     * @return true if a schema (or surrogate) is known for this namespace
     */

    public boolean isSchemaAvailable(String namespace) {
        return getNamespaceStatus(namespace) != PreparedSchema.NAMESPACE_UNKNOWN;
    }

    /**
     * Remove the record of a schema for a given target namespace.
     *
     * @param namespace the target namespace of the schema to be removed
     */

    public synchronized void removeSchema(String namespace) {
        // Only the status record is dropped. Components already copied into the super-schema stay
        // there, and the namespace then reads as having no schema.
        namespaceStatus.remove(namespace);
    }

    /**
     * Get the names of the namespaces known in the schema. This will include any
     * namespaces imported implicitly or explicitly for the purpose of a "cast as", "castable as",
     * "treat" or "instance of" expression, but it will also include any namespaces imported from a
     * schemaLocation for other purposes (subject to configuration options).
     *
     * @return a Set, the set of namespace names known in the schema
     */

    public synchronized Set<String> getImportedNamespaces() {
        // This is the map's own key set, not a copy, so it reflects later status changes until
        // clearSchemaCache replaces the map. It holds only namespaces with a status other than
        // NAMESPACE_UNKNOWN, because that status is never stored.
        return namespaceStatus.keySet();
    }

    /**
     * Get the combined schema resulting from composing all the imported schemas.
     */

    /*@NotNull*/
    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Indicate that the declarations in a given namespace should not be extensible. The effect
     * is that no schema extending this namespace, or importing it, is allowed
     */

    public void sealNamespace(String namespace) {
        // Don't seal the anonymous namespace used for temporary types, e.g. union types
        if (!namespace.equals("http://ns.welromex.com/anonymous-type")) {
            // NAMESPACE_SEALED overwrites whatever status the namespace had. The excluded URI is
            // the namespace makeUserUnionType uses for its anonymous types. namespace must not be
            // null, since equals is called on it.
            setNamespaceStatus(namespace, PreparedSchema.NAMESPACE_SEALED);
        }
    }

    /**
     * Test whether a namespace is sealed
     */

    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == PreparedSchema.NAMESPACE_SEALED;
    }

    /**
     * Get the names of the declared global parameters
     */

    /*@NotNull*/
    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return getSuperSchema().getGlobalParams();
    }

    /**
     * Get an iterator over the types defined as extensions of a given type
     *
     * @param type a complex type
     * @return an iterator over the declared extensions. Will typically include generated
     * anonymous types if type alternatives are used in the schema.
     */

    public Iterator<? extends SchemaType> getExtensionsOfType(SchemaType type) {
        // User-defined types carry their own extension list. Built-in types are looked up in the
        // super-schema by fingerprint.
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType) type).getExtensionTypes().iterator();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Import components such as a schema definitions by reading a stylesheet export document
     * @param source a Source representing the stylesheet export document to be loaded
     * @throws XPathException if the import fails for any reason, e.g. parse errors in the XML
     * document, integrity errors, insufficient type alternatives
     */

    public void importComponents(Source source) throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            addSchema(schema);

            // now copy the contents of this schema into the super-schema

            schema.copyTo(superSchema, newSchemaCompiler());
            for (String ns : schema.getTargetNamespaces()) {
                setNamespaceStatus(ns, PreparedSchema.NAMESPACE_KNOWN);
            }
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Export components
     * @param out a Receiver to receive the exported package
     * @throws XPathException if export of the components fails
     */

    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Delete the cached schema information
     */

    public void clearSchemaCache() {
        // Both structures are replaced rather than cleared. A PreparedSchema from getSuperSchema
        // or a set from getImportedNamespaces obtained earlier keeps the old contents.
        superSchema = new PreparedSchema(this);
        namespaceStatus = new HashMap<String, Integer>();
    }

    /**
     * Get the Schema as a function item, so that its components can be accessed using the
     * saxon:schema() function
     */
    /*@NotNull*/
    @Override
    public Function getSchemaAsFunctionItem() {
        // Each call reads getSuperSchema afresh, so results follow clearSchemaCache and later
        // additions. The single argument is a key string; an unrecognized key gives an empty
        // sequence, not an error.
        Callable schemaFunction = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class": return new StringValue("Schema");
                case "type definitions": {
                    List<Function> list = new ArrayList<>();
                    Iterator<SchemaType> iter = getSuperSchema().iterateTypes();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "attribute declarations": {
                    List<Function> list = new ArrayList<>();
                    Iterator<AttributeDecl> iter = getSuperSchema().iterateAttributeDeclarations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "element declarations": {
                    List<Function> list = new ArrayList<>();
                    Iterator<ElementDecl> iter = getSuperSchema().iterateElementDeclarations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "attribute group definitions": {
                    List<Function> list = new ArrayList<>();
                    Iterator<AttributeGroupDecl> iter = getSuperSchema().iterateAttributeGroups();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "model group definitions": {
                    List<Function> list = new ArrayList<>();
                    Iterator<ModelGroupDefinition> iter = getSuperSchema().iterateModelGroups();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "notation declarations": {
                    List<Function> list = new ArrayList<>();
                    Iterator<Notation> iter = getSuperSchema().iterateNotations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "identity-constraint definitions": {
                    List<Function> list = new ArrayList<>();
                    Iterator<IdentityConstraint> iter = getSuperSchema().iterateIdentityConstraints();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, schemaFunction, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Get the component with a given name as a function item, so that its components can be accessed using the
     * saxon:schema() function
     */
    /*@Nullable*/
    @Override
    public Function getSchemaComponentAsFunctionItem(String kind, /*@NotNull*/ QNameValue name) throws XPathException {
        // Type lookup goes through getSchemaType, so built-in XSD types are found too. Notations
        // and identity constraints take the plural kind names. An unknown kind is an error, while
        // an unknown name gives null.
        if (kind.equals("type definition")) {
            SchemaType type = getSchemaType(name.getStructuredQName());
            return type == null ? null : type.getComponentAsFunction();
        } else {
            StructuredQName nn = name.getStructuredQName();
            switch (kind) {
                case "attribute declaration": {
                    AttributeDecl decl = (AttributeDecl)getAttributeDeclaration(nn);
                    return decl == null ? null : decl.getComponentAsFunction();
                }
                case "element declaration": {
                    ElementDecl decl = (ElementDecl)getElementDeclaration(nn);
                    return decl == null ? null : decl.getComponentAsFunction();
                }
                case "attribute group definition": {
                    AttributeGroupDecl decl = getSuperSchema().getAttributeGroup(nn);
                    return decl == null ? null : decl.getComponentAsFunction();
                }
                case "model group definition": {
                    ModelGroupDefinition decl = getSuperSchema().getGroup(nn);
                    return decl == null ? null : decl.getComponentAsFunction();
                }
                case "notation declarations": {
                    Notation decl = getSuperSchema().getNotation(nn);
                    return decl == null ? null : decl.getComponentAsFunction();
                }
                case "identity-constraint definitions": {
                    IdentityConstraint decl = getSuperSchema().getIdentityConstraint(nn);
                    return decl == null ? null : decl.getComponentAsFunction();
                }
                default:
                    throw new XPathException("Unknown component kind " + kind);
            }
        }
    }

    /**
     * Get a global element declaration
     *
     * @param fingerprint The name of the required element declaration
     * @return The element declaration if found, or null if not.
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    public SchemaDeclaration getElementDeclaration(/*@NotNull*/ StructuredQName qName) {
        return superSchema.getElementDecl(qName);
    }

    /**
     * Get an attribute declaration
     *
     * @param fingerprint The name of the required attribute declaration
     * @return The attribute declaration if found, or null otherwise.
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    public SchemaDeclaration getAttributeDeclaration(StructuredQName attributeName) {
        return superSchema.getAttributeDecl(attributeName);
    }
    
    /**
     * Get a type with a given name. This will include any built-in types (in the XSD namespace).
     *
     * @param name the required type name
     * @return the SchemaType registered in the cache under this name, if any, or null if none is found.
     */
    /*@Nullable*/
    public SchemaType getSchemaType(StructuredQName name) {
        // A name in the XSD namespace is tried against the built-in types first. If no built-in
        // type has that local name, the super-schema is searched as for any other namespace.
        if (name.hasURI("http://www.w3.org/2001/XMLSchema")) {
            SchemaType t = BuiltInType.getSchemaTypeByLocalName(name.getLocalPart());
            if (t != null) {
                return t;
            }
        }
        return superSchema.getType(name);
    }

    /**
     * The type name is the member type names joined with "-" in the anonymous-type namespace, so
     * members named A and B give local name "A-B". The same members in the same order give the
     * same name; a different order gives a different one.
     */
    public UserUnionType makeUserUnionType(final List<AtomicType> memberTypes) {
        List<TypeReference> memberRefs = new ArrayList<TypeReference>(memberTypes.size());
        for (AtomicType at : memberTypes) {
            TypeReference ref = new TypeReference(at.getFingerprint(), this, Loc.NONE);
            memberRefs.add(ref);
        }
        UserUnionType uut = new UserUnionType(this);
        FastStringBuffer fsb = new FastStringBuffer(256);
        String sep = "";
        for (AtomicType at : memberTypes) {
            fsb.append(sep);
            sep = "-";
            fsb.append(at.getName());
        }

        StructuredQName name = new StructuredQName(
                "anon", "http://ns.welromex.com/anonymous-type", fsb.toString());
        // The fingerprint is allocated in this configuration's name pool.
        uut.setTypeName(name, getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart()));
        uut.setMemberTypeReferences(memberRefs);
        return uut;
    }

    /**
     * Ask if the schema defines a notation with given URI and local parts
     */

    public boolean isDeclaredNotation(String uri, String local) {
        return superSchema.getNotation(new StructuredQName("", uri, local)) != null;
    }

    /**
     * Check that one type is validly derived from another.
     *
     * @param derived the derived type.
     * @param base    the base type.
     * @param block   blocking constraints.
     * @throws net.sf.saxon.type.SchemaException if validation fails.
     */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        // Simple types report failure as a returned message, where null means valid. Complex types
        // throw from checkTypeDerivation directly.
        if (derived.isSimpleType()) {
            String s = UserSimpleType.isTypeDerivationOK((SimpleType) derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType) derived, base, block);
        }
    }


    /**
     * Prepare for validation reporting. No action is needed here.
     */

    public void prepareValidationReporting(XPathContext xpc, ParseOptions options) {
    }

    /**
     * Get a Receiver to perform validation of an instance document on the fly. The returned
     * Receiver is then fed with events (start element, end element etc) describing the document
     * to be validated, and performs the validation on the fly, adding type annotations
     * and throwing exceptions if validation fails.
     * @param receiver The Receiver at the destination end of the pipeline. After validation,
     *                 this receiver receives the document with type annotations added.
     * @param systemId the system ID of the destination tree
     * @param options  options for the validation.
     * @param location Source location data for any errors that are detected
     * @return a Receiver to which a stream of node events representing the instance document can be sent
     */

    public Receiver getDocumentValidator(Receiver receiver,
                                         String systemId,
                                         ParseOptions options,
                                         Location location) {
        int validationMode = options.getSchemaValidationMode();
        SpaceStrippingRule stripRules = options.getSpaceStrippingRule();
        SchemaType schemaType = options.getTopLevelType();
        StructuredQName topLevelElementName = options.getTopLevelElement();
        ValidationParams params = options.getValidationParams();

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();

        if (validationMode != Validation.STRICT && validationMode != Validation.LAX && schemaType == null) {
            // Skip mode still installs a SkipValidator with its own validation context. Any other
            // non-validating mode without a type returns the receiver unchanged.
            if (validationMode == Validation.SKIP) {
                SkipValidator skipper = new SkipValidator(receiver);
                ValidationContext vc = new ValidationContext(getConversionRules());
                skipper.setValidationContext(vc);
                skipper.setSystemId(systemId);
                return skipper;
            }
            return receiver;
        }

        // Add a space-stripper if required

        Receiver destination = receiver;
        if (stripRules == null) {
            stripRules = getParseOptions().getSpaceStrippingRule();
        }
        if (stripRules == IgnorableSpaceStrippingRule.getInstance()) {
            // The stripper sits next to the original receiver, downstream of validation, so the
            // validating stages still see the whitespace. Stripping happens only for the
            // ignorable-whitespace rule; any other rule leaves the stream unstripped here.
            destination = stripRules.makeStripper(destination);
        }

        // Create a ValidationContext to maintain state information

        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setInitiatingLocation(location);
        vc.setErrorLimit(options.getValidationErrorLimit());
        // With no controller on the pipeline, a schema-aware Controller is created and stored in
        // the pipeline itself. Later users of the same pipeline see it, and vc always receives a
        // non-null controller.
        if (pipe.getController() == null) {
            pipe.setController(new Controller(this));
            pipe.getController().getExecutable().setSchemaAware(true);
        }
        vc.setController(pipe.getController());
        vc.setValidationParams(params);

        if (options.isCheckEntityReferences()) {
            EntityValidator ev = new EntityValidator(destination);
            ev.setValidationContext(vc);
            destination = ev;
        }

        // This must follow vc.setController. When the options carry neither an invalidity handler
        // nor an error reporter, allocateInvalidityHandler takes the reporter from the controller
        // held by vc. It makes a fresh reporter only if that controller is null.
        allocateInvalidityHandler(options, vc);

        IdValidator idval = new IdValidator(destination);
        idval.setValidationContext(vc);
        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);

        // Each stage below is built around the stage built before it, so events pass through them
        // in reverse order of construction: DocumentValidator, PathMaintainer, AttributeInheritor,
        // XSIAttributeHandler, ValidationStack, then the assertion tree builder when there is one,
        // and last this tee. The tee feeds both the ID validator chain (entity validator, space
        // stripper, original receiver) and the constraint checker.
        destination = new TeeOutputter(idval, checker);

        destination = allocateAssertionTreeBuilder(destination, pipe, vc);

        ValidationStack val = new ValidationStack(destination, validationMode, schemaType);
        val.setPipelineConfiguration(pipe);
        val.setValidationContext(vc);
        vc.setConstraintChecker(checker);

        // set the top-level element name

        if (topLevelElementName != null) {
            val.setTopLevelElement(new FingerprintedQName(topLevelElementName.getPrefix(), topLevelElementName.getURI(), topLevelElementName.getLocalPart()));
        }

        HostLanguage hostLanguage = pipe.getHostLanguage();

        // Determine the error code to be set when a validation error occurs

        if (hostLanguage == HostLanguage.XSLT) {
            // Under XSLT a supplied type decides the code first, then strict versus any other
            // mode. Hosts other than XSLT, XQuery and XML Schema keep vc's default code.
            if (schemaType != null) {
                vc.setErrorCode("XTTE1540");
            } else if (validationMode == Validation.STRICT) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == HostLanguage.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == HostLanguage.XML_SCHEMA) {
            vc.setErrorCode(null);
        }

        // Add a handler for xsi:type etc attributes

        XSIAttributeHandler xsi = new XSIAttributeHandler(val);
        xsi.setSystemId(systemId);
        AttributeInheritor inheritor = new AttributeInheritor(xsi);
        vc.setAttributeInheritor(inheritor);

        xsi.setValidationContext(vc);

        PathMaintainer pathMaintainer = new PathMaintainer(inheritor);
        // Registered on the pipeline under its class name so other components can find it there.
        // The LocationCopier is registered the same way under CopyInformee.
        pipe.setComponent(PathMaintainer.class.getName(), pathMaintainer);

        // The DocumentValidator gets XTTE1550 under XSLT and XQDY0061 under any other host
        // language.
        DocumentValidator dv = new DocumentValidator(
                pathMaintainer,
                hostLanguage == HostLanguage.XSLT ? "XTTE1550" : "XQDY0061");

        LocationCopier copier = new LocationCopier(true);
        pipe.setComponent(CopyInformee.class.getName(), copier);

        // Validation starts only after every component is wired and vc has its checker, attribute
        // inheritor and error code.
        vc.startValidation(systemId);

        return dv;
    }

    private void allocateInvalidityHandler(ParseOptions options, ValidationContext vc) {
        // Priority: an invalidity handler from the options. Failing that, the options' error
        // reporter, then the controller's reporter, then a new one, wrapped as an invalidity
        // handler.
        if (options.getInvalidityHandler() == null) {
            ErrorReporter reporter = options.getErrorReporter();
            if (reporter == null) {
                Controller controller = vc.getController();
                if (controller != null) {
                    reporter = controller.getErrorReporter();
                } else {
                    reporter = makeErrorReporter();
                }
            }
            vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorReporter(reporter));
        } else {
            vc.setInvalidityHandler(options.getInvalidityHandler());
        }
    }

    /**
     * Get a Receiver that can be used to supply a sequence of element events for the
     * fragment of an XML document rooted at this element, performing validation of the
     * element as requested in the parse options.
     *
     * @param rawDestination Represents the node that is to act as the
     *                       destination for XQuery validation.
     * @param options        Options for the validation.
     * @param location       Source location of the instruction
     * @return a new <code>Receiver</code> which acts as a wrapper for the supplied <code>rawDestination</code>
     * and performs validation of the sequence of element events it receives.
     * @throws net.sf.saxon.trans.XPathException
     *          if validation fails
     */

    public Receiver getElementValidator(/*@NotNull*/ Receiver rawDestination, ParseOptions options,
                                        Location location) throws XPathException {

        int validation = options.getSchemaValidationMode();
        SchemaType schemaType = options.getTopLevelType();
        StructuredQName elemName = options.getTopLevelElement();

        if (validation == Validation.SKIP) {
            // Skip mode strips annotations only when the destination uses them; otherwise the
            // destination is returned as it is.
            if (rawDestination.usesTypeAnnotations()) {
                return new SkipValidator(rawDestination);
            } else {
                return rawDestination;
            }
        }

        Receiver destination = rawDestination;

        PipelineConfiguration pipe = rawDestination.getPipelineConfiguration();
        // This writes to the pipeline shared with rawDestination, so the recovery setting also
        // applies to anything else using that pipeline.
        pipe.setRecoverFromValidationErrors(isValidationWarnings() || options.isContinueAfterValidationErrors());

        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setErrorLimit(options.getValidationErrorLimit());
        // Unlike document validation, no controller is created here. If the pipeline has none,
        // vc's controller stays null and the invalidity handler falls back to a newly made error
        // reporter.
        vc.setController(pipe.getController());
        vc.setValidationParams(options.getValidationParams());
        vc.setInitiatingLocation(location);
        allocateInvalidityHandler(options, vc);

        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);
        destination = new TeeOutputter(destination, checker);
        vc.setConstraintChecker(checker);

        destination = allocateAssertionTreeBuilder(destination, pipe, vc);

        ContentValidator contentValidator = null;

        // See if we are using a dynamically-specified type for validating the content

        if (validation == Validation.BY_TYPE) {
            // Only the first failure is thrown; any others are dropped.
            List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
            contentValidator = ContentValidator.makeValidatorForType(
                    null, schemaType, pipe, destination, failures);
            if (!failures.isEmpty()) {
                throw failures.get(0).makeException();
            }
            assert contentValidator != null;
            contentValidator.setContainingElement(options.getTopLevelElement(), location);
            contentValidator.setValidationContext(vc);

        } else if (validation == Validation.PRESERVE) {
			// no action

        } else {

            // We are validating (strictly or laxly) against a schema definition

            // Find the element declaration for the element being validated

            if (elemName == null) {
                throw new IllegalArgumentException("When validating an element, either a type or an element name must be supplied");
            }
            ElementDecl decl = (ElementDecl) getElementDeclaration(elemName);
            // A missing declaration still reaches makeValidator with decl null. A declaration with
            // type alternatives gets no initial validator here.
            if (decl == null || !decl.hasTypeAlternatives()) {
                List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                contentValidator = ContentValidator.makeValidator(
                        decl, elemName, location, vc, schemaType,
                        validation, pipe, destination, failures);
                if (!failures.isEmpty()) {
                    throw failures.get(0).makeException();
                }
            }
        }

        // allow the schema-aware handler for xsi:type etc to validate the attributes

        ValidationStack vs = new ValidationStack(destination, Validation.STRICT, null);
        vs.setValidationContext(vc);
        vs.setPipelineConfiguration(pipe);

        // Determine the error code to be set when a validation error occurs

        HostLanguage hostLanguage = pipe.getHostLanguage();
        if (hostLanguage == HostLanguage.XSLT) {
            // Here the error code follows the mode, with BY_TYPE for a type. getDocumentValidator
            // instead tests whether a type was supplied.
            if (validation == Validation.BY_TYPE) {
                vc.setErrorCode("XTTE1540");
            } else if (validation == Validation.STRICT) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == HostLanguage.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == HostLanguage.XML_SCHEMA) {
            vc.setErrorCode(null);
        }

        if (contentValidator != null) {
            vs.setInitialValidator(contentValidator);
        }

        // add a handler for xsi:type etc attributes

        XSIAttributeHandler xsi = new XSIAttributeHandler(vs);
        AttributeInheritor inheritor = new AttributeInheritor(xsi);
        vc.setAttributeInheritor(inheritor);


        xsi.setValidationContext(vc);

        // The returned head is the AttributeInheritor. Unlike getDocumentValidator, there is no
        // DocumentValidator or PathMaintainer in front, and no PathMaintainer or CopyInformee
        // component is registered on the pipeline.
        destination = inheritor;
        // location is dereferenced here, so callers must pass a non-null location.
        // getDocumentValidator only hands its location to vc.
        vc.startValidation(location.getSystemId());

        return destination;
    }

    private Receiver allocateAssertionTreeBuilder(Receiver destination, PipelineConfiguration pipe, ValidationContext vc) {
        // An assertion tree builder is inserted only for XSD 1.1, and is also
        // recorded on vc and on the pipeline by class name. For any other version the destination
        // passes through untouched.
        if (xsdVersion == Configuration.XSD11) {
            boolean retainComments = getBooleanProperty(Feature.ASSERTIONS_CAN_SEE_COMMENTS);
            AssertionTreeBuilder atb = new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            vc.setAssertionTreeBuilder(atb);
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
        }
        return destination;
    }

    /**
     * Validate a single attribute value
     *
     *
     * @param nodeName   the name of the new attribute
     * @param value      the value to be given to the new attribute
     * @param validation the validation mode (strict, lax, etc)
     * @return the type annotation of the attribute after validation, if strict or lax validation
     * succeeds; BuiltInAtomicType.UNTYPED_ATOMIC if no license is found or no declaration applies
     * @throws ValidationException if strict validation is requested and fails
     * @throws MissingComponentException if strict validation is requested and if a component
     *                                  needed for the validation is not available
     */

    public SimpleType validateAttribute(StructuredQName nodeName, CharSequence value, int validation)
            throws ValidationException, MissingComponentException {

        // Without a license the value is not checked at all, even in strict mode.
        if (isLicenseNotFound()) {
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(nodeName);
        if (decl == null) {
            // Only strict mode fails on a missing declaration (XTTE1512); every other mode yields
            // untypedAtomic.
            if (validation == Validation.STRICT) {
                ValidationFailure ve = new ValidationFailure(
                        "No global attribute declaration found for attribute " + nodeName.getDisplayName());
                ve.setErrorCode("XTTE1512");
                throw ve.makeException();
            } else {
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            }
        }
        SimpleType type = decl.getSimpleType();
        // A parentless attribute has no in-scope namespaces, and the value below is validated with
        // a DummyNamespaceResolver, so namespace-sensitive types are refused up front.
        if (type.isNamespaceSensitive()) {
            ValidationFailure err = new ValidationFailure(
                    "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setSchemaType(type);
            err.setErrorCode("XTTE1545");
            throw err.makeException();
        }
        ValidationFailure err = type.validateContent(value, DummyNamespaceResolver.getInstance(), getConversionRules());
        if (err != null) {
            err.setSchemaType(type);
            // Strict failures use XTTE1510; all other modes use XTTE1515.
            err.setErrorCode(validation == Validation.STRICT ? "XTTE1510" : "XTTE1515");
            throw err.makeException();
        }
        return type;
    }

    /**
     * Get a Receiver that strips all type annotations.
     *
     * @param destination receiver of the destination tree
     * @return a Receiver that performs the stripping
     */

    public Receiver getAnnotationStripper(Receiver destination) {
        return new SkipValidator(destination);
    }

    /**
     * Get an expression parser for the specified language
     *
     * @param language The language to be parsed, for example "XQ" for XQuery
     * @param updating true if the XQuery parser is to recognise the XQuery update extensions
     * @param languageLevel integer, e.g. 30 for XPath 3.0
     * @return an XPathParser if the language is XPath; an XQueryParser if the language is
     *         XQuery
     */

    @Override
    public XPathParser newExpressionParser(String language, boolean updating, int languageLevel) throws XPathException {
        // The update check comes before the language test, so asking for updating with any
        // language needs feature 4.
        if (updating && !isLicensedFeature(4)) {
            throw new IllegalArgumentException("XQuery Update requires a Saxon-EE license");
        }
        if ("XQ".equals(language)) {
            // Only levels 10, 30 and 31 are accepted for XQuery; 40, for example, raises
            // IllegalArgumentException.
            if (languageLevel == 31 || languageLevel == 30 || languageLevel == 10) {
                XQueryParser parser = new XQueryParser();
                if (isLicensedFeature(4)) {
                    parser.setParserExtension(new XQueryParserExtensionEE(updating));
                } else if (isLicensedFeature(8)) {
                    parser.setParserExtension(new XQueryParserExtensionPE());
                }
                return parser;
            } else {
                throw new IllegalArgumentException("Unknown XQuery version " + languageLevel);
            }
        }
        XPathParser parser = super.newExpressionParser(language, updating, languageLevel);
        // Non-XQuery parsers at level 30 or higher get the QuickXPathParser accelerator; lower
        // levels do not.
        if (languageLevel >= 30) {
            parser.setAccelerator(new QuickXPathParser());
        }
        return parser;
    }

    /**
     * Get an expression exporter for generating a representation of the compiled form of
     * a stylesheet or query.
     *
     * @param target      the target format, for example "XML"
     * @param destination the destination for the exported stylesheet or query
     * @param rootPackage the root package for the package being exported (which may differ from the top-level
     *                    package for a library package)
     * @return An ExpressionPresenter for generating an XML representation of the compiled expression tree
     * @throws net.sf.saxon.trans.XPathException
     *          if any failure occurs
     */

    /*@Nullable*/
    @Override
    public ExpressionPresenter newExpressionExporter(String target, OutputStream destination, final StylesheetPackage rootPackage) throws XPathException {
        if (!isLicensedFeature(2)) {
            throw new XPathException("Stylesheet export requires a Saxon-EE license");
        }
        ExpressionPresenter presenter = new ExpressionPresenter();
        ExpressionPresenter.ExportOptions options = new ExpressionPresenter.ExportOptions();
        options.rootPackage = rootPackage;
        presenter.setOptions(options);

        // The target is matched case-sensitively. Only "JS" selects JSON output with target
        // version 2; anything else, including "js", takes the default branch with version 1.
        switch (target) {
            case "JS": {
                options.target = "JS";
                options.targetVersion = 2;
                PipelineConfiguration pipe = makePipelineConfiguration();
                JSONEmitter writer = new JSONEmitter(pipe, new StreamResult(destination), new Properties());
                presenter.init(this, new ExpressionPresenterToJson(writer, pipe), true);
                break;
            }
            default: {
                options.target = target;
                options.targetVersion = 1;
                presenter.init(this, new StreamResult(destination), true);
                break;
            }
        }
        return presenter;
    }

    /**
     * Create a PendingUpdateList
     *
     * @return the new PendingUpdateList
     */
    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    /**
     * Make a PipelineConfiguration based on this Configuration, using the configured SchemaURIResolver.
     *
     * @return the constructed PipelineConfiguration
     */
    @Override
    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = super.makePipelineConfiguration();
        // getSchemaURIResolver never returns null, so every pipeline gets a resolver.
        pipe.setSchemaURIResolver(getSchemaURIResolver());
        return pipe;
    }

    @Override
    public SchemaURIResolver makeSchemaURIResolver(URIResolver resolver) {
        // A new resolver is made on each call, so the URIResolver set here changes neither
        // standardSchemaResolver nor any other resolver.
        StandardSchemaResolver schemaResolver = new StandardSchemaResolver(this);
        schemaResolver.setURIResolver(resolver);
        return schemaResolver;
    }

    /**
     * Make a document projector, which filters out nodes not needed by subsequent expressions
     * in the query
     */

    public FilterFactory makeDocumentProjector(/*@NotNull*/ PathMap.PathMapRoot map) {
        // The license is checked once, when the factory is made. Each use then wraps its next
        // receiver in a new Projector over the same map.
        checkLicensedFeature(4, "document projection", -1);
        return next -> new Projector(map, next);
    }

    /**
     * Make a document projector for a given query expression, if possible
     *
     * @param exp the query expression
     * @return the constructed document projector, or null if document projection is not possible
     */

    /*@Nullable*/
    public FilterFactory makeDocumentProjector(XQueryExpression exp) {
        if (exp instanceof XQueryExpressionEE) {
            PathMap map = ((XQueryExpressionEE)exp).getPathMap();
            PathMap.PathMapRoot contextRoot = map.getContextDocumentRoot();
            // Projection needs a context-document root whose dependencies are all known; otherwise
            // null is returned and no projection happens. Non-EE expressions always get null.
            if (contextRoot != null && !contextRoot.hasUnknownDependencies()) {
                return makeDocumentProjector(contextRoot);
            }
        }
        return null;
    }

    /**
     * Get a factory for FocusTrackingIterators. In a multi-threaded transformation, the iterators
     * produced maintain a separate focus for each thread.
     *
     * @param exec     the Executable
     * @param multithreaded true if the evaluation is multitreaded
     * @return a function that constructs a FocusTrackingIterator over a supplied iterator
     */

    public java.util.function.Function<SequenceIterator, FocusTrackingIterator> getFocusTrackerFactory(
            Executable exec, boolean multithreaded) {
        // This returns a plain FocusTrackingIterator unless either multithreaded is true, or all
        // three hold: multithreading is allowed, the executable creates secondary results, and
        // feature 2 is licensed.
        if (!multithreaded && (!getBooleanProperty(Feature.ALLOW_MULTITHREADING) ||
                               !exec.createsSecondaryResult() ||
                               !isLicensedFeature(2))) {
            return FocusTrackingIterator::new;
        }
        return MultithreadedFocusTrackingIterator::new;
    }

    /**
     * Say whether streamability analysis is enabled.
     *
     * @param enabled true if streamability is to be enabled, false if disabled
     */

    public void setStreamabilityEnabled(boolean enabled) {
        streamabilityEnabled = enabled;
    }

    /**
     * Test whether streamability rules are to be enforced. Unless set explicitly, this depends
     * on the licensed features.
     */
    @Override
    public boolean isStreamabilityEnabled() {
        // The value is derived from features 2 and 4 on the first call and stored, so later
        // license changes are not reflected. setStreamabilityEnabled can still override it
        // afterwards.
        if (streamabilityEnabled == null) {
            streamabilityEnabled = isLicensedFeature(2) ||
                    isLicensedFeature(4);
        }
        return streamabilityEnabled;
    }

    /**
     * Make a Receiver that applies template rules in a given mode to a streamed document
     *
     * @param mode            the mode to be used for acting on the streamed document
     * @param ordinaryParams  non-tunnel parameters supplied to the transformation
     * @param tunnelParams    tunnel parameters supplied to the transformation
     * @param out             the Outputter to which the results are to be sent
     * @param context         the dynamic context
     * @return a Receiver to which the events of the streamed document are to be sent
     */
    /*@NotNull*/
    @Override
    public Receiver makeStreamingTransformer(/*@NotNull*/ Mode mode, ParameterSet ordinaryParams, ParameterSet tunnelParams, Outputter out,
                                             /*@NotNull*/ XPathContext context)
            throws XPathException {
        checkLicensedFeature(2, "streaming", -1);
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The executable must be a PreparedStylesheet; the registry comes from its top-level
        // package.
        AccumulatorRegistryEE am = (AccumulatorRegistryEE)((PreparedStylesheet) context.getController().getExecutable()).getTopLevelPackage().getAccumulatorRegistry();
        Set<? extends Accumulator> accumulators = null;
        if (mode instanceof ModeEE) {
            Set<? extends Accumulator> modeAccs = ((ModeEE)mode).getAccumulators();
            if (modeAccs != null) {
                accumulators = modeAccs;
            }
        }
        // Accumulators come from a ModeEE; any other mode, or a ModeEE with none, uses an empty
        // set.
        if (accumulators == null) {
            accumulators = Collections.emptySet();
        }

        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        wm.setOutputter(out);
        // Registration is skipped entirely when the top-level package has no registry.
        if (am != null) {
            AccumulatorRegistryEE.registerSelectedAccumulators(wm, accumulators);
        }

        DecomposingFeed feed = new DecomposingFeed(out, context);
        ApplyTemplatesAction docWatch = new ApplyTemplatesAction(null, feed, context);
        docWatch.setMode(mode.getDeclaringComponent());
        docWatch.setWatchManager(wm);

        docWatch.setActualParams(ordinaryParams);
        docWatch.setTunnelParams(tunnelParams);

        // The watch fires on the document node and applies templates in the given mode with both
        // parameter sets. The ContentDetector returned feeds the watch manager.
        Watch watch = new Trigger(new NodeTestPattern(NodeKindTest.DOCUMENT), docWatch, context);
        wm.addWatch(watch, true);
        return new ContentDetector(wm);
    }

    /**
     * Create a streamable instruction
     *
     * @param href  for xsl:source-document, the URI of the input document, as an unparsed AVT; otherwise null
     * @param body  the body of the xsl:source-document instruction
     * @param options the parse and validation options for the source tree
     * @param streaming true if streaming is enabled
     * @param location the location of the instruction
     * @param rsc   the static context of the instruction
     * @return either the body of the xsl:source-document expression, or a new StreamInstr expression
     */
    /*@Nullable*/

    public Expression makeStreamInstruction(Expression href,
                                            Expression body,
                                            boolean streaming,
                                            ParseOptions options,
                                            PackageData packageData,
                                            Location location,
                                            RetainedStaticContext rsc) throws XPathException {
        // Streaming needs both the request and feature 2; otherwise the superclass builds the
        // instruction.
        if (streaming && isLicensedFeature(2)) {
            StreamInstr si = new StreamInstr(href, body, options);
            si.setLocation(location);
            si.setRetainedStaticContext(rsc);
            // With STRICT_STREAMABILITY on, the analysis runs only for its messages. The reasons
            // are discarded, and the streamability data it leaves on the tree is cleared straight
            // after.
            if (getBooleanProperty(Feature.STRICT_STREAMABILITY)) {
                // Check the streamability only to see if any error messages are produced
                List<String> reasons = new ArrayList<String>();
                si.checkStreamability(reasons, isStreamabilityEnabled(), true);
                ExpressionTool.clearStreamabilityData(si);
            }

            // Without package data, the instruction is returned unprepared.
            if (packageData != null) {
                return si.prepareForStreaming(packageData);
            } else {
                return si;
            }
        } else {
            return super.makeStreamInstruction(href, body, streaming, options, packageData, location, rsc);
        }

    }

    /**
     * Check that a template rule is guaranteed-streamable, reporting a compile error if not.
     *
     * @param template       the XSLT template rule
     * @param body the compiled template body
     * @throws net.sf.saxon.trans.XPathException if the template is not guaranteed-streamable
     */

    public void checkStrictStreamability(XSLTemplate template, Expression body)
            throws XPathException {
        ContextItemStaticInfoEE info =
                (ContextItemStaticInfoEE)makeContextItemStaticInfo(template.getMatch().getItemType(), false);
        info.setContextPostureStriding();
        List<String> reasons = new ArrayList<String>();
        PostureAndSweep s = Streamability.getStreamability(body, info, reasons);
        // The body must come out GROUNDED. Otherwise every collected reason becomes its own
        // bulleted line in the XTSE3430 message.
        if (s.getPosture() != Posture.GROUNDED) {
            StringBuilder message = new StringBuilder("Template rule is not guaranteed-streamable");
            for (String r : reasons) {
                message.append("\n  *  ").append(r);
            }
            template.compileError(message.toString(), "XTSE3430");
        }
        ExpressionTool.clearStreamabilityData(body);
    }

    /**
     * Ask whether a node is a streamed node
     *
     * @param node the node to be tested
     * @return true if the supplied node is a streamed node, as opposed to a node in an in-memory tree
     */

    public boolean isStreamedNode(NodeInfo node) {
        return (node instanceof FleetingNode);
    }

    /**
     * Get the optimizer options for this optimizer
     *
     * @return the optimizer options
     */

    /*@NotNull*/
    public OptimizerOptions getOptimizerOptions() {
        // Ensure that if some within-document optimizations have not been licensed, they are not used
        return optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION);
    }

    /**
     * Obtain the optimizer to be used in XQuery/XPath compilation.
     * If the relevant feature is licensed, this constructs an OptimizerEE.
     *
     * @return an Optimizer for use in this Configuration
     */

    public Optimizer obtainOptimizer() {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer();
        }
        // The optimizer is created once, with the options current at that moment. Later changes to
        // optimizerOptions do not reach the cached optimizer. Without feature 1 nothing is cached
        // here.
        if (optimizer == null) {
            optimizer = new OptimizerEE(this);
            optimizer.setOptimizerOptions(optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
        }
        return optimizer;
    }

    /**
     * Obtain the optimizer to be used in XQuery/XPath compilation.
     * If the relevant feature is licensed, this constructs an OptimizerEE with
     * specified optimizer options
     *
     * @param optimizerOptions the optimizer options to be used
     * @return an Optimizer for use in this Configuration
     */

    public Optimizer obtainOptimizer(OptimizerOptions optimizerOptions) {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer(optimizerOptions);
        }
        // This optimizer is not cached: each call builds a new one, and the supplied options are
        // cut back to FULL_EE_OPTIMIZATION.
        Optimizer optimizer = new OptimizerEE(this);
        optimizer.setOptimizerOptions(optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
        return optimizer;
    }

    public boolean isGenerateByteCode(HostLanguage hostLanguage) {
        // Needs the GENERATE_BYTE_CODE flag plus feature 2 for XSLT, or feature 4 for every other
        // host language.
        return getBooleanProperty(Feature.GENERATE_BYTE_CODE) && isLicensedFeature(
                hostLanguage == HostLanguage.XSLT ? 2 : 4);
    }

    public boolean isDeferredByteCode(HostLanguage hostLanguage) {
        // This depends only on a positive threshold and the license, not on the GENERATE_BYTE_CODE
        // flag.
        return byteCodeThreshold > 0 && isLicensedFeature(
                hostLanguage == HostLanguage.XSLT ? 2 : 4);
    }

    /**
     * Ask whether just-in-time compilation is enabled
     *
     * @return true if just-in-time compilation is enabled and licensed
     */

    @Override
    public boolean isJITEnabled() {
        // Requires optimizer option bit 1024 and feature 2.
        return optimizerOptions.isSet(1024) && isLicensedFeature(2);
    }


    /**
     * Make a XQueryExpression by wrapping an expression
     * @param exp          the expression to be wrapped
     * @param mainModule   the module it is defined in
     * @param streaming    true if compiled with option:streammable=yes set (declaring that the query is intended for streaming)
     * @return the XQueryExpression
     * @throws XPathException if creating the expression results in a static error
     */

    public XQueryExpression makeXQueryExpression(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        if (!isLicensedFeature(4)) {
            return super.makeXQueryExpression(exp, mainModule, streaming);
        }
        XQueryExpressionEE xqe = new XQueryExpressionEE(exp, mainModule, streaming);
        // The code injector, if there is one, processes the EE expression before it is returned.
        if (mainModule.getCodeInjector() != null) {
            mainModule.getCodeInjector().process(xqe);
        }
        return xqe;
    }


    /**
     * Compile a regular expression, using a cache of compiled expressions when regex
     * caching is enabled in the optimizer options.
     *
     * @param regex the regular expression
     * @param flags The flags argument to the XPath function
     * @param hostLanguage the host language
     * @param warnings used to return a list of warnings generated during the regex compilation
     * @return the compiled regular expression
     */

    public RegularExpression compileRegularExpression(
            /*@NotNull*/ CharSequence regex, String flags, String hostLanguage, List<String> warnings) throws XPathException {
        if (optimizerOptions.isSet(4096)) {
            regexAttempts++;
            FastStringBuffer buff = new FastStringBuffer(regex.length() + flags.length() + hostLanguage.length() + 1);
            // The key joins host language, flags, '=' and the pattern. The same pattern with
            // different flags or a different host language therefore gets its own entry: host
            // language H, flags "i" and pattern "a+" give "Hi=a+". The buffer capacity adds 1 for
            // the '='.
            buff.cat(hostLanguage).cat(flags).cat('=').cat(regex);
            String key = buff.toString();
            RegularExpression re = regexCache.get(key);
            if (re == null) {
                re = super.compileRegularExpression(regex, flags, hostLanguage, warnings);
                regexCache.put(key, re);
                // Caching is switched off when the cache reaches 1000 entries after fewer than
                // 5000 lookups, that is, when roughly fewer than 4000 lookups were hits. For
                // example, 1000 entries after 3000 calls turns caching off, while 1000 entries
                // after 6000 calls keeps it on. Only option bit 4096 is cleared and the other
                // optimizer options are kept. Every later call compiles afresh.
                if (regexCache.size() == 1000 && regexAttempts < 5000) {
                    // Cache is growing without many hits: switch caching off
                    optimizerOptions =
                            new OptimizerOptions(optimizerOptions.getOptions() & ~4096);
                    regexCache.clear();
                }
            }
            return re;
        } else {
            return super.compileRegularExpression(regex, flags, hostLanguage, warnings);
        }
    }


    /**
     * Create a SlotManager object for a new Function, Template, etc. The SlotManager holds
     * information about local variable slots. The class can be overridden at this point
     * @return a newly constructed SlotManager (or subclass)
     */
    @Override
    public SlotManager makeSlotManager() {
        // With a debugger attached, the superclass slot manager is used whatever the license.
        if (getDebugger() == null) {
            return isLicensedFeature(1) ? new SlotManagerEE() : new SlotManager();
        } else {
            return super.makeSlotManager();
        }
    }

    public void processResultDocument(ResultDocument instruction, Expression content, XPathContext context) throws XPathException {
        // A result document goes to another thread only when every condition here holds; otherwise
        // the superclass processes it synchronously. With the default limit (the processor count),
        // a single-processor machine always takes the synchronous path. makeThreadManager gives
        // null when multithreading is disallowed, which also lands in the synchronous branch.
        if (resultDocumentThreadsLimit > 1 &&
                getBooleanProperty(Feature.ALLOW_MULTITHREADING) &&
                instruction.isAsynchronous() &&
                isLicensedFeature(2) &&
                instruction.getHref() != null &&
                !(context.getContextItem() instanceof FleetingNode) &&
                context.getThreadManager() != null) {
            // The thread manager must be a ThreadManagerEE, or this cast fails.
            ThreadManagerEE manager = (ThreadManagerEE)context.getThreadManager();

            // Make a new context for the thread
            XPathContextMajor threadContext = XPathContextMajor.newThreadContext((XPathContextMinor)context);
            threadContext.setOrigin(instruction);
            // If the current focus is on an iterator, copy it to avoid synchronization problems between threads
            if (context.getCurrentIterator()!= null) {
                ManualIterator manualIterator =
                        new ManualIterator(context.getContextItem(), context.getCurrentIterator().position());
                // last() is not copied. It is delegated to the calling context through getLast
                // whenever the thread asks for it.
                manualIterator.setLastPositionFinder(context::getLast);
                threadContext.setCurrentIterator(manualIterator);
            }
            // Copy also any current-group() or current-grouping-key() information
            GroupIterator groupItr = context.getCurrentGroupIterator();
            if (groupItr != null) {
                ManualGroupIterator manualGroupIterator = groupItr.getSnapShot(context);
                threadContext.setCurrentGroupIterator(manualGroupIterator);
            }
            // Ditto for analyze-string
            RegexIterator regexItr = context.getCurrentRegexIterator();
            if (regexItr != null) {
                ManualRegexIterator manualRegexIterator =
                        new ManualRegexIterator(regexItr);
                threadContext.setCurrentRegexIterator(manualRegexIterator);
            }

            // Any Exception is returned inside the Outcome instead of leaving the task; an Error
            // is not caught.
            java.util.concurrent.Callable<Outcome<Boolean>> task =
                    () -> {
                        try {
                            instruction.processInstruction(content, threadContext);
                            return new Outcome<>(true);
                        } catch (Exception e) {
                            return new Outcome<Boolean>(e);
                        }
                    };

            manager.getCompletionService().submit(task);
        } else {
            super.processResultDocument(instruction, content, context);
        }

    }

    /**
     * Get the MultithreadingFactory currently in use. This controls the creation of multi-threaded
     * code generation objects.
     *
     * @return the MultithreadingFactory
     */

    public MultithreadingFactory getMultithreadingFactory() {
        return multithreadingFactory;
    }

    /**
     * Set the MultithreadingFactory currently in use. This controls the creation of multi-threaded
     * code generation objects.
     */

    public void setMultithreadingFactory(MultithreadingFactory factory) {
        multithreadingFactory = factory;
    }

    /**
     * Factory method to get an iterator that maps an input sequence to an output sequence,
     * applying the mapping function in multiple threads where this is licensed and allowed.
     *
     * @param base   The base iterator, supplying a sequence of items to be mapped
     * @param action The mapping function to be applied
     * @return SequenceIterator  An iterator over the mapped items.
     */
    /*@NotNull*/
    @Override
    public SequenceIterator getMultithreadedItemMappingIterator(SequenceIterator base, /*@Nullable*/ ItemMappingFunction action) throws XPathException {
        // Requires feature 1 and ALLOW_MULTITHREADING; otherwise the superclass iterator is used.
        if (isLicensedFeature(1) &&
                getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeMultithreadedItemMappingIterator(base, action);
        } else {
            return super.getMultithreadedItemMappingIterator(base, action);
        }
    }

    /**
     * Factory method to make a closure. This is a value equivalent to an expression, but with the
     * context saved for later evaluation. Note that some Configurations may choose to evaluate the
     * supplied expression eagerly and save the results in a concrete, non-lazy value, for example
     * if it is cheap to evaluate or if it is likely to be evaluated repeatedly. Note that closures
     * must not be created if evaluation of the expression could have side-effects that might affect
     * the result of that evaluation, or the result of other expressions evaluated in the same context.
     * @param expression the expression to be evaluated
     * @param ref identifies the purpose of the closure
     * @param context the context in which the expression is evaluated.
     * @return a value that wraps this expression and the evaluation context.
     */
    /*@NotNull*/
    @Override
    public Sequence makeClosure(/*@NotNull*/ Expression expression, int ref, /*@NotNull*/ XPathContext context) throws XPathException {
        // Reference 10000 evaluates the expression at once into a SearchableValue instead of a
        // closure. All other references go to the superclass.
        if (ref == 10000) {
            return SearchableValue.makeSearchableValue(expression.iterate(context));
        }
        return super.makeClosure(expression, ref, context);
    }

    /**
     * Factory method to get a Sequence representing the result of evaluating an expression.
     * @param expression The expression whose value is required
     * @param ref Integer representing some information about the purpose of the sequence,
     *            as registered with the QueryOptimizer
     * @param context The context in which the expression is to be evaluated. Note: the supplied
     *                context may not be retained
     * @return a Sequence containing the results of the expression
     */

    /*@NotNull*/
    @Override
    public GroundedValue makeSequenceExtent(/*@NotNull*/ Expression expression, int ref, /*@NotNull*/ XPathContext context)
            throws XPathException {
        if (ref == 10000) {
            return SearchableValue.makeSearchableValue(expression.iterate(context));
        }
        // Any other reference is evaluated eagerly and materialized.
        return expression.iterate(context).materialize();
    }

    /**
     * Declare the namespaces used to identify built-in extension instructions.
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            // Three extension-element namespaces are mapped to their factories by class name.
            setExtensionElementNamespace("http://saxon.sf.net/", SaxonElementFactoryEE.class.getName());
            setExtensionElementNamespace("http://icl.com/saxon", Saxon6ElementFactory.class.getName());
            setExtensionElementNamespace("http://welromex.com/ns/interactiveXSLT", IXSLElementFactory.class.getName());
        } catch (XPathException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Create a ContextItemStaticInfo, initially with default properties. Note
     * that the default context item type is item() (not node()) and the default context
     * item is absent
     *
     * @param itemType the item type for the context item
     * @param maybeUndefined true if the context item might be undefined.
     * @return a new ContextItemStaticInfo
     */
    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        if (isLicensedFeature(2) || isLicensedFeature(4)) {
            ContextItemStaticInfoEE cit = new ContextItemStaticInfoEE(itemType, maybeUndefined);
            // The strict-streamability flag is copied at creation, so later changes do not affect
            // objects already made.
            cit.setStrictStreamabilityRules(getBooleanProperty(Feature.STRICT_STREAMABILITY));
            return cit;
        } else {
            return super.makeContextItemStaticInfo(itemType, maybeUndefined);
        }
    }

    /**
     * Get a ContextItemStaticInfo object representing the default static context item that is declared
     * in the static context. Used when parsing a global element or variable declaration or instruction
     * at the top level in a stylesheet or XQuery module.
     *
     * @return the default context item static information
     */
    @Override
    public ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        // The same shared default is returned whatever is licensed.
        return ContextItemStaticInfoEE.DEFAULT;
    }

    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        // ModeEE receives the compiler info; ModePE receives only the name.
        if (isLicensedFeature(2)) {
            return new ModeEE(modeName, compilerInfo);
        } else {
            return new ModePE(modeName);
        }
    }

    @Override
    public TemplateRuleEE makeTemplateRule() {
        return new TemplateRuleEE();
    }

    @Override
    public XPathContextMajor.ThreadManager makeThreadManager() {
        // Null when multithreading is disallowed. processResultDocument treats a null thread
        // manager as a reason to run synchronously.
        if (getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeThreadManager();
        } else {
            return null;
        }
    }

    @Override
    public CompilerInfo makeCompilerInfo() {
        return super.makeCompilerInfo();
    }

    /**
     * Create a CompilerService for generating byte code
     * @param hostLanguage the host language
     * @return a newly created CompilerService
     */
    @Override
    public CompilerService makeCompilerService(HostLanguage hostLanguage) {
        return new CompilerService(this, hostLanguage);
    }

    public ByteCodeMonitor obtainByteCodeMonitor() {
        // Created on first request. createByteCodeReport writes a placeholder element when none
        // was ever requested.
        if (byteCodeMonitor == null) {
            byteCodeMonitor = new ByteCodeMonitor();
        }
        return byteCodeMonitor;
    }

    @Override
    public void createByteCodeReport(String fileName) {
        try {
            // PrintWriter(File) creates or truncates the file. If it cannot be opened, only a
            // warning is logged and no exception reaches the caller.
            PrintWriter w = new PrintWriter(new File(fileName));
            if (byteCodeMonitor != null) {
                byteCodeMonitor.report(w);
            } else {
                w.println("<no-hot-spot-byte-code-generated/>");
            }
            w.close();
        } catch (FileNotFoundException e) {
            getLogger().warning("Unable to produce bytecode monitoring report: " + e.getMessage());
        }
    }

}
