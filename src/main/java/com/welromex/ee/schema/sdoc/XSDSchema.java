/*
 * Processes the root xs:schema element of a schema document and the schema-wide settings it
 * carries. prepareAttributes reads the attributes into defaults: target namespace (inherited from
 * the referring document when absent), form defaults, block and final defaults, the XPath default
 * namespace, the default attribute group and extension names. validate checks XSD 1.0 restrictions
 * and the order of the children against a six-state table. validateChildren then validates default
 * open content subtrees before the rest, and postValidate copies every global component, plus
 * those of imported, included and redefined documents, into the SingleNamespaceSchema while
 * reporting duplicates. setSchema, and setReferrer for a referenced document, must be called
 * before prepareAttributes, which dereferences both.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:schema elements when compiling a schema document
 */
public class XSDSchema extends SchemaElement {

    /**
     * Component store that postValidate fills; it must be set before prepareAttributes whenever a
     * targetNamespace attribute is present, because that branch calls setTargetNamespace on it.
     */
    private SingleNamespaceSchema schema = null;
    private SchemaCompiler compiler;
    /**
     * Changed only through incrementErrorCount; it is separate from the compiler's own error total
     * that postValidate consults.
     */
    private int errorCount = 0;

    /**
     * Null until prepareAttributes runs; each call to prepareAttributes replaces it with a new
     * Executable for the current configuration.
     */
    private Executable executable;
    /**
     * Keyed by the parameter's qualified name; a second parameter with the same name replaces the
     * first in the map after the duplicate error is reported.
     */
    private HashMap<StructuredQName, GlobalParam> params = new HashMap<>();
    /**
     * The xs:include, xs:redefine or xs:override element that pulled this document in, or null for
     * a top-level document; it decides whether a missing targetNamespace is inherited.
     */
    private SchemaElement referrer;

    /**
     * Null unless the attribute was present with the value "qualified" or "unqualified"; the same
     * applies to elementFormDefault.
     */
    private String attributeFormDefault = null;
    /**
     * Holds whatever parseFinalOrBlock returns for blockDefault; 0 when the attribute is absent,
     * and finalDefault follows the same rule.
     */
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    /**
     * Empty string stands for no namespace; it stays null if prepareAttributes returned early, in
     * which case getTargetNamespace falls back to the raw attribute.
     */
    private String targetNamespace;
    private boolean isChameleon = false;
    /**
     * Built on the first isImportedNamespace call from the xs:import children and reused
     * afterwards; it stays null while implicit schema imports are enabled.
     */
    private Set<String> importedNamespaces = null;  // allocated lazily
    /**
     * These three open-content fields are written together only through setDefaultOpenContent and
     * stay null or false until then.
     */
    private Wildcard openContentWildcard;
    private String openContentMode;
    private boolean openContentAppliesToEmpty = false;
    /**
     * Any value other than this default is rejected by validate when the compiler runs XSD 1.0.
     */
    private String xpathDefaultNamespace = "##local";
    /**
     * Resolved once in prepareAttributes and again in validate with a different resolution mode;
     * the second result replaces the first.
     */
    private StructuredQName defaultAttributeGroup = null;
    private AttributeGroupReference defaultAttributeGroupReference = null;
    /**
     * Whitespace-separated tokens of the extensions attribute in the Saxon namespace; being a set,
     * a repeated token is kept once.
     */
    private Set<String> saxonExtensionEnabled = new HashSet<>();

    /**
     * Get the schema in which the components validated by this element will reside.
     * Returns null if there is no schema.
     *
     * @return the schema in which the components validated by this Element will reside.
     */
    @Override
    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    /**
     * Get the executable, which is created when the attributes are prepared.
     *
     * @return the executable
     */
    public Executable getExecutable() {
        return executable;
    }

    /**
     * Get the set of [allowed extensions]
     *
     * @return the set of allowed extensions
     */
    public Set<String> getAllowedExtensions() {
        return saxonExtensionEnabled;
    }

