/*
 * Rebuilds a compiled XML Schema from a Schema Component Model document by reacting to its parse
 * events instead of building a tree. Each start tag goes to a handler chosen by its parent's
 * handler, and the handlers are kept on a stack. Each handler creates a schema component, records
 * it under its id, and queues references to other ids as Fixup objects or pending state-machine
 * edges. After the whole document has passed through a checksum filter and a namespace reducer,
 * load resolves the queued references in queue order, wires the edges, and elaborates the
 * collected components. The fields are never reset, so a second load call on the same instance
 * adds to the first call's state.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.DeterminizedState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.sdoc.SelectionParser;
import com.welromex.ee.schema.sdoc.XSDAssert;
import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CheckSumFilter;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.Whitespace;

/**
 * Load a Schema Component Model representation of a schema. This represents an alternative approach
 * to reading a schema in that it assumes that the synthesis and resolution of imported and included modules,
 * and the production of a unified target schema namespace, have already been done, and the results captured
 * in a single document.
 *
 * The schema represented by the Schema Component Model has a property dmk. If this is non-null, a local
 * license is registered for it and the schema is bound to that license.
 */
public class SchemaModelLoader extends ProxyReceiver {

    /**
     * Cast to EnterpriseConfiguration in the constructor, so passing any other kind of
     * Configuration fails there with a ClassCastException.
     */
    private final EnterpriseConfiguration config;
    /**
     * The schema being filled. Handlers add global declarations, named types, groups and notations
     * to it as their start tags arrive, and load returns it once every reference is resolved.
     */
    private final PreparedSchema schema;
    /**
     * Created at the start of load. It is needed afterwards to add state-machine transitions,
     * settle substitution groups and elaborate components, and it stays null until load runs.
     */
    private SchemaCompiler compiler;

    // The symbol table for all components that have an id
    private final HashMap<String, SchemaComponent> components = new HashMap<String, SchemaComponent>(100);

    // The set of anonymous model groups (sequence, choice, all)
    private final HashSet<SchemaComponent> anonComponents = new HashSet<SchemaComponent>(100);

    // The set of fixups to be performed
    private final List<Fixup> fixups = new ArrayList<Fixup>();

    // Stack of node handlers, one per open element
    private final Stack<SCMNodeHandler> handlerStack = new Stack<SCMNodeHandler>();

    /**
     * Set to the NamespaceReducer in load. Handlers that read it during parsing see the namespace
     * bindings in scope at the element being handled, and their XPath expressions, patterns and
     * namespace-sensitive facets are compiled against those bindings.
     */
    private NamespaceResolver namespaceResolver;

    // The name of the element currently being processed
    private NodeName elementName;

    // The set of pending edges in the finite state machine of a complex type
    private final List<PendingEdge> pendingEdges = new ArrayList<PendingEdge>();

    // The name of a Licence to which this schema is bound
    private String dmk = null;


    // Constants used in fixups
    private static final int FIXUP_ELEMENT_TYPE = 1;
    /**
     * These codes only select a branch in Fixup.apply, which compares them for equality; their
     * numeric values carry no ordering.
     */
    private static final int FIXUP_ELEMENT_SUBSTITUTION_GROUP = 2;
    private static final int FIXUP_ATTRIBUTE_TYPE = 11;
    private static final int FIXUP_ALTERNATIVE_TYPE = 12;
    private static final int FIXUP_COMPLEX_TYPE_BASE_TYPE = 21;
    private static final int FIXUP_COMPLEX_TYPE_SIMPLE_TYPE = 22;
    private static final int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX = 23;
    private static final int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE = 24;
    private static final int FIXUP_SIMPLE_TYPE_ITEM_TYPE = 31;
    private static final int FIXUP_SIMPLE_TYPE_MEMBER_TYPE = 32;
    private static final int FIXUP_SIMPLE_TYPE_BASE_TYPE = 33;
    private static final int FIXUP_ATTRIBUTE_USE_DECLARATION = 41;
    private static final int FIXUP_ATTRIBUTE_WILDCARD_REF = 42;
    private static final int FIXUP_ELEMENT_PARTICLE_REF = 51;
    private static final int FIXUP_ELEMENT_WILDCARD_REF = 52;
    private static final int FIXUP_MODEL_GROUP_PARTICLE_REF = 61;
    private static final int FIXUP_KEYREF_KEY = 62;
    private static final int FIXUP_IDENTITY_CONSTRAINT_REF = 63;


    /**
     * Create a loader
     * @param config the Saxon-EE configuration
     */

    public SchemaModelLoader(Configuration config) {
        // ProxyReceiver passes events on to a Sink, which discards them, so the handler callbacks
        // in this class are the only consumers of the document. STRIP asks the pipeline not to
        // schema-validate the SCM input itself.
        super(new Sink(config.makePipelineConfiguration()));
        getPipelineConfiguration().getParseOptions().setSchemaValidationMode(Validation.STRIP);
        this.config = (EnterpriseConfiguration) config;
        schema = new PreparedSchema((EnterpriseConfiguration) config);
    }

    /**
     * Load the SCM representation of the schema
     * @param source the SCM representation of the schema, as an XML source
     * @return a PreparedSchema object representing the schema
     * @throws net.sf.saxon.trans.XPathException if the schema cannot be loaded
     */

    public PreparedSchema load(Source source) throws XPathException {

        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.getParseOptions().setSchemaValidationMode(Validation.STRIP);
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);

        // The reducer sits in front of this receiver and tracks namespace declarations. Keeping it
        // as namespaceResolver lets handlers resolve prefixes at the element currently open.
        NamespaceReducer reducer = new NamespaceReducer(this);
        namespaceResolver = reducer;
        // A fresh compiler for this load. Handlers do not use it while parsing; it is used after
        // parsing, for transitions and elaboration.
        compiler = config.newSchemaCompiler();

        // The filter is the outermost receiver, so it sees the event stream first.
        // setCheckExistingChecksum makes it compare its computed value against a checksum recorded
        // in the document, if there is one.
        CheckSumFilter filter = new CheckSumFilter(reducer);
        filter.setCheckExistingChecksum(true);

        // Sending the source drives startElement, characters and endElement. These build
        // components and queue Fixups and PendingEdges, but nothing is resolved during this step.
        Sender.send(source, filter, null);
        // A checksum mismatch is tolerated only when the document carries no checksum and the root
        // declared no dmk. If a checksum is present, or a licence name was given, a mismatch stops
        // the load before any reference is resolved.
        if (!filter.isChecksumCorrect()) {
            if (filter.isChecksumFound() || dmk != null) {
                throw new XPathException("Invalid checksum in compiled schema file");
            }
        }

