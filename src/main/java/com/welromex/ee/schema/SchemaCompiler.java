package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaDocumentTransformer;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XSDSchema;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AnyURIValue;

/**
 * This class gathers together all the information specific to a particular run
 * of the schema processor.
 */

public class SchemaCompiler {

    private EnterpriseConfiguration config;        // The Saxon Configuration
    private PreparedSchema preparedSchema;        // The PreparedSchema object being constructed.
    /**
     * Two-element array: index 0 is the minimum limit, index 1 the maximum.
     */
    private int[] occurrenceLimits;            // Occurrence limits
    private SchemaURIResolver schemaURIResolver;  // The URI resolver for finding schema documents
    private ErrorReporter errorReporter;        // The ErrorReporter used to report errors
    /**
     * Created lazily on the first pending check and reset to null once all checks have run.
     */
    private HashMap<IdentityConstraintReference, SchemaType> identityConstraintsAwaitingTypeChecking = null;

    private int errorCount = 0;
    private int xsdlVersion = Configuration.XSD10;            // 10 = 1.0, 11 = 1.1
    private boolean allowDanglingReferences;

    /**
     * Keyed by system id plus "##" plus target namespace, so one document read under two
     * namespaces, as a chameleon include can be, is held twice.
     */
    private HashMap<String, XSDSchema> documentsAlreadyRead = new HashMap<String, XSDSchema>(10);
    /**
     * Holds system ids between setBeingRead and markAsRead, letting callers detect a document that
     * refers back to itself while still being read.
     */
    private HashSet<String> documentsBeingRead = new HashSet<String>(10);
    private PipelineConfiguration pipelineConfiguration;
    private SchemaDocumentTransformer chameleonTransformer = null;
    private SchemaDocumentTransformer overrideTransformer = null;
    private Set<String> componentsReportedMissing = new HashSet<String>();
    private Set<UserComplexType> scheduledForAutomaton = new HashSet<UserComplexType>();
    /**
     * Each entry is a pair {base, sub}; arrays use identity equality, so the same pair scheduled
     * twice is checked twice.
     */
    private Set<UserComplexType[]> scheduledForAutomatonCheck = new HashSet<UserComplexType[]>();

    /**
     * Create a SchemaCompiler corresponding to a given Configuration
     * @param config the Saxon Configuration of which this will form a part. The SchemaCompiler
     * depends on the main processor Configuration for allocation of a name pool and many other things.
     */

    public SchemaCompiler(EnterpriseConfiguration config){
        this.config = config;
        errorReporter = config.makeErrorReporter();
        schemaURIResolver = config.getSchemaURIResolver();
        occurrenceLimits = config.getOccurrenceLimits();
        // Read once here, so later changes to the configuration property do not affect this
        // compiler.
        allowDanglingReferences = config.getBooleanProperty(Feature.ALLOW_UNRESOLVED_SCHEMA_COMPONENTS);
    }

    /**
     * Get the Saxon Configuration object
     *
     * @return the Configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Get the name pool in use for the target Configuration
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the XSD language version
     *
     * @param version 10 for 1.0, 11 for 1.1
     */
    public void setLanguageVersion(int version) {
        xsdlVersion = version;
    }

    /**
     * Get the XSD language version
     *
     * @return 10 or 11 according as the language version is XSD 1.0 or XSD 1.1
     */

    public int getLanguageVersion() {
        return xsdlVersion;
    }

    /**
     * Set the PreparedSchema object that is being used to hold the prepared schema under
     * construction
     *
     * @param schema the PreparedSchema object, which will be filled as components
     * are added to it
     */

    public void setPreparedSchema(PreparedSchema schema) {
        this.preparedSchema = schema;
    }

    /**
     * Get the PreparedSchema object that holds details of the prepared schema
     * currently under construction
     *
     * @return the PreparedSchema object
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Get the ErrorReporter used to report compile-time errors
     *
     * @return the user's ErrorReporter if one was supplied; if no
     * ErrorReporter was supplied, return a default one.
     */

    public ErrorReporter getErrorReporter() {
        if (errorReporter == null) {
            errorReporter = config.makeErrorReporter(); // use the default configuration
        }
        return errorReporter;
    }