    /**
     * Set the schema in which the components validate by this element will reside.
     *
     * @param schema the schema to be set.
     */
    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }

    /**
     * Set the schema compiler that validated this schema document
     *
     * @param manager the Schema Compiler that created this component
     */
    public void setSchemaCompiler(SchemaCompiler manager) {
        this.compiler = manager;
    }

    /**
     * Get the schema compiler for this schema document
     *
     * @return the Schema Compiler that was used to compile this schema document
     */
    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Set the referrer - that is, the xs:include or xs:redefine element in the including/redefining schema
     *
     * @param referrer xs:include or xs:redefine
     */
    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    public boolean isChameleon() {
        return isChameleon;
    }

    /**
     * Prepare the attributes of the element node
     *
     * @throws SchemaException if attributes are invalid
     */
    @Override
    public void prepareAttributes() throws SchemaException {
        Configuration config = getConfiguration();
        // Created here, so getExecutable returns null until attributes have been prepared.
        executable = new Executable(config);
        AttributeMap atts = attributes();
        // Unqualified attributes outside this list are handed to allowAttributes for reporting;
        // qualified ones such as the extensions attribute are read separately below.
        String[] allowed = {"attributeFormDefault", "blockDefault", "defaultAttributes",
                "elementFormDefault", "finalDefault", "id", "targetNamespace", "version",
                "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        String nsURI = atts.getValue("", "targetNamespace");
        // A zero-length targetNamespace is reported and then treated as absent, so the document
        // falls into the chameleon or no-namespace branch below.
        if (nsURI != null && nsURI.isEmpty()) {
            error("The zero-length string is not a legal namespace URI");
            nsURI = null;
        }
        if (nsURI != null) {
            // An included or redefined document that names a namespace must name the includer's
            // one; on mismatch the method returns, leaving targetNamespace null and all later
            // attributes unread.
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                String includingNamespace = referrer.getXSDSchema().getTargetNamespace();
                if (!includingNamespace.equals(nsURI)) {
                    error("The target namespace of the included schema must be the same " +
                                  "as the target namespace of the including schema");
                    return;
                }
            }
            // The namespace is recorded both in the schema and in the configuration before being
            // cached locally.
            schema.setTargetNamespace(nsURI);
            ((EnterpriseConfiguration)config).addSurrogateSchema(nsURI);
            targetNamespace = nsURI;
        } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine ||
                referrer instanceof XSDOverride) {
            // Chameleon!
            targetNamespace = referrer.getXSDSchema().getTargetNamespace();
            isChameleon = true;
        } else {
            // A top-level document without a namespace uses the empty string and registers that
            // with the configuration.
            targetNamespace = "";
            ((EnterpriseConfiguration)config).addSurrogateSchema("");
        }

        String extensions = atts.getValue("http://saxon.sf.net/", "extensions");
        if (extensions != null) {
            // Spaces, tabs and line ends all separate tokens; a value of "a b\ta" yields the set
            // {a, b}.
            StringTokenizer st = new StringTokenizer(extensions, " \t\n\r");
            while (st.hasMoreTokens()) {
                String option = st.nextToken();
                saxonExtensionEnabled.add(option);
            }
        }

        processId();

        String attValue = atts.getValue("", "attributeFormDefault");
        if (attValue != null) {
            if (attValue.equals("qualified") || attValue.equals("unqualified")) {
                setAttributeFormDefault(attValue);
            } else {
                invalidAttributeValue("attributeFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            }
        }

        // The name is resolved here with USE_DEFAULT_NS_WITHOUT_IMPORT; a resolution failure is
        // reported instead of thrown, leaving defaultAttributeGroup null.
        attValue = atts.getValue("", "defaultAttributes");
        if (attValue != null) {
            try {
                defaultAttributeGroup = getComponentName(attValue, USE_DEFAULT_NS_WITHOUT_IMPORT);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        attValue = atts.getValue("", "elementFormDefault");

        if (attValue != null) {
            if (attValue.equals("qualified") || attValue.equals("unqualified")) {
                setElementFormDefault(attValue);
            } else {
                invalidAttributeValue("elementFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            }
        }

        // blockDefault and finalDefault go through the same parser and differ only in the
        // attribute name and the third argument passed to it.
        attValue = atts.getValue("", "blockDefault");
        if (attValue != null) {
            int v = parseFinalOrBlock("blockDefault", attValue, 19);
            setBlockDefault(v);
        }
        attValue = atts.getValue("", "finalDefault");
        if (attValue != null) {
            int v = parseFinalOrBlock("finalDefault", attValue, 15);
            setFinalDefault(v);
        }

        // Stored as given; the only check on it is the XSD version test in validate.
        attValue = atts.getValue("", "xpathDefaultNamespace");
        if (attValue != null) {
            xpathDefaultNamespace = attValue;
        }
    }

    /**
     * With implicit schema imports enabled every URI counts as imported and nothing is cached, so
     * the property is consulted on each call. Otherwise the first call collects the target
     * namespaces of all xs:import children, and later calls answer from that set.
     */
    public boolean isImportedNamespace(String uri) {
        if (importedNamespaces == null) {
            if (getConfiguration().getBooleanProperty(Feature.IMPLICIT_SCHEMA_IMPORTS)) {
                return true;
            }
            importedNamespaces = new HashSet<String>(10);
            for (NodeInfo child : children()) {
                if (child instanceof XSDImport) {
                    String targetNamespace = ((XSDImport)child).getTargetNamespace();
                    importedNamespaces.add(targetNamespace);
                }
            }
        }
        return importedNamespaces.contains(uri);
    }

    /**
     * Perform XSD-version-specific validation of the element
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Under XSD 1.0 both XSD 1.1 attributes are reported, but processing continues so the
        // content model is still checked.
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            if (!xpathDefaultNamespace.equals("##local")) {
                error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
            }
            if (defaultAttributeGroup != null) {
                error("The defaultAttributes attribute requires XSD 1.1 to be enabled");
            }
        }

        // Walks the children through the transition tables below; for example import, annotation,
        // element, annotation, complexType moves through states 0, 2, 2, 1, 4, 1.
        checkContentModel(stateTerms, stateTargets, false);
        if (defaultAttributeGroup != null) {
            // The attribute is read again rather than reusing the earlier result, because the name
            // is resolved with USE_DEFAULT_NS here instead of USE_DEFAULT_NS_WITHOUT_IMPORT.
            String attValue = getAttributeValue("", "defaultAttributes");
            try {
                defaultAttributeGroup = getComponentName(attValue, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
    }

    /**
     * Validate that all children of the schema document conform to the rules in the specification
     */

    @Override
    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        // xs:defaultOpenContent subtrees are validated first wherever they sit, then every other
        // SchemaElement child in document order; children that are not SchemaElements are skipped.
        for (NodeInfo child : children(XSDDefaultOpenContent.class::isInstance)) {
            ((SchemaElement)child).validateSubtree(compiler);
        }
        for (NodeInfo child : children()) {
            if (child instanceof SchemaElement && !(child instanceof XSDDefaultOpenContent)) {
                ((SchemaElement)child).validateSubtree(compiler);
            }
        }
    }

    /**
     * Parallel arrays: a child whose fingerprint equals terms[i] moves to state targets[i]. From
     * the start, 613, xs:import (597), xs:include (598), xs:redefine (615) and xs:annotation lead
     * to state 2, 589 leads to state 3, and any definition leads to state 1.
     */
    private static final int[] state0terms = new int[]{
            613,
            597,
            589,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XSD_ANNOTATION,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            StandardNames.XS_COMPLEX_TYPE,
            598,
            611,
            StandardNames.XSD_ELEMENT,
            StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_GROUP,
            615
    };
    private static final int[] state0targets = new int[]{
            2,
            2,
            3,
            1,
            2,
            1,
            1,
            2,
            1,
            1,
            1,
            1,
            2
    };

    /**
     * Once a global definition has appeared (state 1), only definitions and xs:annotation may follow.
     * Include, import and redefine are no longer accepted.
     */
    private static final int[] state1terms = new int[]{
            StandardNames.XSD_ELEMENT,
            StandardNames.XSD_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            611,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_ANNOTATION
    };
    private static final int[] state1targets = new int[]{
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            4
    };

    /**
     * Identical to state 0, so any run of header items leaves the same choices open.
     */
    private static final int[] state2terms = new int[]{
            613,
            597,
            589,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XSD_ANNOTATION,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            StandardNames.XS_COMPLEX_TYPE,
            598,
            611,
            StandardNames.XSD_ELEMENT,
            StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_GROUP,
            615
    };
    private static final int[] state2targets = new int[]{
            2,
            2,
            3,
            1,
            2,
            1,
            1,
            2,
            1,
            1,
            1,
            1,
            2
    };

    /**
     * State 3 is reached through term 589. xs:annotation then leads to state 5 rather than state 4,
     * keeping the two paths apart.
     */
    private static final int[] state3terms = new int[]{
            StandardNames.XSD_ELEMENT,
            StandardNames.XSD_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            611,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_ANNOTATION
    };
    private static final int[] state3targets = new int[]{
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            5
    };

    /**
     * Reached by xs:annotation after a definition; it offers the same transitions as state 1.
     */
    private static final int[] state4terms = new int[]{
            StandardNames.XSD_ELEMENT,
            StandardNames.XSD_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            611,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_ANNOTATION
    };
    private static final int[] state4targets = new int[]{
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            4
    };

    /**
     * Like state 4 but looping to itself on xs:annotation, so once 589 has been taken neither it
     * nor any header item can appear again.
     */
    private static final int[] state5terms = new int[]{
            StandardNames.XSD_ELEMENT,
            StandardNames.XSD_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            611,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_ANNOTATION
    };
    private static final int[] state5targets = new int[]{
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            5
    };

    /**
     * Indexed by state number, so the position of each array must match the state numbers used as
     * targets.
     */
    private static final int[][] stateTerms = new int[][]{
            state0terms,
            state1terms,
            state2terms,
            state3terms,
            state4terms,
            state5terms
    };

    private static final int[][] stateTargets = new int[][]{
            state0targets,
            state1targets,
            state2targets,
            state3targets,
            state4targets,
            state5targets
    };


    /**
     * Test whether a given state is a final state or not.
     */

    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so an empty xs:schema, or one ending after any accepted child,
        // ends in a final state.
        return state == 0 || state == 1 || state == 2 || state == 3 ||
                state == 4 || state == 5;
    }


    /**
     * Add the global components of this schema document, and of the imported,
     * included and redefined schema documents, to the schema.
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Children are visited in document order, so components copied from imported, included and
        // redefined documents enter the schema interleaved with local definitions in that order.
        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();

            switch (childfp) {

                // A null declaration is skipped; on a name clash the duplicate is reported and the
                // schema keeps the first group.
                case StandardNames.XSD_ATTRIBUTE_GROUP: {
                    AttributeGroupDecl ag = ((XSDAttributeGroup)child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }
                    if (schema.getAttributeGroup(ag.getAttributeGroupName()) != null) {
                        duplicate("attribute group", ag.getDisplayName());
                    } else {
                        schema.addAttributeGroup(ag);
                    }

                    break;
                }

                case 597: { // xs:import
                    PreparedSchema importedSchema = ((XSDImport)child).getImportedSchema();
                    if (importedSchema != null) {
                        importedSchema.copyTo(schema, compiler);
                        // getErrorCount is the compiler's running total, so this message appears
                        // whenever any error has been recorded by this point.
                        if (compiler.getErrorCount() > 0) {
                            ((XSDImport)child).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                }

                case StandardNames.XSD_ATTRIBUTE: {
                    AttributeDecl att = ((XSDAttribute)child).getAttributeDeclaration();
                    if (att == null) {
                        break;
                    }
                    if (schema.getAttributeDecl(att.getComponentName()) != null) {
                        duplicate("attribute declaration", att.getDisplayName());
                    }
                    schema.addAttributeDecl(att);
                    break;
                }

                case StandardNames.XSD_ELEMENT: {
                    ElementDecl element = ((XSDElement)child).getElementDeclaration();
                    String elname = element.getName();
                    if (schema.getElementDecl(element.getComponentName()) != null) {
                        duplicate("element declaration", elname);
                    }
                    schema.addElementDecl(element);
                    break;
                }

                case StandardNames.XS_COMPLEX_TYPE: {
                    // Only types with user-defined fingerprints (above 1023) are reported as duplicates
                    UserComplexType complexType = ((XSDComplexType)child).getComplexType();
                    final int fpt = complexType.getFingerprint();
                    // A type whose fingerprint is 1024 and whose name already exists is reported;
                    // one with fingerprint 1000 goes to addType instead.
                    if (schema.getSchemaType(complexType.getTypeName()) != null && fpt > 1023) {
                        duplicate("complex type", complexType.getName());
                    } else {
                        schema.addType(complexType);
                    }
                    break;
                }

                case StandardNames.XSD_GROUP: {
                    ModelGroupDefinition group = ((XSDGroup)child).getGroupDeclaration();
                    String groupName = group.getName();
                    // A group definition without a name is skipped; otherwise the first group of a
                    // given name is kept and later ones are reported.
                    if (groupName == null) {
                        break;
                    } else if (schema.getGroup(group.getModelGroupName()) != null) {
                        duplicate("group", groupName);
                    } else {
                        schema.addGroup(group);
                    }
                    break;
                }

                case 598: { // xs:include
                    PreparedSchema includedSchema = ((XSDInclude)child).getIncludedSchema();
                    // Unlike import and redefine, an include is not copied at all once the
                    // compiler has recorded any error.
                    if (includedSchema == null) {
                        // nothing to copy
                    } else if (compiler.getErrorCount() > 0) {
                        ((XSDInclude)child).error("Errors were found in the included schema document");
                    } else {
                        includedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude)child).error("The included schema document resulted in conflicting components");
                        }
                    }
                    break;
                }

                case 611: { // xs:notation
                    Notation n = ((XSDNotation)child).getNotation();
                    // The first notation of a name is kept; later ones are reported as duplicates.
                    if (schema.getNotation(n.getNotationName()) != null) {
                        duplicate("notation", n.getNotationName().getDisplayName());
                    } else {
                        schema.addNotation(n);
                    }
                    break;
                }

                case 615: { // xs:redefine
                    PreparedSchema redefinedSchema = ((XSDRedefine)child).getRedefinedSchema();
                    if (redefinedSchema == null) {
                        // nothing to copy
                    } else {
                        redefinedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDRedefine)child).error("The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;
                }

                case StandardNames.XS_SIMPLE_TYPE: {
                    SimpleTypeDefinition st;
                    // If the definition cannot be obtained, the error is reported and the whole
                    // method returns, so children after this one are not added.
                    try {
                        st = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        return;
                    }
                    final int fp = st.getFingerprint();
                    if (schema.getSchemaType(st.getTypeName()) != null && fp > 1023) {
                        duplicate("simple type", st.getDisplayName());
                    } else {
                        schema.addType(st);
                    }
                    break;
                }

                // no default

            }
        }
    }

    /**
     * Falls back to the raw attribute when prepareAttributes has not set the field; an absent
     * attribute yields the empty string, which is then cached.
     */
    public String getTargetNamespace() {
        if (targetNamespace == null) {
            String tn = getAttributeValue("", "targetNamespace");
            targetNamespace = (tn == null ? "" : tn);
        }
        return targetNamespace;
    }

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    public int getBlockDefault() {
        return blockDefault;
    }

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * Null until setDefaultOpenContent is called.
     */
    public Wildcard getDefaultOpenContentWildcard() {
        return openContentWildcard;
    }

    public String getDefaultOpenContentMode() {
        return openContentMode;
    }

    public boolean defaultOpenContentAppliesToEmpty() {
        return openContentAppliesToEmpty;
    }

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    public void setBlockDefault(int value) {
        this.blockDefault = value;
    }

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    public void setFinalDefault(int value) {
        this.finalDefault = value;
    }

    public void setDefaultOpenContent(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        openContentMode = mode;
        openContentAppliesToEmpty = appliesToEmpty;
    }

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Built on first request from the resolved default attribute group and cached; returns null
     * while no defaultAttributes name is held. A reference created before validate keeps the name
     * resolved at that time.
     */
    public AttributeGroupReference getDefaultAttributeGroupReference() {
        if (defaultAttributeGroupReference != null) {
            return defaultAttributeGroupReference;
        }
        if (defaultAttributeGroup == null) {
            return null;
        }
        defaultAttributeGroupReference = new AttributeGroupReference(
                (EnterpriseConfiguration)getConfiguration(), defaultAttributeGroup);
        return defaultAttributeGroupReference;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    /**
     * HashMap.put returns the replaced value, so a non-null result means a parameter of that name
     * was already declared.
     */
    public void addGlobalParam(GlobalParam param) throws SchemaException {
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null) {
            error("Duplicate declaration of parameter " + param.getVariableQName().getEQName());
        }
    }

    /**
     * Returns null when no parameter of that name has been declared.
     */
    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    /**
     * HashMap.values() is a view backed by the map, so parameters added later appear in it.
     */
    public Collection<GlobalParam> getGlobalParams() {
        return params.values();
    }
}