        try {
            // Fixups run only now because a reference may name an id declared later in the
            // document. Each Fixup looks its target up in components by id, in the order it was
            // queued during parsing.
            for (Fixup fixup : fixups) {
                fixup.apply();
            }
            // Edges are wired after the fixups, once every term id has been registered. Both ends
            // are fetched by number from the machine recorded on the edge, so an edge may point to
            // a state that was declared after it.
            for (PendingEdge pe : pendingEdges) {
                DeterminizedState start = (DeterminizedState) pe.machine.getState(pe.fromState);
                DeterminizedState end = (DeterminizedState) pe.machine.getState(pe.toState);
                // The ##afterMax marker denotes the edge taken once a counting state has reached
                // its maximum. It has no term component of its own, so it uses the shared
                // MaxOccursTerm instance and is installed with setMaxTransition rather than as a
                // normal transition.
                if (pe.termId.equals("##afterMax")) {
                    Term term = Edge.MaxOccursTerm.getInstance();
                    Edge edge = new Edge();
                    edge.setTerm(term);
                    edge.setTargetState(end);
                    start.setMaxTransition(edge);
                } else {
                    // Other term ids are looked up in components. An ElementDecl becomes a
                    // specific transition, and anything else, such as a Wildcard, becomes a
                    // wildcard transition. An id with no component throws a SchemaException, which
                    // is rethrown below as an XPathException.
                    Term term = (Term) components.get(pe.termId);
                    if (term == null) {
                        throw new SchemaException("Unresolved reference to term " + pe.termId);
                    }
                    Edge edge = new Edge();
                    edge.setTargetState(end);
                    edge.setTerm(term);
                    if (term instanceof ElementDecl) {
                        start.addSpecificTransition(edge, compiler);
                    } else {
                        start.addWildcardTransition(compiler, edge);
                    }
                }
            }

            // The compiler is given the schema before the two passes below, both of which take the
            // compiler as an argument.
            compiler.setPreparedSchema(schema);
            // A separate pass over global element declarations only, run before any elaboration.
            // Local declarations are skipped here, and substitution-group heads were recorded by
            // name during the Fixup pass.
            for (SchemaComponent o : components.values()) {
                if (o instanceof ElementDecl && ((ElementDecl) o).isGlobal()) {
                    ((ElementDecl) o).fixupSubstitutionGroup(compiler);
                }
            }

            // Each user component registered by id is elaborated. Anonymous model groups are then
            // elaborated from anonComponents, because they have no id and so are not in
            // components.
            for (SchemaComponent o : components.values()) {
                if (o instanceof UserSchemaComponent) {
                    ((UserSchemaComponent) o).elaborate(compiler);
                }
            }

            for (SchemaComponent o : anonComponents) {
                if (o instanceof UserSchemaComponent) {
                    ((UserSchemaComponent) o).elaborate(compiler);
                }
            }
        } catch (SchemaException err) {
            // Any SchemaException from the fixups, edge wiring or elaboration reaches the caller
            // as an XPathException.
            throw new XPathException(err);
        }