    /**
     * Set the ErrorReporter
     *
     * @param reporter the user-supplied ErrorReporter object to be notified
     * of schema compile-time errors and warnings.
     */

    public void setErrorReporter(ErrorReporter reporter) {
        errorReporter = reporter;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Define new occurrence limits to be applied in all subsequent schemas.
     *
     * @param minimum the minimum limit; must be at least 1
     * @param maximum the maximum limit; must be greater than the minimum
     * @throws IllegalArgumentException if the limits are invalid
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // For example, (1, 1) or (0, 5) is rejected, while (1, 2) is accepted.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the occurrence limits. See
     * {@link #setOccurrenceLimits}
     *
     * @return an array containing two values, the minimum and the maximum limit
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Set that a particular schema is being read
     */

    public void setBeingRead(String systemId) {
        documentsBeingRead.add(systemId);
    }

    /**
     * Say if a particular schema is being read
     */

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Register that a schema document has been read
     * @param systemId the system identifier of the document. The absolute URI is recommended in the
     * case where this might be referenced by different relative URIs (that is, where documents may
     * refer to their imports and includes using different relative URIs)
     * @param schema the parsed schema document
     */

    public void markAsRead(String systemId, XSDSchema schema) {
        documentsBeingRead.remove(systemId);
        // The key must match the one built in getExistingSchemaDocument, or a document already
        // read will not be found.
        documentsAlreadyRead.put(systemId +
                "##" + schema.getTargetNamespace(), schema);
    }

    /**
     * Ask whether unresolved references are to be permitted
     * @return true if unresolved references to schema components are to be permitted
     */

    public boolean isAllowDanglingReferences() {
        return allowDanglingReferences;
    }

    /**
     * Get a schema document if it has already been read
     *
     */

    public XSDSchema getExistingSchemaDocument(String systemId, String targetNamespace) {
        return documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    /**
     * Get the pipeline configuration
     *
     * @return the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipelineConfiguration (may be null)
     */

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    /**
     * Get the SchemaURIResolver, if there is one
     *
     * @return the SchemaURIResolver, or null if none has been supplied
     */

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Read a schema from a designated location or a designated target namespace
     *
     * @param pipe             pipeline configuration details for parsing the schema document
     * @param baseURI          the base URI to be used in resolving
     * @param schemaLocation   this is the location of the schema document. If null, then the
     *                         schema to be read is identified by the expected parameter.
     * @param expected         If schemaLocation is provided, expected holds the expected target namespace (if present);
     *                         if this value is non-null and the loaded schema has a different value of the targetNamespace attribute, an exception is thrown.
     *                         If schemaLocation is omitted, expected holds the target namespace of the schema that we are trying to load
     * @return the actual target namespace of the schema that has been read
     * @throws net.sf.saxon.type.SchemaException    if no schema is found for the given namespace and schemaLocation,
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, expected);
        if (source == null) {
            throw new SchemaException("No schema could be loaded at location " + schemaLocation);
        }

        SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);

        // A compiled schema is imported whole and its namespace is not compared with expected, so
        // the caller simply gets back what it asked for.
        if (schemadoc.isCompiledSchemaDocument()) {
            try {
                getConfiguration().importComponents(schemadoc.getDocument().getRootNode());
                return expected;
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
        } else {
            return processSchemaDocument(schemadoc, schemaLocation, expected);
        }
    }

    private String processSchemaDocument(SchemaDocument schemadoc, String schemaLocation, String expected) throws SchemaException {
        if (schemadoc.isCompiledSchemaDocument()) {
            return expected;
        } else {
            String targetNamespace = schemadoc.getTargetNamespace();
            if (expected != null && !expected.equals(targetNamespace)) {
                SchemaException exception = new SchemaException("Schema " + (schemaLocation == null ? "" : "at location " + schemaLocation + " ") +
                        "has target namespace \"" + targetNamespace +
                        "\" but requested namespace was \"" + expected + '\"');
                if (schemaLocation == null) {
                    exception.setErrorCode("XTSE0215");
                }
                throw exception;
            } else {
                PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
                // The document's schema is made current only for the duration of validate, which
                // itself resets the field to null.
                preparedSchema = ps;
                validate(schemadoc);
                preparedSchema = null;
                // Global parameters are added again after validation; validate has already added
                // them once to the same schema.
                Collection<GlobalParam> globalParams = schemadoc.getXSDSchema().getGlobalParams();
                for (GlobalParam param : globalParams) {
                    ps.addGlobalParam(param);
                }
                return targetNamespace;
            }
        }
    }

    /**
     * Merges into whatever schema is current, or adopts ps when there is none.
     */
    private void retainSchemaComponents(PreparedSchema ps) throws SchemaException {
        if (preparedSchema == null) {
            preparedSchema = ps;
        } else {
            preparedSchema = PreparedSchema.merge(preparedSchema, ps);
        }
    }


    /**
     * Read a number of alternative schemas from designated locations
     *
     * @param pipe           pipeline configuration details for parsing the schema document
     * @param baseURI        the base URI to be used in resolving
     * @param schemaLocations a collection of String, each holding the system id of a schema
     * @param expected       If schemaLocations is provided, expected holds the expected target namespace (if present);
     *                       if this value is non-null and the loaded schema has a different value of the targetNamespace attribute, an exception is thrown.
     * @throws net.sf.saxon.type.SchemaException    if any of the schema documents is found to be invalid. This is treated as fatal.
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations, String expected)
            throws SchemaException {

        // First read all the schemas from the supplied schema locations

        String[] locations = new String[schemaLocations.size()];
        int loc = 0;
        for (String schemaLocation : schemaLocations) {
            locations[loc++] = schemaLocation;
        }

        Source[] sources = SchemaReader.getSources(baseURI, locations, pipe, expected);

        // No usable location is not an error; the method returns without changing any state.
        if (sources.length == 0) {
            return;
        }

        // Process each of the schemas separately. But if one schema fails, try others.

        boolean success = false;
        SchemaException lastException = null;
        PreparedSchema mergedSchema = null;

        for (int i = 0; i < sources.length; i++) {
            try {
                Source source = sources[i];

                // Each source is read in turn; a failure on one is recorded and the loop continues
                // with the next.
                SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);

                if (schemadoc.isCompiledSchemaDocument()) {
                    throw new SchemaException("Only source schema documents (not SCM compiled schemas) are accepted here");
                } else {
                    // Success is set before the namespace check, so a document with a wrong
                    // namespace still counts as found, although its error is rethrown later.
                    success = true;
                    PreparedSchema ps = schemadoc.getXSDSchema().getSchema();

                    if (mergedSchema == null) {
                        mergedSchema = ps;
                    } else {
                        // The schema is merged before its namespace is checked, so a mismatched
                        // schema is already part of the merge when the exception is raised.
                        mergedSchema = PreparedSchema.merge(mergedSchema, ps);
                    }

                    String targetNamespace = schemadoc.getTargetNamespace();
                    if (expected != null && !expected.equals(targetNamespace)) {
                        throw new SchemaException("Schema at " + locations[i] + " has target namespace \"" + targetNamespace +
                                "\" but requested namespace was \"" + expected + '\"');
                    }
                }
            } catch (SchemaException e) {
                // Only I/O failures are downgraded to warnings; any other failure is kept, and
                // only the last one is rethrown after the loop.
                if (e.getException() instanceof IOException) {
                    // I/O failures are reported as warnings so that other locations can still be tried
                    XmlProcessingException ee = new XmlProcessingException(e);
                    ee.setWarning(true);
                    pipe.getErrorReporter().report(ee);
                } else {
                    lastException = e;
                }
            }
        }

        if (lastException != null) {
            throw lastException;
        }

        if (!success) {
            throw new SchemaException("No valid schema was found");
        }

        // Automata can be built and checked only while the merged schema is current, so it is set
        // here and cleared once that is done.
        preparedSchema = mergedSchema;
        if (!mergedSchema.validate(this)) {
            throw new SchemaException("The schema is invalid");
        }
        makeAllAutomata();
        checkAllAutomata();
        preparedSchema = null;
    }

    /**
     * Read a schema provided as an inline schema in a stylesheet or query. For details of parameters see {@link #readSchema}.
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorReporter errorReporter) throws SchemaException {
        // The chosen reporter is also stored on this compiler, so it remains in force for later
        // calls.
        ErrorReporter listener = (errorReporter == null ? getErrorReporter() : errorReporter);
        setErrorReporter(listener);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorReporter(listener);
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        SchemaDocument schemadoc = SchemaReader.read(root, this, pipe, null);
        // Passing a null location makes a namespace mismatch report the error code XTSE0215.
        return processSchemaDocument(schemadoc, null, expected);
    }

    /**
     * Compile the schema currently under construction.
     * @throws net.sf.saxon.type.SchemaException if the schema is invalid.
     */
    public void compile() throws SchemaException {
        // Requires a current schema; calling this with none set causes a NullPointerException.
        boolean valid = preparedSchema.validate(this);
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    /**
     * Validate a schema that is currently being parsed, as represented by the given SchemaDocument object.
     * If the schema cannot be validated, then errors are reported which cause an
     * exception to be thrown.
     * @param doc the Schema document object
     * @throws SchemaException if the schema is invalid
     * @return the PreparedSchema that results from this schema document as a single-schema document
     */
    public PreparedSchema validate(SchemaDocument doc) throws SchemaException {
        if (doc.isCompiledSchemaDocument()) {
            throw new SchemaException("Only source schema documents (not SCM compiled schemas) are accepted here");
        } else {
            XSDSchema schemaRoot = doc.getXSDSchema();
            preparedSchema = schemaRoot.getSchema();
            int errors = schemaRoot.getErrorCount();
            // An error count of 1 produces "One error was"; a count of 3 produces "3 errors were".
            if (errors > 0) {
                String msg = (errors == 1 ? "One error was" : errors + " errors were");
                throw new SchemaException(msg + " found while processing the schema");
            }

            for (GlobalParam param : schemaRoot.getGlobalParams()) {
                preparedSchema.addGlobalParam(param);
            }

            // Order matters: components must be validated before automata are built, and automata
            // must exist before subsumption can be checked.
            compile();
            makeAllAutomata();
            checkAllAutomata();
            PreparedSchema ps = preparedSchema;
            preparedSchema = null;
            return ps;
        }
    }

    public boolean reportMissingComponent(String componentType, StructuredQName componentName) {
        String key = componentType + " " + componentName.getEQName();
        // Returns true only on the first report for a given component type and name, so each
        // missing component is reported once.
        return componentsReportedMissing.add(key);
    }

    /**
     * Report an error at compile time
     *
     * @param message the message
     * @param locator code identifying the location of the error within the schema document
     */

    public void error(String message, Location locator) {
        errorCount++;
        getErrorReporter().report(new XmlProcessingIncident(message, "SXXP0006", locator));
    }

    /**
     * Report a warning at compile time
     *
     * @param message the message
     * @param locator code identifying the location of the error within the schema document
     */

    public void warning(String message, Location locator) {
        // Locations inside the override stylesheet are replaced, so the warning points at the
        // document that override processing produced.
        if (locator.getSystemId() != null && locator.getSystemId().endsWith("override.xsl")) {
            locator = new Loc("schema_document_resulting_from_override_processing", -1, -1);
        }
        XmlProcessingIncident exception =
                new XmlProcessingIncident(message, "SXWN9000", locator).asWarning();
        getErrorReporter().report(exception);
    }

    /**
     * Add a calculated identity constraint to the list of constraints awaiting type-checking
     *
     * @param constraint      the calculated constraint to be type-checked
     * @param contextItemType the context item type for evaluating the constraint
     */

    public void addPendingTypeCheck(IdentityConstraintReference constraint, SchemaType contextItemType) {
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap<IdentityConstraintReference, SchemaType>(20);
        }
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    /**
     * Type-check all queued identity constraints (key, keyref, unique) and then discard the queue
     *
     * @throws SchemaException if any of the constraints is invalid
     */

    public void typeCheckIdentityConstraints() throws SchemaException {
        try {
            if (identityConstraintsAwaitingTypeChecking != null) {
                // Each constraint is checked against the type recorded with it; the first failure
                // stops the loop and the queue is left in place.
                for (Map.Entry<IdentityConstraintReference, SchemaType> e : identityConstraintsAwaitingTypeChecking.entrySet()) {
                    IdentityConstraint constraint = e.getKey().getTarget();
                    SchemaType contextItemType = e.getValue();
                    constraint.typeCheck(this, contextItemType);
                }
                identityConstraintsAwaitingTypeChecking = null;
            }
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Method to perform a chameleon transformation, when a chosen target namespace is used
     * for a schema document that has no target namespace
     */

    public SchemaDocument doChameleonTransformation(NodeInfo input, SchemaElement referrer) throws SchemaException {
        if (chameleonTransformer == null) {
            chameleonTransformer = new SchemaDocumentTransformer(config, "chameleon.xsl");
        }
        // This map is filled in but never passed on; only parameterSet reaches the transformation.
        HashMap<StructuredQName, Sequence> params = new HashMap<StructuredQName, Sequence>();
        params.put(new StructuredQName("", "", "newTargetNamespace"),
                new AnyURIValue(referrer.getXSDSchema().getTargetNamespace()));

        GlobalParameterSet parameterSet = new GlobalParameterSet();
        parameterSet.put(new StructuredQName("", "", "newTargetNamespace"),
                new AnyURIValue(referrer.getXSDSchema().getTargetNamespace()));
        // The namespace passed in is that of the referring schema, which the transformation
        // applies to the schema document that has none.
        TreeInfo doc = chameleonTransformer.transform(this, pipelineConfiguration, referrer, input, parameterSet);
        return new SchemaDocument(doc);
    }

    /**
     * Method to perform an Override transformation. This is called when compiling a schema document
     * that is subject to an xs:override element from another schema.
     */

    public SchemaDocument doOverrideTransformation(NodeInfo input, SchemaElement referrer) throws SchemaException {
        if (overrideTransformer == null) {
            overrideTransformer = new SchemaDocumentTransformer(config, "override.xsl");
        }
        GlobalParameterSet params = new GlobalParameterSet();
        // The referring xs:override element itself is passed to the transformation as its
        // parameter.
        params.put(new StructuredQName("", "", "overrideElement"), referrer);
        TreeInfo doc = overrideTransformer.transform(this, pipelineConfiguration, referrer, input, params);
        return new SchemaDocument(doc);
    }

    /**
     * Register a complex type with an automaton that needs to be created
     *
     * @param type the complex type
     */

    public void scheduleAutomaton(UserComplexType type) {
        scheduledForAutomaton.add(type);
    }

    public void scheduleAutomatonCheck(UserComplexType base, UserComplexType sub) {
        scheduledForAutomatonCheck.add(new UserComplexType[]{base, sub});
    }

    public void makeAllAutomata() throws SchemaException {
        for (UserComplexType type : scheduledForAutomaton) {
            type.makeAutomaton(this);
        }
    }

    public void checkAllAutomata() throws SchemaException {
        for (UserComplexType[] pair : scheduledForAutomatonCheck) {
            UserComplexType sub = pair[1];
            UserComplexType base = pair[0];
            String subsumeError = FiniteStateMachine.subsumesMachine(base.getFiniteStateMachine(), sub.getFiniteStateMachine(), this);
            if (subsumeError != null) {
                String message;
                // A message starting with "?" means subsumption could not be decided; the "?" is
                // removed before the text is reported.
                if (subsumeError.startsWith("?")) {
                    message = "Saxon is unable to determine whether or not the content model of the complex type " +
                            sub.getDescription() + " is a valid restriction of the content model of the type " +
                            base.getDescription() + ". " + subsumeError.substring(1);
                } else {
                    message = "The content model of the complex type " +
                            sub.getDescription() + " is not a valid restriction of the content model of the type " +
                            base.getDescription() + ". " + subsumeError;
                }
                error(message, sub);
                // The error is both reported and thrown, so checking stops at the first pair that
                // fails.
                throw new SchemaException(message);
            }
        }
    }
}