        return schema;
    }

    /**
     * The root element gets a SchemaHandler whatever its name. Any other element gets the handler
     * its parent's handler returns, which already holds the component the parent created at its
     * own start tag. An element the parent does not expect aborts the load. The handler is pushed
     * before its start processing so that the matching endElement pops it.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        this.elementName = elemName;
        SCMNodeHandler handler;
        if (handlerStack.isEmpty()) {
            handler = new SchemaHandler();
        } else {
            handler = handlerStack.peek().handleChildElement(elementName.getLocalPart());
            if (handler == null) {
                throw new XPathException("No handler defined for element " + elementName.getLocalPart() + " in " + handlerStack.peek().getClass().getName());
            }
        }
        handlerStack.push(handler);
        try {
            handler.processElementStart(elementName.getLocalPart(), attributes);
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }


    /**
     * Whitespace between elements is ignored. Any other text fails the load, because the handlers
     * read only attributes and child elements.
     */
    @Override
    public void characters(/*@NotNull*/ CharSequence chars, Location locationId, int properties) throws XPathException {
        // we're not using the content
        if (!Whitespace.isWhite(chars)) {
            throw new XPathException("Character content not allowed in SCM document");
        }
    }


    /**
     * The stack pairs each end tag with the handler pushed for its start tag. Among the handlers
     * here, only ValueConstraintHandler acts at its end tag, after its item children have all been
     * collected.
     */
    @Override
    public void endElement() throws XPathException {
        SCMNodeHandler handler = handlerStack.pop();
        handler.processElementEnd();
    }

    /**
     * Contract for per-element handlers. handleChildElement is called on the parent after the
     * parent's processElementStart and returns null for an unexpected child. processElementEnd is
     * called after all of the element's children have ended.
     */
    private interface SCMNodeHandler {
        /**
         * Process the attributes of the start tag of an element, and perform any corresponding actions on the
         * schema components under construction
         *
         * @param attributes the attributes attached to the element start tag.
         */
        void processElementStart(String localName, AttributeMap attributes) throws SchemaException;

        /**
         * Accept notification of a child element, and prepare a handler to deal with that element
         * @param localName the local name of the child element
         * @return a SCMNodeHandler for the child element
         */
        SCMNodeHandler handleChildElement(String localName);

        /**
         * Process the end of the element, and perform any corresponding actions
         */
        void processElementEnd();
    }

    /**
     * Handler for the xs:schema element
     */

    private class SchemaHandler implements SCMNodeHandler {
        public SchemaHandler() {}

        /**
         * xsdVersion is compared as a string with the configured XSD version. With 1.1 required
         * and 1.0 configured, "1.1".compareTo("1.0") is positive and loading fails. An absent
         * attribute always passes.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            String xsdVersion = attributes.getValue("", "xsdVersion");
            if (xsdVersion != null && xsdVersion.compareTo(config.getConfigurationProperty(Feature.XSD_VERSION)) > 0) {
                // The schema requires a later XSD version than this configuration supports
                throw new SchemaException("Imported schema component model requires XSD version " + xsdVersion);
            }
            // The dmk value is kept in the loader field for the checksum rule in load. When it is
            // present, a local licence is registered and its id is attached to the schema. The
            // root is handled before any child, so assertions compiled later read this id from the
            // schema.
            dmk = attributes.getValue("", "dmk");
            if (dmk != null) {
                SchemaModelLoader.this.schema.setLocalLicenseId(config.registerLocalLicense(dmk));
            }
        }

        /**
         * Only top-level component kinds are accepted under the root. unique, key and keyref share
         * one handler, which branches on the local name it is given.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "element":
                    return new ElementHandler();
                case "attribute":
                    return new AttributeHandler();
                case "complexType":
                    return new ComplexTypeHandler();
                case "simpleType":
                    return new SimpleTypeHandler();
                case "attributeGroup":
                    return new AttributeGroupHandler();
                case "modelGroupDefinition":
                    return new ModelGroupDefinitionHandler();
                case "notation":
                    return new NotationHandler();
                case "wildcard":
                    return new WildcardHandler();
                case "unique":
                    return new IdentityConstraintHandler();
                case "key":
                    return new IdentityConstraintHandler();
                case "keyref":
                    return new IdentityConstraintHandler();
                default:
                    return null;
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:element
     */

    private class ElementHandler implements SCMNodeHandler {

        /**
         * Set at the start tag. The children created by handleChildElement receive this object,
         * which works only because the start tag is processed before any child is seen.
         */
        private ElementDecl elementDecl;

        public ElementHandler() {
        }

        /**
         * fixed and default children share one handler, and each passes its own element name as
         * the variety of the value constraint.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "identityConstraint":
                    return new IdentityConstraintReferenceHandler(elementDecl);
                case "substitutionGroupAffiliation":
                    return new SubstitutionGroupAffiliationHandler(elementDecl);
                case "alternativeType":
                    return new AlternativeTypeHandler(elementDecl);
                case "fixed":
                case "default":
                    return new ValueConstraintHandler(elementDecl, localName);
                default:
                    return null;
            }
        }

        /**
         * Reads all declaration properties from attributes and registers the new declaration under
         * its id. Only global declarations are added to the schema; local ones are reached through
         * components, by particles that reference their id.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            boolean isGlobal = toBoolean(attributes.getValue("", "global"));
            boolean isNillable = toBoolean(attributes.getValue("", "nillable"));
            boolean isAbstract = toBoolean(attributes.getValue("", "abstract"));
            String type = attributes.getValue("", "type");
            String finalAtt = attributes.getValue("", "final");
            String defaultValue = attributes.getValue("", "default");
            // The third argument is the mask of derivation bits allowed for element declarations.
            // "#all" yields exactly that mask, and a token outside it throws.
            int finalSet = parseFinalOrBlock("final", finalAtt, 19);
            String blockAtt = attributes.getValue("", "block");
            int blockSet = parseFinalOrBlock("block", blockAtt, 19);
            elementDecl = new ElementDecl(config, isGlobal, null);
            elementDecl.setGeneratedId(id);
            components.put(id, elementDecl);
            elementDecl.setElementName(new StructuredQName("", namespace, name));
            elementDecl.setAbstract(isAbstract);
            elementDecl.setNillable(isNillable);
            elementDecl.setBlock(blockSet);
            elementDecl.setFinalProhibitions(finalSet);
            // The default attribute yields only a lexical DEFAULT constraint. A fixed or default
            // child element sets a typed constraint through ValueConstraintHandler when that child
            // ends.
            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, defaultValue);
                elementDecl.setValueConstraint(vc);
            }
            // A leading # names a built-in type by its local name in the XML Schema namespace and
            // is resolved now, by fingerprint only. Any other value is the id of a type in this
            // document and is resolved by a Fixup once all ids are known.
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, type.substring(1));
                    elementDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(elementDecl, type, FIXUP_ELEMENT_TYPE));
                }
            }
            if (isGlobal) {
                schema.addElementDecl(elementDecl);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:substitutionGroupAffiliation
     */

    public class SubstitutionGroupAffiliationHandler implements SCMNodeHandler {

        private final ElementDecl elementDecl;

        public SubstitutionGroupAffiliationHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * ref holds the id of the head declaration. The Fixup later adds the head's component
         * name, so a head declared after this element still resolves. An element may have several
         * such children, and each one queues its own Fixup.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String head = attributes.getValue("", "ref");
            if (head != null) {
                fixups.add(new Fixup(elementDecl, head, FIXUP_ELEMENT_SUBSTITUTION_GROUP));
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:alternativeType
     */

    public class AlternativeTypeHandler implements SCMNodeHandler {

        private final ElementDecl elementDecl;

        public AlternativeTypeHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * The test is compiled to an XPath expression right away, using the namespaces in scope at
         * this element and the default element namespace and xml:base given as attributes. A
         * compile error becomes a SchemaException that aborts the load.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {

            String xpathText = attributes.getValue("", "test");
            String xmlBase = attributes.getValue(NamespaceConstant.XML, "base");
            String defaultNamespace = attributes.getValue("", "defaultNamespace");
            String type = attributes.getValue("", "type");

            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = (IndependentContext) evaluator.getStaticContext();
            env.setNamespaceResolver(namespaceResolver);
            env.setDefaultElementNamespace(defaultNamespace);
            env.setBaseURI(xmlBase);

            XPathExpression condition;
            try {
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            // The alternative keeps the source text and the same static settings alongside the
            // compiled condition, with an empty parameter map.
            TypeAlternative alt = new TypeAlternative(config, condition, xpathText);
            alt.setBaseURI(xmlBase);
            alt.setDefaultElementNamespace(defaultNamespace);
            alt.setNamespaceContext(NamespaceMap.fromNamespaceResolver(namespaceResolver));
            alt.setParameters(new HashMap<StructuredQName, XPathVariable>());

            // The same # rule as for element types applies: built-in types are resolved now, and
            // ids are resolved by a Fixup.
            if (type.startsWith("#")) {
                int fp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, type.substring(1));
                alt.setTypeReference(new TypeReference(fp, config, null));
            } else {
                fixups.add(new Fixup(alt, type, FIXUP_ALTERNATIVE_TYPE));
            }

            // Alternatives are appended to the element declaration in document order.
            elementDecl.addTypeAlternative(alt);

        }

        public void processElementEnd() {

        }
    }

    /**
     * Links an element declaration to a key, keyref or unique constraint declared elsewhere in the
     * document, by id.
     */
    private class IdentityConstraintReferenceHandler implements SCMNodeHandler {

        private final ElementDecl container;
        private IdentityConstraintReference constraintRef;

        public IdentityConstraintReferenceHandler(ElementDecl container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * The reference object is attached to the element immediately, still without a target. Its
         * constraint is filled in during the Fixup pass in load.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String ref = attributes.getValue("", "ref");
            constraintRef = new IdentityConstraintReference();
            container.addIdentityConstraint(constraintRef);
            fixups.add(new Fixup(constraintRef, ref, FIXUP_IDENTITY_CONSTRAINT_REF));
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for key, keyref, and unique
     */

    public class IdentityConstraintHandler implements SCMNodeHandler {

        /**
         * Set at the start tag and passed to the selector and field children, which need the
         * constraint object to exist already.
         */
        private IdentityConstraint identityConstraint;

        /**
         * selector and field share one handler, which tells them apart by the local name it
         * receives.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "selector":
                    return new SelectorHandler(identityConstraint);
                case "field":
                    return new SelectorHandler(identityConstraint);
                default:
                    return null;
            }
        }

        /**
         * Creates the concrete constraint class from the element name and registers it by id. Only
         * keyref queues a Fixup, which resolves its key attribute to the referenced constraint.
         * The default branch is never reached from SchemaHandler, which sends only these three
         * names here.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            String key = attributes.getValue("", "key");

            IdentityConstraint ic;
            StructuredQName nameCode = new StructuredQName("", namespace, name);
            switch (localName) {
                case "unique":
                    ic = new Unique();
                    components.put(id, ic);
                    break;
                case "key":
                    ic = new Key();
                    components.put(id, ic);
                    break;
                case "keyref":
                    ic = new KeyRef();
                    components.put(id, ic);
                    fixups.add(new Fixup(ic, key, FIXUP_KEYREF_KEY));
                    break;
                default:
                    throw new AssertionError("unknown IdentityConstraint " + localName);
            }
            ic.setConfiguration(config);
            ic.setConstraintName(nameCode);
            identityConstraint = ic;
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for selector/field within an identity constraint
     */

    public class SelectorHandler implements SCMNodeHandler {
        private final IdentityConstraint identityConstraint;

        public SelectorHandler(IdentityConstraint identityConstraint) {
            this.identityConstraint = identityConstraint;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * Both selector and field XPaths are parsed into patterns now by SelectionParser, with the
         * boolean flag choosing field syntax. A field is appended to the constraint, so several
         * fields keep document order. A selector is passed to setSelector. Parse errors become
         * SchemaExceptions.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            String xpath = attributes.getValue("", "xpath");
            boolean isField = localName.equals("field");
            String defaultNamespace = attributes.getValue("", "defaultNamespace");
            IndependentContext env = new IndependentContext(config);
            env.setNamespaceResolver(NamespaceMap.fromNamespaceResolver(namespaceResolver));
            env.setDefaultElementNamespace(defaultNamespace);
            Pattern selector;
            try {
                selector = new SelectionParser().parseSelector(xpath, env, isField);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            if (isField) {
                IdentityField idf = new IdentityField(xpath);
                idf.setSelection(selector);
                idf.setNamespaceContext(NamespaceMap.fromNamespaceResolver(namespaceResolver));
                idf.setXPathDefaultNamespace(defaultNamespace);
                identityConstraint.addField(idf);
            } else {
                IdentitySelector ids = new IdentitySelector(xpath);
                ids.setSelection(selector);
                ids.setNamespaceContext(NamespaceMap.fromNamespaceResolver(namespaceResolver));
                ids.setXPathDefaultNamespace(defaultNamespace);
                identityConstraint.setSelector(ids);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:attribute
     */

    private class AttributeHandler implements SCMNodeHandler {
        /**
         * Set at the start tag so that fixed or default children can attach value constraints to
         * it.
         */
        private AttributeDecl attributeDecl;

        public AttributeHandler() {

        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("fixed") || localName.equals("default")) {
                return new ValueConstraintHandler(attributeDecl, localName);
            } else {
                return null;
            }
        }

        /**
         * Works like ElementHandler, but for attributes. It registers the declaration by id, sets
         * its name and name-pool fingerprint, the inheritable flag and any lexical default, and
         * resolves a # type now or queues a Fixup. Only global declarations are added to the
         * schema.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            StructuredQName attributeName = null;
            if (name != null) {
                attributeName = new StructuredQName("", namespace, name);
            }
            boolean isGlobal = toBoolean(attributes.getValue("", "global"));
            boolean isInheritable = toBoolean(attributes.getValue("", "inheritable"));
            String type = attributes.getValue("", "type");
            String defaultValue = attributes.getValue("", "default");
            attributeDecl = new AttributeDecl(config, isGlobal);
            components.put(id, attributeDecl);
            attributeDecl.setAttributeName(attributeName, config.getNamePool().allocateFingerprint(namespace, name));
            attributeDecl.setInheritable(isInheritable);
            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, defaultValue);
                attributeDecl.setValueConstraint(vc);
            }
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, type.substring(1));
                    attributeDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(attributeDecl, type, FIXUP_ATTRIBUTE_TYPE));
                }
            }
            if (isGlobal) {
                schema.addAttributeDecl(attributeDecl);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:complexType
     */

    private class ComplexTypeHandler implements SCMNodeHandler {

        /*@Nullable*/ UserComplexType complexType;

        public ComplexTypeHandler() {
        }

        /**
         * The content-model children modelGroup, elementParticle, elementWildcard and
         * modelGroupParticle all go to ParticleHandler with this type as container, which then
         * calls setParticle on the type.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "openContent":
                    return new OpenContentHandler(complexType);
                case "attributeUse":
                    return new AttributeUseHandler(complexType);
                case "attributeWildcard":
                    return new AttributeWildcardHandler(complexType);
                case "modelGroup":
                    return new ParticleHandler(complexType);
                case "elementParticle":
                    return new ParticleHandler(complexType);
                case "elementWildcard":
                    return new ParticleHandler(complexType);
                case "modelGroupParticle":
                    return new ParticleHandler(complexType);
                case "finiteStateMachine":
                    return new FiniteStateMachineHandler(complexType);
                case "assertion":
                    return new AssertionHandler(complexType);
                default:
                    return null;
            }
        }

        /**
         * An unnamed type takes its id as its local name in a fixed anonymous-type namespace, so
         * every complex type gets a StructuredQName and a name-pool fingerprint. For example, an
         * unnamed type with id t7 is named t7 in that namespace.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int fp;
            if (name == null) {
                fp = config.getNamePool().allocateFingerprint("http://ns.welromex.com/anonymous-type", id);
                name = id;
                namespace = "http://ns.welromex.com/anonymous-type";
            } else {
                fp = config.getNamePool().allocateFingerprint(namespace, name);
            }
            String base = attributes.getValue("", "base");
            String variety = attributes.getValue("", "variety");
            boolean isAbstract = toBoolean(attributes.getValue("", "abstract"));
            String derivation = attributes.getValue("", "derivationMethod");
            String simpleType = attributes.getValue("", "simpleType");

            // The combined attribute group is set to empty before any attributeUse or
            // attributeWildcard child is added to the type.
            complexType = new UserComplexType(config, null);
            complexType.setEmptyCombinedAttributeGroup();
            components.put(id, complexType);
            complexType.setTypeName(new StructuredQName("", namespace, name), fp);
            if (base != null) {
                if (base.startsWith("#")) {
                    int basefp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, base.substring(1));
                    complexType.setBaseTypeReference(new TypeReference(basefp, config, null));
                } else {
                    fixups.add(new Fixup(complexType, base, FIXUP_COMPLEX_TYPE_BASE_TYPE));
                }
            }
            // The variety defaults to "element-only". Any unrecognised variety
            // string also ends up as that.
            int varietyCode = ComplexType.VARIETY_ELEMENT_ONLY;
            switch (variety) {
                case "mixed":
                    varietyCode = ComplexType.VARIETY_MIXED;
                    break;
                case "empty":
                    varietyCode = ComplexType.VARIETY_EMPTY;
                    break;
                case "element-only":
                    varietyCode = ComplexType.VARIETY_ELEMENT_ONLY;
                    break;
                case "simple":
                    varietyCode = ComplexType.VARIETY_SIMPLE;
                    break;
            }
            complexType.setVariety(varietyCode);
            complexType.setAbstract(isAbstract);
            // The derivation method is passed on as the raw attribute string, without checking.
            complexType.setDerivationMethodName(derivation);
            // simpleType names the content type for simple content and follows the same # rule as
            // base.
            if (simpleType != null) {
                if (simpleType.startsWith("#")) {
                    int typefp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, simpleType.substring(1));
                    complexType.setSimpleContentTypeReference(new TypeReference(typefp, config, null));
                } else {
                    fixups.add(new Fixup(complexType, simpleType, FIXUP_COMPLEX_TYPE_SIMPLE_TYPE));
                }
            }
            if (name == null) {
                schema.addAnonymousType(complexType);
            } else {
                schema.addType(complexType);
            }

            // Block and final are parsed with the mask 3 for complex types. An unknown token, or
            // one whose bit lies outside that mask, raises a SchemaException.
            String blockAtt = attributes.getValue("", "block");
            int blockSet = parseFinalOrBlock("block", blockAtt, 3);
            complexType.setBlock(blockSet);

            String finalAtt = attributes.getValue("", "final");
            int finalSet = parseFinalOrBlock("final", finalAtt, 3);
            complexType.setFinalProhibitions(finalSet);

        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:simpleType
     */

    private class SimpleTypeHandler implements SCMNodeHandler {

        /*@Nullable*/ private UserSimpleType simpleType;

        public SimpleTypeHandler() {}

        /**
         * Facet names are checked against the configured XSD version, so a facet defined only in a
         * later version has no handler and aborts the load. assert also goes to FacetHandler,
         * which passes its assertion child on to AssertionHandler.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            if (Facet.isFacetName(localName, getConfiguration().getXsdVersion()) || localName.equals("assert")) {
                return new FacetHandler(simpleType);
            } else if (localName.equals("preprocess")) {
                return new PreprocessHandler(simpleType);
            } else {
                return null;
            }
        }

        /**
         * The variety attribute alone picks the class, and a missing or unknown variety throws.
         * Unnamed types are named after their id, the same way as complex types.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int fingerprint;
            if (name == null) {
                fingerprint = config.getNamePool().allocateFingerprint("http://ns.welromex.com/anonymous-type", id);
                name = id;
                namespace = "http://ns.welromex.com/anonymous-type";
            } else {
                fingerprint = config.getNamePool().allocateFingerprint(namespace, name);
            }
            String base = attributes.getValue("", "base");
            String variety = attributes.getValue("", "variety");
            String itemType = attributes.getValue("", "itemType");
            String memberTypes = attributes.getValue("", "memberTypes");

            if ("atomic".equals(variety)) {
                simpleType = new UserAtomicType(config);
            } else if ("list".equals(variety)) {
                simpleType = new UserListType(config);
            } else if ("union".equals(variety)) {
                simpleType = new UserUnionType(config);
            } else {
                throw new SchemaException("Unknown simple type variety: " + variety);
            }
            components.put(id, simpleType);
            simpleType.setTypeName(new StructuredQName("", namespace, name), fingerprint);
            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, base.substring(1));
                    simpleType.setBaseTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(simpleType, base, FIXUP_SIMPLE_TYPE_BASE_TYPE));
                }
            }
            // itemType casts the type to a list type and memberTypes casts it to a union type, so
            // each attribute needs the matching variety or a ClassCastException follows.
            if (itemType != null) {
                if (itemType.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, itemType.substring(1));
                    ((UserListType) simpleType).setItemTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(simpleType, itemType, FIXUP_SIMPLE_TYPE_ITEM_TYPE));
                }
            }
            // Member types are split on whitespace. # members are added now and id members during
            // the Fixup pass, so with memberTypes "#string t4 #int" the union receives string,
            // then int, then t4.
            if (memberTypes != null) {
                StringTokenizer st = new StringTokenizer(memberTypes, " \t\n\r");
                while (st.hasMoreTokens()) {
                    String memberType = st.nextToken();
                    if (memberType.startsWith("#")) {
                        int fp = config.getNamePool().getFingerprint(NamespaceConstant.SCHEMA, memberType.substring(1));
                        ((UserUnionType) simpleType).addMemberTypeReference(new TypeReference(fp, config, null));
                    } else {
                        fixups.add(new Fixup(simpleType, memberType, FIXUP_SIMPLE_TYPE_MEMBER_TYPE));
                    }
                }
            }

            if (name == null) {
                schema.addAnonymousType(simpleType);
            } else {
                schema.addType(simpleType);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for attributeGroup
     */

    private class AttributeGroupHandler implements SCMNodeHandler {
        /**
         * Created in the constructor, before the start tag, and registered under its id once the
         * start tag is processed.
         */
        final AttributeGroupDecl group;

        public AttributeGroupHandler() {
            group = new AttributeGroupDecl(config);
        }

        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "attributeUse":
                    return new AttributeUseHandler(group);
                case "attributeWildcard":
                    return new AttributeWildcardHandler(group);
                default:
                    return null;
            }
        }

        /**
         * The group is added to the schema whether it is named or not; without a name attribute
         * its name is null.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            StructuredQName nameCode = null;
            if (name != null) {
                nameCode = new StructuredQName("", namespace, name);
            }
            components.put(id, group);
            group.setAttributeGroupName(nameCode);
            schema.addAttributeGroup(group);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:notation
     */

    private class NotationHandler implements SCMNodeHandler {

        public NotationHandler() {}

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * An unnamed notation gets the prefix anon and its id as local name in the anonymous-type
         * namespace. System and public ids are copied as given and may be null.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            Notation notation = new Notation(config, null);
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            StructuredQName nameCode;
            if (name == null) {
                nameCode = new StructuredQName("anon", "http://ns.welromex.com/anonymous-type", id);
            } else {
                nameCode = new StructuredQName("", namespace, name);
            }
            notation.setNotationName(nameCode);
            String systemId = attributes.getValue("", "systemId");
            notation.setNotationSystemId(systemId);
            String publicId = attributes.getValue("", "publicId");
            notation.setNotationPublicId(publicId);

            components.put(id, notation);
            schema.addNotation(notation);

        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for modelGroupDefinition
     */

    private class ModelGroupDefinitionHandler extends ModelGroupHandler {

        public ModelGroupDefinitionHandler() {

        }

        /**
         * Reuses ModelGroupHandler's child routing by storing the definition in the inherited
         * group field, so particles inside the definition are added to it directly. Unlike inline
         * groups, it goes into components under its id rather than into anonComponents.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            StructuredQName modelGroupName = new StructuredQName("", namespace, name);
            ModelGroupDefinition mgd = new ModelGroupDefinition(config, null);
            mgd.setModelGroupName(modelGroupName);
            components.put(id, mgd);
            schema.addGroup(mgd);
            group = mgd;
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:attributeUse
     */

    private class AttributeUseHandler implements SCMNodeHandler {
        /**
         * Either a UserComplexType or, in every other case, an AttributeGroupDecl; the cast at
         * start time relies on this.
         */
        private final SchemaComponent container;
        private AttributeUse attributeUse;

        public AttributeUseHandler(SchemaComponent container) {
            this.container = container;
        }

        /**
         * fixed and default children build a typed constraint on this attribute use when they end.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("fixed") || localName.equals("default")) {
                return new ValueConstraintHandler(attributeUse, localName);
            } else {
                return null;
            }
        }

        /**
         * The use is attached to its container immediately: a complex type takes it as a
         * non-inherited use, and anything else is cast to AttributeGroupDecl. inheritable is
         * stored as 1 or 0, and a missing required attribute means OPTIONAL. Until load runs the
         * ref Fixup, the use has no declaration or name.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            boolean required = toBoolean(attributes.getValue("", "required"));
            boolean isInheritable = toBoolean(attributes.getValue("", "inheritable"));
            String ref = attributes.getValue("", "ref");
            String defaultValue = attributes.getValue("", "default");

            attributeUse = new AttributeUse(config);
            attributeUse.setInheritable(isInheritable ? 1 : 0);
            if (container instanceof UserComplexType) {
                ((UserComplexType) container).addNonInheritedAttributeUse(attributeUse);
            } else {
                ((AttributeGroupDecl) container).addAttributeUse(attributeUse);
            }
            attributeUse.setUse(required ? Optionality.REQUIRED : Optionality.OPTIONAL);
            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, defaultValue);
                attributeUse.setValueConstraint(vc);
            }
            fixups.add(new Fixup(attributeUse, ref, FIXUP_ATTRIBUTE_USE_DECLARATION));
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for individual facet elements within simpleType
     */

    private class FacetHandler implements SCMNodeHandler {
        private final UserSimpleType simpleType;

        public FacetHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("assertion")) {
                return new AssertionHandler(simpleType);
            } else {
                return null;
            }
        }

        /**
         * An assert element creates no facet here; its assertion child is compiled by
         * AssertionHandler and added as an AssertionFacet. Any other facet is built from its name
         * and lexical value. The current namespace bindings are passed only when
         * namespaceSensitive is true, and fixed is applied only when present.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            if (!localName.equals("assert")) {
                String value = attributes.getValue("", "value");
                boolean namespaceSensitive = toBoolean(attributes.getValue("", "namespaceSensitive"));
                NamespaceResolver resolver = null;
                if (namespaceSensitive) {
                    resolver = NamespaceMap.fromNamespaceResolver(namespaceResolver);
                }
                Facet facet = Facet.makeFacet(localName, value, config, resolver);
                String fixed = attributes.getValue("", "fixed");
                if (fixed != null) {
                    facet.setFixed(toBoolean(fixed));
                }
                // Pattern facets are marked not to be merged, take optional regex flags, and are
                // compiled here during loading with a null argument.
                if (facet instanceof PatternFacet) {
                    ((PatternFacet) facet).setDoNotMerge(true);
                    String flags = attributes.getValue("", "flags");
                    if (flags != null) {
                        ((PatternFacet) facet).setFlags(flags);
                    }
                    ((PatternFacet) facet).compile(null);
                }
                simpleType.addFacet(facet);
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for preprocess
     */

    private class PreprocessHandler implements SCMNodeHandler {
        private final UserSimpleType simpleType;
        private final PreprocessFacet facet;

        /**
         * The facet is created and added to the type when the handler is constructed, before the
         * start tag. The first assertion child becomes its action and the next its reverse action,
         * as decided in AssertionHandler.
         */
        public PreprocessHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
            facet = new PreprocessFacet();
            simpleType.addFacet(facet);
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("assertion")) {
                return new AssertionHandler(facet);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes) {
            String fixed = attributes.getValue("", "fixed");
            if (fixed != null) {
                facet.setFixed(toBoolean(fixed));
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for particle
     */

    private class ParticleHandler implements SCMNodeHandler {

        /**
         * Either the enclosing ModelGroup or the owning UserComplexType; any other container
         * throws IllegalArgumentException at start time.
         */
        private final SchemaComponent container;
        private Particle particle;

        public ParticleHandler(SchemaComponent container) {
            this.container = container;
        }

        /**
         * A nested sequence, choice or all under a modelGroupParticle becomes that particle's
         * inline target. The cast to ModelGroupParticle fails for the other particle kinds.
         */
        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "sequence":
                    return new ModelGroupHandler((ModelGroupParticle) particle);
                case "choice":
                    return new ModelGroupHandler((ModelGroupParticle) particle);
                case "all":
                    return new ModelGroupHandler((ModelGroupParticle) particle);
                default:
                    return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {

            switch (localName) {
                case "elementParticle":
                    particle = new ElementParticle(config, null);
                    break;
                case "elementWildcard":
                    particle = new ElementWildcard(config);
                    break;
                case "modelGroupParticle":
                    particle = new ModelGroupParticle(config, null);
                    break;
                default:
                    throw new SchemaException("Unknown kind of particle " + localName);
            }

            // Integer.parseInt throws NumberFormatException on non-numeric text, and this is not
            // turned into a SchemaException. After trimming, " 0 " gives 0, and "unbounded" gives
            // Particle.UNBOUNDED.
            String minOccursAtt = attributes.getValue("", "minOccurs");
            // minOccurs defaults to 1 when absent, and an absent maxOccurs means unbounded.
            int minOccurs = 1;
            if (minOccursAtt != null) {
                minOccurs = Integer.parseInt(minOccursAtt.trim());
            }
            particle.setMinOccurs(minOccurs);
            String maxOccursAtt = attributes.getValue("", "maxOccurs");
            int maxOccurs = Particle.UNBOUNDED;
            if (maxOccursAtt != null) {
                maxOccursAtt = maxOccursAtt.trim();
                if (maxOccursAtt.equals("unbounded")) {
                    maxOccurs = Particle.UNBOUNDED;
                } else {
                    maxOccurs = Integer.parseInt(maxOccursAtt);
                }
            }
            particle.setMaxOccurs(maxOccurs);

            // Element particles and element wildcards always queue a ref Fixup. A model group
            // particle queues one only when it has a ref; otherwise its group comes from a nested
            // sequence, choice or all child.
            if (particle instanceof ElementParticle) {
                String ref = attributes.getValue("", "ref");
                fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_PARTICLE_REF));
            } else if (particle instanceof ModelGroupParticle) {
                String ref = attributes.getValue("", "ref");
                if (ref != null) {
                    fixups.add(new Fixup(particle, ref, FIXUP_MODEL_GROUP_PARTICLE_REF));
                }
            } else if (particle instanceof ElementWildcard) {
                String ref = attributes.getValue("", "ref");
                fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_WILDCARD_REF));
            } else {
                throw new IllegalStateException("Unknown particle " + particle.getClass().getName());
            }

            // Inside a model group the particle is appended, keeping document order. Directly
            // under a complex type it becomes the type's single particle through setParticle.
            if (container instanceof ModelGroup) {
                ((ModelGroup) container).addParticle(particle);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType) container).setParticle(particle);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for individual model groups (sequence, choice, all) within complexType
     */

    private class ModelGroupHandler implements SCMNodeHandler {
        /**
         * The particle whose inline group this handler builds, or null when the handler is the
         * base of ModelGroupDefinitionHandler.
         */
        private final ModelGroupParticle referrer;

        /**
         * Protected so that ModelGroupDefinitionHandler can store the definition in it. Child
         * particles are added to whatever group this holds.
         */
        protected ModelGroup group;

        public ModelGroupHandler() {
            referrer = null;
        }

        public ModelGroupHandler(ModelGroupParticle referrer) {
            this.referrer = referrer;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            switch (localName) {
                case "elementParticle":
                    return new ParticleHandler(group);
                case "elementWildcard":
                    return new ParticleHandler(group);
                case "modelGroupParticle":
                    return new ParticleHandler(group);
                default:
                    return null;
            }
        }

        /**
         * An inline group is wired to its referring particle and kept in anonComponents, so that
         * load elaborates it even though it has no id.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {

            switch (localName) {
                case "sequence":
                    group = new SequenceModelGroup();
                    break;
                case "choice":
                    group = new ChoiceModelGroup();
                    break;
                case "all":
                    group = new AllModelGroup();
                    break;
                default:
                    throw new SchemaException("Unknown kind of model group " + localName);
            }
            if (referrer != null) {
                referrer.setTarget(group);
            }
            anonComponents.add(group);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for assert within complexType or simpleType
     */

    private class AssertionHandler implements SCMNodeHandler {
        private final Object container;

        public AssertionHandler(Object container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * Complex-type assertions use XSDAssert.CustomizedXPath and all others a plain evaluator.
         * In both cases the static context receives the in-scope namespaces, xml:base, the default
         * element namespace, the schema's licence id and schema awareness before the test is
         * compiled.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {

            String xpathText = attributes.getValue("", "test");
            String xmlBase = attributes.getValue(NamespaceConstant.XML, "base");
            String defaultNamespace = attributes.getValue("", "defaultNamespace");
            String sweep = attributes.getValue("", "sweep");

            XPathEvaluator evaluator;
            if (container instanceof UserComplexType) {
                evaluator = new XSDAssert.CustomizedXPath(config);
            } else {
                evaluator = new XPathEvaluator(config);
            }
            IndependentContext env = (IndependentContext) evaluator.getStaticContext();
            env.setNamespaceResolver(NamespaceMap.fromNamespaceResolver(namespaceResolver));
            env.setBaseURI(xmlBase);
            env.setDefaultElementNamespace(defaultNamespace);
            env.getPackageData().setLocalLicenseId(schema.getLocalLicenseId());
            env.setSchemaAware(true);

            // isSimple covers simple types and complex types whose content is simple.
            boolean isSimple = container instanceof UserSimpleType ||
                    (container instanceof UserComplexType &&
                             ((UserComplexType) container).isSimpleContent());

            XPathVariable valueVariable = null;
            // The text check is a plain substring test, so a test that mentions $values also
            // declares $value.
            if (isSimple || container instanceof PreprocessFacet || xpathText.contains("$value")) {
                // Declare $value for simple content, preprocess facets, or where the test refers to it
                valueVariable = env.declareVariable("", "value");
            }

            XPathExpression condition;
            try {
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                // A test that fails to compile aborts the load as a SchemaException.
                throw new SchemaException(err);
            }
            Assertion assertion = new Assertion(config, condition, valueVariable, new HashMap<>(), xpathText);
            assertion.setStaticContext(env);
            if (sweep != null) {
                // Sweep.valueOf accepts only an exact enum constant name; any other text throws
                // IllegalArgumentException.
                assertion.setSweep(Sweep.valueOf(sweep));
            }

            // Failing nodes are reported only for complex-type assertions that have no sweep
            // attribute.
            assertion.setReturnsFailingNodes(container instanceof UserComplexType && sweep == null);

            // The assertion is routed by container. A complex type takes it directly, and a simple
            // type receives it wrapped in a new AssertionFacet. A preprocess facet takes its first
            // assertion as the action and later ones through setReverseAction.
            if (container instanceof UserComplexType) {
                ((UserComplexType) container).addAssertion(assertion);

            } else if (container instanceof UserSimpleType) {
                UserSimpleType ust = (UserSimpleType) container;
                AssertionFacet facet = new AssertionFacet(assertion);
                ust.addFacet(facet);

            } else if (container instanceof PreprocessFacet) {
                PreprocessFacet ppf = (PreprocessFacet) container;
                if (ppf.getAction() == null) {
                    ppf.setAction(assertion);
                } else {
                    ppf.setReverseAction(assertion);
                }
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:openContent
     */

    private class OpenContentHandler implements SCMNodeHandler {
        private final UserComplexType container;

        public OpenContentHandler(UserComplexType container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * The mode suffix queues the suffix Fixup and any other mode queues interleave. The
         * wildcard is found by id during load, by which time the type's state machine, if there is
         * one, already exists, so the Fixup can update both.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String mode = attributes.getValue("", "mode");
            String wildcardRef = attributes.getValue("", "wildcard");
            if (mode.equals("suffix")) {
                fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX));
            } else {
                fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE));
            }
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:attributeWildcard
     */

    private class AttributeWildcardHandler implements SCMNodeHandler {
        private final SchemaComponent container;

        public AttributeWildcardHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * The attribute wildcard is attached to its container now, and its Wildcard body is
         * resolved by id in the Fixup pass. A container other than an attribute group or complex
         * type throws IllegalArgumentException.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            AttributeWildcard awc = new AttributeWildcard((EnterpriseConfiguration)getConfiguration());
            if (container instanceof AttributeGroupDecl) {
                ((AttributeGroupDecl) container).setAnyAttribute(awc);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType) container).setNonInheritedAnyAttribute(awc);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }

            String ref = attributes.getValue("", "ref");
            fixups.add(new Fixup(awc, ref, FIXUP_ATTRIBUTE_WILDCARD_REF));
        }

        public void processElementEnd() {

        }

    }

    /**
     * Handler for fixed or default value constraints
     */

    private class ValueConstraintHandler implements SCMNodeHandler {

        private final SchemaComponent container;
        /**
         * Filled by ItemHandler children in document order.
         */
        private final ArrayList<AtomicValue> atomicValues = new ArrayList<AtomicValue>(4);
        private String lexicalForm;
        private String variety;

        public ValueConstraintHandler(SchemaComponent container, String variety) {
            this.container = container;
            this.variety = variety;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("item")) {
                return new ItemHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes) {

            // The lexical form is kept beside the typed value built at the end tag.
            lexicalForm = attributes.getValue("", "lexicalForm");
        }

        /**
         * One item gives that value itself, while none or several give an AtomicArray; for
         * example, items 1 and 2 of a list default give a two-item array. The constraint is FIXED
         * only for the variety fixed. It is set only on containers that implement
         * ComponentWithValueConstraint, and other containers are left untouched.
         */
        public void processElementEnd() {
            AtomicSequence v;
            if (atomicValues.size() == 1) {
                v = atomicValues.get(0);
            } else {
                v = new AtomicArray(atomicValues);
            }

            if (container instanceof ComponentWithValueConstraint) {
                ValueConstraint.Variety var = variety.equals("fixed") ? ValueConstraint.Variety.FIXED : ValueConstraint.Variety.DEFAULT;
                ValueConstraint vc = new ValueConstraint(var, lexicalForm);
                vc.setValue(v);
                ((ComponentWithValueConstraint) container).setValueConstraint(vc);
            }

        }

        /**
         * Called by ItemHandler at each child's start tag, so all values are present by the time
         * this handler ends.
         */
        public void appendAtomicValue(AtomicValue item) {
            atomicValues.add(item);
        }

    }

    /**
     * Handler for a single item within a list value
     */

    private class ItemHandler implements SCMNodeHandler {

        private final ValueConstraintHandler container;

        public ItemHandler(ValueConstraintHandler container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * type is # followed by a built-in local name in the XML Schema namespace, cast to
         * BuiltInAtomicType. Without a namespace attribute, the lexical value is converted using
         * the configuration's conversion rules and the first atomic value is kept.
         */
        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            String type = attributes.getValue("", "type");
            BuiltInAtomicType t = (BuiltInAtomicType) config.getSchemaType(
                    new StructuredQName("", NamespaceConstant.SCHEMA, type.substring(1)));
            String value = attributes.getValue("", "value");
            AtomicValue typedValue;
            String namespace = attributes.getValue("", "namespace");
            try {
                if (namespace == null) {
                    typedValue = t.getTypedValue(value, null, config.getConversionRules()).head();
                } else {
                    // With a namespace attribute, the value is split into prefix and local part,
                    // so p:code gives prefix p and local part code in that namespace. Only QName
                    // and NOTATION are accepted here.
                    String[] parts = NameChecker.getQNameParts(value);
                    if (t.equals(BuiltInAtomicType.QNAME)) {
                        typedValue = new QNameValue(parts[0], namespace, parts[1]);
                    } else if (t.equals(BuiltInAtomicType.NOTATION)) {
                        typedValue = new NotationValue(parts[0], namespace, parts[1]);
                    } else {
                        throw new AssertionError("Unknown namespace-sensitive type " + type);
                    }

                }
            } catch (QNameException | XPathException e) {
                throw new SchemaException(e);
            }
            container.appendAtomicValue(typedValue);
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:wildcard
     */

    private class WildcardHandler implements SCMNodeHandler {

        public WildcardHandler() {

        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        public void processElementStart(String localName, AttributeMap attributes) throws SchemaException {
            Wildcard wildcard = new Wildcard();
            wildcard.setConfiguration((EnterpriseConfiguration)getConfiguration());
            String id = attributes.getValue("", "id");
            // The id is optional; wildcards without one are not registered and cannot be
            // referenced.
            if (id != null) {
                components.put(id, wildcard);
            }
            String processContents = attributes.getValue("", "processContents");
            wildcard.setProcessContents(processContents);
            String constraint = attributes.getValue("", "constraint");
            // enumeration starts from no namespaces allowed and adds each listed token. not adds
            // each token as disallowed, and any leaves the defaults. ##local becomes the empty
            // string, meaning no namespace, so "##local ns1" allows unqualified names and ns1.
            switch (constraint) {
                case "enumeration":
                    wildcard.setNoNamespacesAllowed();
                    String namespaces = attributes.getValue("", "namespaces");
                    StringTokenizer st = new StringTokenizer(namespaces, " \t\n\r");
                    while (st.hasMoreTokens()) {
                        String ns = st.nextToken();
                        wildcard.addAllowedNamespace(ns.equals("##local") ? "" : ns);
                    }
                    break;
                case "not":
                    namespaces = attributes.getValue("", "namespaces");
                    st = new StringTokenizer(namespaces, " \t\n\r");
                    while (st.hasMoreTokens()) {
                        String ns = st.nextToken();
                        wildcard.addDisallowedNamespace(ns.equals("##local") ? "" : ns);
                    }
                    break;
                case "any":
                    break;
                default:
                    throw new SchemaException("Unknown wildcard constraint " + constraint);
            }
            // ##defined and ##definedSibling set flags. Any other token is a Clark name of the
            // form {uri}local, allocated in the name pool and masked down to its fingerprint.
            String disallowedQNames = attributes.getValue("", "notQName");
            if (disallowedQNames != null) {
                NamePool pool = getNamePool();
                StringTokenizer st = new StringTokenizer(disallowedQNames, " \r\t\n");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if ("##defined".equals(token)) {
                        wildcard.setDisallowDefinedNames(true);
                    } else if ("##definedSibling".equals(token)) {
                        wildcard.setDisallowDefinedSiblings(true);
                    } else {
                        int nc = pool.allocateClarkName(token);
                        wildcard.addDisallowedQName(nc & NamePool.FP_MASK);
                    }
                }
            }

        }

        public void processElementEnd() {

        }

    }

    /**
     * Handler for xs:finiteStateMachine
     */

    private class FiniteStateMachineHandler implements SCMNodeHandler {

        private final FiniteStateMachine fsm;

        /**
         * The machine is created and attached to the complex type when the handler is constructed,
         * so the open-content Fixup later finds it on the type.
         */
        public FiniteStateMachineHandler(UserComplexType complexType) {
            fsm = new FiniteStateMachine(complexType, true);
            complexType.setFiniteStateMachine(fsm);
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("state")) {
                return new FiniteStateMachineStateHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeMap attributes) {

        }

        /**
         * Used by state and edge handlers to reach the shared machine.
         */
        public FiniteStateMachine getFiniteStateMachine() {
            return fsm;
        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for a state within a finite state machine
     */

    private class FiniteStateMachineStateHandler implements SCMNodeHandler {

        private final FiniteStateMachineHandler fsmHandler;
        private DeterminizedState state;

        public FiniteStateMachineStateHandler(FiniteStateMachineHandler fsmHandler) {
            this.fsmHandler = fsmHandler;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("edge")) {
                // The edge handler receives the state created at this element's start tag as the
                // edge's source.
                return new FiniteStateMachineEdgeHandler(fsmHandler, state);
            } else {
                return null;
            }
        }

        /**
         * State 0 reuses the machine's initial state, and any other number creates a new state.
         * Limits are set only when both minOccurs and maxOccurs are present, with unbounded mapped
         * to -1, so 2 and unbounded give setLimits(2, -1). afterMax queues an edge to that state
         * number, which load resolves later.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String stateNumber = attributes.getValue("", "nr");
            FiniteStateMachine fsm = fsmHandler.getFiniteStateMachine();
            if (stateNumber.equals("0")) {
                state = (DeterminizedState) fsm.getInitialState();
            } else {
                state = new DeterminizedState(fsm);
            }
            String isFinal = attributes.getValue("", "final");
            state.setFinalState(toBoolean(isFinal));
            String min = attributes.getValue("", "minOccurs");
            String max = attributes.getValue("", "maxOccurs");
            if (min != null && max != null) {
                state.setLimits(Integer.parseInt(min), max.equals("unbounded") ? -1 : Integer.parseInt(max));
            }

            String afterMax = attributes.getValue("", "afterMax");
            if (afterMax != null) {
                PendingEdge leavingEdge = new PendingEdge();
                leavingEdge.machine = fsm;
                leavingEdge.termId = "##afterMax";
                leavingEdge.fromState = Integer.parseInt(stateNumber);
                leavingEdge.toState = Integer.parseInt(afterMax);
                pendingEdges.add(leavingEdge);
            }

        }

        public void processElementEnd() {

        }
    }

    /**
     * Handler for xs:edge
     */

    private class FiniteStateMachineEdgeHandler implements SCMNodeHandler {

        private final FiniteStateMachineHandler fsm;
        private final DeterminizedState state;

        public FiniteStateMachineEdgeHandler(FiniteStateMachineHandler fsm, DeterminizedState state) {
            this.fsm = fsm;
            this.state = state;
        }

        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        /**
         * The edge's source is this state's own number; its target and term come from attributes,
         * and a missing to fails in parseInt. The edge is only queued, because its target state
         * and term may appear later in the document.
         */
        public void processElementStart(String localName, AttributeMap attributes) {
            String term = attributes.getValue("", "term");
            String targetStateStr = attributes.getValue("", "to");
            int targetState = Integer.parseInt(targetStateStr);

            PendingEdge pe = new PendingEdge();
            pe.machine = fsm.getFiniteStateMachine();
            pe.fromState = state.getStateNumber();
            pe.toState = targetState;
            pe.termId = term;

            pendingEdges.add(pe);
        }

        public void processElementEnd() {

        }
    }

    /**
     * A deferred state-machine edge. The machine and the two state numbers locate its ends, and
     * termId is either a component id or the ##afterMax marker.
     */
    private static class PendingEdge {
        public FiniteStateMachine machine;
        public int fromState;
        public int toState;
        public String termId;

    }


    /**
     * Null gives false; after trimming, only "1" or "true" give true, so " true " is true while
     * "TRUE" and "0" are false.
     */
    private static boolean toBoolean(/*@Nullable*/ String s)  {
        if (s == null) {
            return false;
        }
        s = s.trim();
        return s.equals("1") || s.equals("true");
    }

    /**
     * Null gives 0, and "#all" (surrounding whitespace allowed) gives the whole allowed mask.
     * Otherwise each whitespace-separated token maps to its derivation constant, must lie inside
     * allowed, and is ORed into the result. So "restriction extension" gives both bits when both
     * are allowed, an unknown or disallowed token throws, and an empty string gives 0.
     */
    public int parseFinalOrBlock(String attrName, /*@Nullable*/ String finalValue, int allowed) throws SchemaException {
        if (finalValue == null) {
            return 0;
        } else if (Whitespace.trim(finalValue).equals("#all")) {
            return allowed;
        } else {
            int result = 0;
            StringTokenizer tokenizer = new StringTokenizer(finalValue, " \t\n\r", false);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int v;
                switch (token) {
                    case "restriction":
                        v = SchemaType.DERIVATION_RESTRICTION;
                        break;
                    case "extension":
                        v = SchemaType.DERIVATION_EXTENSION;
                        break;
                    case "list":
                        v = SchemaType.DERIVATION_LIST;
                        break;
                    case "union":
                        v = SchemaType.DERIVATION_UNION;
                        break;
                    case "substitution":
                        v = SchemaType.DERIVATION_SUBSTITUTION;
                        break;
                    default:
                        String err = "Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE);
                        throw new SchemaException(err);
                }
                if ((v & ~allowed) != 0) {
                    String err = "The " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE) + " is not allowed here";
                    throw new SchemaException(err);
                }
                result |= v;
            }
            return result;
        }
    }

    /**
     * A deferred link: source is the component to complete, targetId is an id looked up in
     * components (or a #-prefixed built-in name for types), and property selects which setter
     * apply calls.
     */
    private class Fixup {
        private final Object source;
        private final String targetId;
        private final int property;

        public Fixup(Object source, String targetId, int property) {
            this.source = source;
            this.targetId = targetId;
            this.property = property;
        }

        public void apply() {
            switch (property) {
                case FIXUP_ELEMENT_TYPE:
                    ((ElementDecl) source).setTypeReference(makeTypeReference(targetId));
                    break;
                // The head is recorded by its component name, not as an object. An id with no
                // component makes head null, and apply then fails with a NullPointerException.
                case FIXUP_ELEMENT_SUBSTITUTION_GROUP:
                    ElementDecl head = (ElementDecl) components.get(targetId);
                    ((ElementDecl) source).addSubstitutionGroupHead(head.getComponentName());
                    break;
                case FIXUP_ATTRIBUTE_TYPE:
                    ((AttributeDecl) source).setTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_ALTERNATIVE_TYPE:
                    ((TypeAlternative) source).setTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_COMPLEX_TYPE_BASE_TYPE:
                    ((UserComplexType) source).setBaseTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_COMPLEX_TYPE_SIMPLE_TYPE:
                    ((UserComplexType) source).setSimpleContentTypeReference(makeTypeReference(targetId));
                    break;

                // Open content sets the wildcard on the type and also on its state machine when
                // there is one. The boolean passed to the machine is false for suffix and true for
                // interleave.
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX: {
                    Wildcard wildcard = (Wildcard) components.get(targetId);
                    ((UserComplexType) source).setOpenContentWildcard(wildcard, "suffix", true);
                    FiniteStateMachine fsm = ((UserComplexType) source).getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, false);
                    }
                }
                break;
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE: {
                    Wildcard wildcard = (Wildcard) components.get(targetId);
                    ((UserComplexType) source).setOpenContentWildcard(wildcard, "interleave", true);
                    FiniteStateMachine fsm = ((UserComplexType) source).getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, true);
                    }
                }
                break;
                case FIXUP_SIMPLE_TYPE_BASE_TYPE:
                    ((UserSimpleType) source).setBaseTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_SIMPLE_TYPE_ITEM_TYPE:
                    ((UserListType) source).setItemTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_SIMPLE_TYPE_MEMBER_TYPE:
                    ((UserUnionType) source).addMemberTypeReference(makeTypeReference(targetId));
                    break;
                // Attribute uses, element particles and model group particles receive both the
                // target object and its name. The casts require the id to name a component of the
                // matching kind.
                case FIXUP_ATTRIBUTE_USE_DECLARATION:
                    SchemaComponent target = components.get(targetId);
                    ((AttributeUse) source).setTarget(target);
                    ((AttributeUse) source).setTargetComponentName(((AttributeDecl) target).getComponentName());
                    break;
                case FIXUP_ATTRIBUTE_WILDCARD_REF:
                    target = components.get(targetId);
                    ((AttributeWildcard) source).setWildcard((Wildcard) target);
                    break;
                case FIXUP_ELEMENT_PARTICLE_REF:
                    target = components.get(targetId);
                    ((ElementParticle) source).setTarget(target);
                    ((ElementParticle) source).setTargetComponentName(((ElementDecl) target).getComponentName());
                    break;
                case FIXUP_MODEL_GROUP_PARTICLE_REF:
                    target = components.get(targetId);
                    ((ModelGroupParticle) source).setTarget(target);
                    ((ModelGroupParticle) source).setTargetComponentName(((ModelGroupDefinition) target).getModelGroupName());
                    break;
                case FIXUP_ELEMENT_WILDCARD_REF:
                    target = components.get(targetId);
                    ((ElementWildcard) source).setWildcard((Wildcard) target);
                    break;
                // A keyref receives the key object and its constraint name. A bare
                // identity-constraint reference receives only the object.
                case FIXUP_KEYREF_KEY:
                    IdentityConstraint icTarget = (IdentityConstraint) components.get(targetId);
                    ((KeyRef) source).setTargetKey(icTarget);
                    ((KeyRef) source).setTargetComponentName(icTarget.getConstraintName());
                    break;
                case FIXUP_IDENTITY_CONSTRAINT_REF:
                    icTarget = (IdentityConstraint) components.get(targetId);
                    ((IdentityConstraintReference) source).setTarget(icTarget);
                    break;
            }
        }

    }

    /**
     * A #-prefixed id looks up a built-in type by local name, and the returned reference also
     * holds the type as its target, unlike the fingerprint-only references the handlers build
     * while parsing. Any other id must name a SchemaType in components. For example, "#decimal"
     * yields decimal's fingerprint with decimal as the target.
     */
    private TypeReference makeTypeReference(String targetId) {
        if (targetId.startsWith("#")) {
            SchemaType builtInType = BuiltInType.getSchemaTypeByLocalName(targetId.substring(1));
            TypeReference ref = new TypeReference((builtInType).getFingerprint(), config, null);
            ref.setTarget(builtInType);
            return ref;
        } else {
            SchemaType userType = (SchemaType) components.get(targetId);
            int fp = userType.getFingerprint();
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(userType);
            return ref;
        }
    }

}
