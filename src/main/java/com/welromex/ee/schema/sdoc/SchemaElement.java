package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Arrays;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.XPath20FunctionSet;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class is the base class for all the elements used to represent the schema for schemas,
 * that is, the XSD nodes that form the representation of the schema document.
 */
public abstract class SchemaElement extends ElementImpl {

    private SchemaNodeFactory factory;

    public static final int USE_DEFAULT_NS = 0;         // interpret elements and types in the default namespace
    public static final int REQUIRE_TARGET_NS = 1;      // interpret elements and types in the target schema namespace
    public static final int REQUIRE_NULL_NS = 2;        // do not accept a namespace prefix
    public static final int USE_DEFAULT_NS_WITHOUT_IMPORT = 3; // interpret elements and types in the default namespace, without requiring imports

    /**
     * Test whether the element is a child of the xs:schema, xs:redefine, or xs:override element
     *
     * @return true if this element is a child of xs:schema, xs:redefine, or xs:override
     */

    protected boolean isTopLevel() {
        NodeInfo parent = getParent();
        return parent instanceof XSDSchema ||
                parent instanceof XSDRedefine ||
                parent instanceof XSDOverride;
    }

    /**
     * Set the SchemaNodeFactory, which performs validation of XML Schema documents
     *
     * @param factory the SchemaNodeFactory
     */

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.factory = factory;
    }

    /**
     * get the SchemaNodeFactory, which performs validation of XML Schema documents
     *
     * @return the SchemaNodeFactory used to create this element.
     */

    public SchemaNodeFactory getSchemaNodeFactory() {
        return factory;
    }

    public void processAllAttributes() throws SchemaException {
        prepareAttributes();
        for (NodeInfo child : children(SchemaElement.class::isInstance)) {
            ((SchemaElement)child).processAllAttributes();
        }
    }

    /**
     * Prepare attribute values for later use.
     * @throws SchemaException if validation of an attribute fails.
     */

    public abstract void prepareAttributes() throws SchemaException;

    /**
     * Check that only permitted attributes appear (and no others)
     *
     * @param atts    the attributes present, after whitespace normalization if required
     * @param allowed the set of valid attribute names (unprefixed)
     */

    public void allowAttributes(AttributeMap atts, String[] allowed) throws SchemaException {
        for (AttributeInfo att : atts) {
            NodeName attName = att.getNodeName();
            // Unprefixed attributes must be listed in allowed. Attributes in the XSD namespace are
            // always rejected, and any other namespace is accepted.
            if (attName.hasURI("")) {
                // Arrays.binarySearch requires the allowed array to be sorted in natural String
                // order. An unsorted array can reject names that are really allowed.
                if (Arrays.binarySearch(allowed, attName.getLocalPart()) < 0) {
                    error("Attribute " + Err.wrap(attName.getLocalPart(), Err.ATTRIBUTE) +
                                        " is not allowed on element " + Err.wrap(this.getDisplayName(), Err.ELEMENT)


                    );
                }
            } else if (attName.hasURI(NamespaceConstant.SCHEMA)) {
                error("Attributes in the XML Schema namespace are not allowed");
            }
        }
    }

    /**
     * Check that a required attribute is present
     *
     * @param atts     the attributes present, after whitespace normalization if required
     * @param required the required attribute name (unprefixed)
     */

    public void requireAttribute(AttributeMap atts, String required) throws SchemaException {
        // Only a no-namespace attribute counts as present. An empty value still satisfies the
        // requirement.
        if (atts.getValue("", required) == null) {
            missingAttribute(required);
        }
    }


    /**
     * Validate this node and its subtree.
     *
     * @throws SchemaException if the node fails validation
     */

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        // The order matters. Text is rejected first, then this node is validated, then its
        // children recursively, and postValidate runs only after the whole subtree has been
        // validated.
        checkNoTextNodes();
        validate(compiler);
        validateChildren(compiler);
        postValidate(compiler);
    }

    /**
     * Check that no text node children appear between the XSD elements
     *
     * @throws SchemaException if there is any character data between schema elements
     */

    private void checkNoTextNodes() throws SchemaException {
        // The error is reported against the nearest preceding SchemaElement sibling, or against
        // this element if there is none, so that its location points close to the stray text.
        SchemaElement prev = this;
        for (NodeInfo n : children()) {
            if (n instanceof SchemaElement) {
                prev = (SchemaElement) n;
            }
            if (n.getNodeKind() == Type.TEXT) {
                prev.error("Character data is not allowed as a child of " +
                        Err.wrap(this.getDisplayName()));
            }
        }
    }

    /**
     * Validate the children of this node (recursively). This method may be overridden in subclasses
     * when there is variation in the way children are validated.
     *
     * @throws SchemaException if any child node fails validation, or if the set of children is not valid.
     */

    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo c : children(SchemaElement.class::isInstance)) {
            ((SchemaElement)c).validateSubtree(compiler);
        }
    }

    /**
     * Validate this node. The default implementation does nothing.
     *
     * @throws SchemaException if the node fails validation
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {}

    public void postValidate(SchemaCompiler compiler) throws SchemaException {}


    /**
     * Get the xs:schema node representing the schema document of which this element is a part
     *
     * @return the xs:schema node
     */

    public XSDSchema getXSDSchema() throws SchemaException {
        NodeInfo n = this;
        do {
            if (n instanceof XSDSchema) {
                return (XSDSchema) n;
            }

            n = n.getParent();
        } while (n != null);
        throw new SchemaException("Node does not have an xs:schema ancestor");
    }

    /**
     * Get the schema to which this element belongs
     *
     * @return the Schema object
     */

    protected SingleNamespaceSchema getSchema() throws SchemaException {
        return getXSDSchema().getSchema();
    }

    /**
     * Get the UserComplexType object corresponding to the contained XSD ComplexType
     *
     * @return the UserComplexType
     * @throws SchemaException if this component is not inside an xs:complexType
     */

    protected UserComplexType getContainingComplexType() throws SchemaException {
        NodeInfo parent = getParent();
        while (!(parent instanceof XSDComplexType)) {
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                        " with no xs:complexType ancestor");
            } else {
                parent = parent.getParent();
            }
        }

        return ((XSDComplexType) parent).getComplexType();
    }

    /**
     * Get the SimpleTypeDefinition object corresponding to the contained XSD SimpleType
     *
     * @return the SimpleTypeDefinition
     * @throws SchemaException if this component is not inside an xs:simpleType
     */

    protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        NodeInfo parent = getParent();
        while (!(parent instanceof XSDSimpleType)) {
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(this.getDisplayName()) +
                        " with no xs:simpleType ancestor");
            } else {
                parent = parent.getParent();
            }
        }

        return ((XSDSimpleType) parent).getSimpleTypeDefinition();
    }

    /**
     * Make a namespace context for use when evaluating XPath expressions
     *
     * @return the namespace context
     */

    protected NamespaceResolver makeNamespaceContext() {
        return getAllNamespaces();
    }

    /**
     * Check that a type is permitted for a particular role
     * @param fp the fingerprint of the type
     * @param name the name of the type as written, as an EQName
     * @param role the role being played
     * @throws SchemaException if the type is not permitted
     */

    public void checkPermittedType(int fp, String name, String role) throws SchemaException {
        // Each integer compared with fp here is a NamePool fingerprint fixed for a built-in schema
        // name; the branch taken decides whether the type gets a warning, gets an error only under
        // XSD 1.0, or is always rejected for this role.
        if (fp == 634 || fp == 633) {
            if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                warning("Type " + name + " is recognized by Saxon but is not interoperable");
            }
        } else if (fp == 565) {
            if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                error("Type xs:dateTimeStamp requires XSD 1.1 support to be enabled");
            }
        } else if (fp == StandardNames.XS_UNTYPED_ATOMIC || fp == StandardNames.XS_UNTYPED) {
            error("Type " + name + " cannot be used as " + role);
        } else if (fp == StandardNames.XS_ANY_ATOMIC_TYPE) {
            if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                error("Type xs:anyAtomicType requires XSD 1.1 support to be enabled");
            }
        }
    }

    /**
     * Get the boolean value of an attribute whose type is xs:boolean
     *
     * @param name  the lexical QName of the attribute
     * @param value the value of the attribute
     * @return the effective boolean value
     */

    public boolean parseBooleanAttribute(String name, String value) throws SchemaException {
        value = Whitespace.trim(value);
        // Only the xs:boolean lexical forms are accepted after trimming. On an invalid value,
        // false is returned once the error has been reported, unless a SchemaException is thrown.
        if (value.equals("true") || value.equals("1")) {
            return true;
        } else if (value.equals("false") || value.equals("0")) {
            return false;
        } else {
            invalidAttributeValue(name, value, "Must be true(1) or false(0)");
            return false;
        }
    }

    /**
     * Generate a static error
     * @param err The error message
     */

    protected void error(String err) throws SchemaException {
        // The error count is increased before reporting, even when there is no reporter. With no
        // reporter, a string error is counted but not shown and not thrown, while a
        // SchemaException is rethrown.
        ErrorReporter reporter = getSchemaNodeFactory().getPipelineConfiguration().getErrorReporter();
        try {
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e2) {
            // This error has to be counted against an xs:schema ancestor. If there is none, an
            // unchecked exception is thrown instead of a SchemaException.
            throw new IllegalStateException("Schema document contains no xs:schema element. Problem occurred while reporting error: " + e2.getMessage());
        }
        if (reporter != null) {
            reporter.report(new XmlProcessingIncident(err, "SXSQ0001", this));
        }
    }

    /**
     * Generate a static error corresponding to an exception thrown within one of the
     * methods of the XML Schema object model
     * @param exception the exception condition to be reported
     */
    protected void error(SchemaException exception) throws SchemaException {
        ErrorReporter reporter = getSchemaNodeFactory().getPipelineConfiguration().getErrorReporter();
        try {
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e2) {
            throw new IllegalStateException("Schema document contains no xs:schema element. Problem occurred while reporting error: " + exception.getMessage());
        }
        if (reporter != null) {
            reporter.report(new XmlProcessingException(exception));
        } else {
            throw exception;
        }
    }

    /**
     * Generate a warning
     *
     * @param err the warning message
     */

    protected void warning(String err) {
        XmlProcessingIncident exception = new XmlProcessingIncident(err, "SXWN9018", this).asWarning();
        // Unlike error(), this assumes that the reporter is not null.
        ErrorReporter reporter = getSchemaNodeFactory().getPipelineConfiguration().getErrorReporter();
        reporter.report(exception);
    }

    /**
     * Get the fingerprint of a name
     *
     * @param name   the lexical QName
     * @param option controls the handling of the namespace prefix
     * @return the fingerprint assigned to the name in the NamePool
     */

    protected int getFingerprint(String name, int option) throws SchemaException {
        StructuredQName qname = getComponentName(name, option);       // may throw an exception if the prefix is undeclared
        return getNamePool().allocateFingerprint(qname.getURI(), qname.getLocalPart());
    }

    /**
     * Get the name of a (top-level) schema component
     *
     * @param name   the lexical QName as written
     * @param option controls the handling of the namespace prefix
     * @return the QName explicitly or implicitly identified by the name string
     */

    protected StructuredQName getComponentName(String name, int option) throws SchemaException {
        // Prefix handling depends on the option. For an unprefixed name, USE_DEFAULT_NS and
        // USE_DEFAULT_NS_WITHOUT_IMPORT use the default namespace, and a chameleon schema maps a
        // null default namespace to its target namespace. REQUIRE_TARGET_NS takes the local
        // targetNamespace attribute, or else the schema's target namespace. REQUIRE_NULL_NS gives
        // "". A prefix is rejected under REQUIRE_TARGET_NS and REQUIRE_NULL_NS.
        try {
            XSDSchema root = getXSDSchema();
            String[] parts = NameChecker.getQNameParts(Whitespace.trimWhitespace(name));
            String uri = null;
            if (parts[0].isEmpty()) {
                if (option == USE_DEFAULT_NS || option == USE_DEFAULT_NS_WITHOUT_IMPORT) {
                    uri = getURIForPrefix("", true);
                    if ("".equals(uri) && root.isChameleon()) {
                        uri = root.getTargetNamespace();
                    }
                }
                else if (option == REQUIRE_TARGET_NS) {
                    uri = getAttributeValue("", "targetNamespace");
                    if (uri == null) {
                        uri = root.getTargetNamespace();
                    }
                }
                else if (option == REQUIRE_NULL_NS) {
                    uri = "";
                }
            } else {
                if (option == REQUIRE_TARGET_NS || option == REQUIRE_NULL_NS) {
                    throw new SchemaException("No namespace prefix is allowed in this name " + Err.wrap(name));
                }
                uri = getURIForPrefix(parts[0], true);
            }
            if (uri == null) {
                throw new SchemaException("Undeclared namespace prefix in " + Err.wrap(name));
            }
            // Only USE_DEFAULT_NS requires that the namespace be the target namespace, an imported
            // one, XSD, or XSI. USE_DEFAULT_NS_WITHOUT_IMPORT skips this check.
            if (option == USE_DEFAULT_NS
                    && !root.getTargetNamespace().equals(uri)
                    && !root.isImportedNamespace(uri)
                    && !uri.equals(NamespaceConstant.SCHEMA)
                    && !uri.equals(NamespaceConstant.SCHEMA_INSTANCE)) {
                throw new SchemaException(
                        "Cannot reference schema components in " + ("".equals(uri) ? "the null namespace" : "namespace " + uri) + " as it has not been imported");
            }
            return new StructuredQName(parts[0], uri, parts[1]);
        } catch (QNameException err) {
            throw new SchemaException(err.getMessage());
        }
    }

    /**
     * Check that the only child of the node, if any, is a single xs:annotation
     */

    protected void checkOnlyChildIsAnnotation() throws SchemaException {
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // Only a match counts as an annotation. A second match is reported as a duplicate, and
            // any other child, including text, is passed to illegalElement.
            if (fp == StandardNames.XSD_ANNOTATION) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                } else {
                    foundAnnotation = true;
                }
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Generate an error indicating a child element that is not allowed
     * @param name the child node
     */

    protected void illegalElement(NodeInfo name) throws SchemaException {
        // Text children are ignored here, because they are reported elsewhere. When the child is a
        // SchemaElement other than xs:schema, the error is located at the child itself.
        if (name.getNodeKind() != Type.TEXT) {
            if (name instanceof XSDSchema) {
                error("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " +
                        Err.wrap(this.getDisplayName(), Err.ELEMENT));
            } else if (name instanceof SchemaElement) {
                ((SchemaElement)name).error("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " +
                        Err.wrap(this.getDisplayName(), Err.ELEMENT));
            } else {
                error("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) +
                                    " is not allowed as a child of " +
                                    Err.wrap(this.getDisplayName(), Err.ELEMENT));
            }
        }
    }

    /**
     * Generate an error indicating a duplicated element that is not allowed
     * @param name the name of the element that is duplicated
     */

    protected void duplicateElement(String name) throws SchemaException {
        error("Only one " + Err.wrap(name, Err.ELEMENT) + " is allowed as a child of " +
                Err.wrap(this.getDisplayName(), Err.ELEMENT));
    }

    /**
     * Generate an error indicating that a category of entity is duplicated
     * @param category the category - the name of the element name that introduced it when defined
     * @param name the identifier of the entity that is duplicated
     */

    protected void duplicate(String category, String name) throws SchemaException {
        error("The schema already contains " +
                indefiniteArticle(category, "a") + ' ' + category +
                " named " + Err.wrap(name));
    }

    /**
     * Generate an error indicating elements that are mutually exclusive
     * @param name1 the name of the first alternative element
     * @param name2 the name of the second alternative element
     */

    protected void mutuallyExclusive(String name1, String name2) throws SchemaException {
        if (name1.equals(name2)) {
            duplicateElement(name1);
        } else {
            error("The " + Err.wrap(name1, Err.ELEMENT) + " and " + Err.wrap(name2, Err.ELEMENT) +
                    " elements must not both appear as children of the same " +
                    Err.wrap(this.getDisplayName(), Err.ELEMENT));
        }
    }

    /**
     * Generate an error indicating that a child element and an attribute are mutually exclusive
     * @param elem the name of the child element
     * @param att the name of the attribute
     */

    protected void mutuallyExclusiveElementAndAttribute(String elem, String att) throws SchemaException {
        error(
                indefiniteArticle(elem, "A") + ' ' + Err.wrap(elem, Err.ELEMENT) +
                        " element must not appear as a child of " +
                        indefiniteArticle(this.getDisplayName(), "a") + ' ' +
                        Err.wrap(this.getDisplayName(), Err.ELEMENT) +
                        " with " + indefiniteArticle(att, "a") + ' ' + Err.wrap(att, Err.ATTRIBUTE) +
                        " attribute");
    }

    /**
     * Generate an error indicating attributes that are mutually exclusive
     * @param name1 the name of the first alternative attribute
     * @param name2 the name of the second alternative attribute
     */

    protected void mutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
        error("The " + Err.wrap(name1, Err.ATTRIBUTE) + " and " + Err.wrap(name2, Err.ATTRIBUTE) +
                " attributes must not both appear on the same " + Err.wrap(this.getDisplayName(), Err.ELEMENT) + " element");
    }

    protected void checkMutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
        AttributeMap atts = attributes();
        if (atts.getValue("", name1) != null && atts.getValue("", name2) != null) {
            mutuallyExclusiveAttributes(name1, name2);
        }
    }

    /**
     * Generate an error indicating invalid ordering
     *
     * @param name1 the name of the element that must appear first
     * @param name2 the name of the element that must appear later
     */

    protected void mustPrecede(String name1, String name2) throws SchemaException {
        error("The " + Err.wrap(name1, Err.ELEMENT) + " must come before the " +
             Err.wrap(name2, Err.ELEMENT) + " element");
    }

    /**
     * Generate an error indicating elements is not first child
     *
     * @param name the name of the element that must be first child
     */

    protected void mustBeFirstElement(String name) throws SchemaException {
        error(indefiniteArticle(name, "A") + ' ' + Err.wrap(name, Err.ELEMENT) +
               " element is allowed only as the first child of " + Err.wrap(this.getDisplayName(), Err.ELEMENT));
    }

    /**
     * Get an indefinite article to qualify an English word
     *
     * @param word  The English word being qualified
     * @param start The indefinite article: typically "a" or "A"
     * @return the start string followed by "n" if the word starts with a vowel or with "xs" or "xml",
     *         otherwise the start string unchanged
     */

    protected String indefiniteArticle(String word, String start) {
        String art = start;
        // Assumes that word is not empty, since charAt(0) would throw otherwise. The "xs" and
        // "xml" prefixes take "an" because of how they are pronounced when spoken, so "xs:element"
        // gets "an".
        if ("aeiouAEIOU".indexOf(word.charAt(0)) >= 0) {
            art += "n";
        }
        else if (word.startsWith("xs") || word.startsWith("xml")) {
             art += "n";
        }
        return art;
    }

    /**
     * Output the message for an invalid value for a particular attribute
     *
     * @param name  the attribute in error
     * @param value the value in error
     * @param message message to be appended to the error
     */

    public void invalidAttributeValue(String name, String value, String message) throws SchemaException {
        String s = "The value " + Err.wrap(value, Err.VALUE) + " is not valid for the " +
                Err.wrap(name, Err.ATTRIBUTE) + " attribute of " +
                Err.wrap(this.getDisplayName(), Err.ELEMENT);
        if (message != null) {
            s += ". " + message;
        }
        error(s);
    }

    /**
     * Output the message to indicate that an attribute is missing
     * @param name the missing attribute
     */

    public void missingAttribute(String name) throws SchemaException {
        String s = "The required attribute " + Err.wrap(name, Err.ATTRIBUTE) +
                " is missing from the " + Err.wrap(this.getDisplayName(), Err.ELEMENT) +
                " element";
        error(s);
    }

    /**
     * Issue an error for a missing child element of a particular element
     *
     * @param name the missing child
     */

    public void missingChildElement(String name) throws SchemaException {
        String s = "The " + Err.wrap(this.getDisplayName(), Err.ELEMENT) +
                " element must have a child " +
                Err.wrap(name, Err.ELEMENT) + " element";
        error(s);
    }

    /**
     * Parse the value of an attribute whose attribute is a subset of
     * {#all, substitution, extension, restriction, list, union}
     *
     * @param attrName The name of the attribute, for use in error messages
     * @param finalValue The attribute value
     * @param allowed The set of valid options, as a bit-significant integer
     * @return The resulting value
     * @throws SchemaException for an invalid value.
     */

    public int parseFinalOrBlock(String attrName, String finalValue, int allowed) throws SchemaException {

        // "#all" returns every bit in allowed. Tokens map to the bits restriction=1, extension=2,
        // union=4, list=8 and substitution=16; for example "extension restriction" gives 3. An
        // unknown or disallowed token reports an error and returns 0, dropping any bits collected
        // so far. An empty or all-whitespace value also gives 0.
        if (Whitespace.trim(finalValue).equals("#all")) {
            return allowed;
        }

        int result = 0;
        StringTokenizer tokenizer = new StringTokenizer(finalValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int v;
            switch (token) {
                case "substitution":
                    v = SchemaType.DERIVATION_SUBSTITUTION;
                    break;
                case "extension":
                    v = SchemaType.DERIVATION_EXTENSION;
                    break;
                case "restriction":
                    v = SchemaType.DERIVATION_RESTRICTION;
                    break;
                case "list":
                    v = SchemaType.DERIVATION_LIST;
                    break;
                case "union":
                    v = SchemaType.DERIVATION_UNION;
                    break;
                default: {
                    String err = "Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE);
                    error(err);
                    return 0;
                }
            }
            if ((v & ~allowed) != 0) {
                String err = "The " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE) + " is not allowed here";
                error(err);
                return 0;
            }
            result |= v;
        }

        return result;
    }

    /**
     * Register the ID, if given, with the NodeFactory
     */

    public void processId() throws SchemaException {
        String id = attributes().getValue("", "id");
        if (id != null) {
            // registerId returns the problem instead of throwing it. The location is set to this
            // element so that the report points here.
            SchemaException err = getSchemaNodeFactory().registerId(id, this);
            if (err != null) {
                err.setLocation(this);
                error(err);
            }
        }
    }

    /**
     * Allocate a type name to an anonymous type
     *
     * @return the allocated type code
     */

    protected NodeName allocateAnonymousTypeCode() {

        // The generated name is built from the name of the enclosing top-level component (if any),
        // a count of preceding/ancestor elements, the line number, and the last segment of the module name.

        AxisIterator iter = iterateAxis(AxisInfo.PRECEDING_OR_ANCESTOR, NodeKindTest.ELEMENT);
        // The loop below keeps only the last segment of the system ID, which may be a path or a
        // URI, so that it can go into a generated name. A trailing slash is removed first, so
        // "a/b/" becomes "a/b" and then "b".
        String moduleName = this.getSystemId() == null ? "" : this.getSystemId();
        while (true) {
            int slash = moduleName.indexOf('/');
            if (slash >= 0) {
                if (slash == moduleName.length() - 1) {
                    moduleName = moduleName.substring(0, slash);
                } else {
                    moduleName = moduleName.substring(slash + 1);
                }
            } else {
                break;
            }
        }
        // An empty segment, or one holding characters that are not allowed in an NMTOKEN, is
        // replaced by "module" followed by its hash code. The hash can be negative, so the result
        // can contain a '-'.
        if (!NameChecker.isValidNmtoken(moduleName)) {
            moduleName = "module" + moduleName.hashCode();
        }

        int count = 0;
        String topname = "";
        while (true) {
            // Each element on the preceding-or-ancestor axis is cast to SchemaElement, so every
            // element before this one in the document must be a SchemaElement. Any other element
            // would throw ClassCastException.
            SchemaElement node = (SchemaElement) iter.next();
            // The counter goes up before the null test, so count is one more than the number of
            // elements visited. If no top-level ancestor is found before the axis runs out, count
            // is one more than the number of preceding and ancestor elements, and topname stays
            // "".
            count++;
            if (node == null) {
                break;
            }
            if (node.isTopLevel()) {
                AttributeMap atts = node.attributes();
                topname = atts.getValue("", "name");
                if (topname == null) {
                    topname = "";
                }
                break;
            }
        }

        // Avoid duplication of anonymous type names by appending a suffix _1, _2, etc as needed.
        int tries = 0;
        NamePool pool = getNamePool();
        // Worked example: a type inside top-level element "order", with count 3, at line 12 of
        // ".../po.xsd", gets the base name "order_anonymous_type_3_at_line_12_of_po.xsd".
        String baseName = topname + "_anonymous_type_" + count + "_at_line_" + getLineNumber() + "_of_" + moduleName;
        String name = baseName;
        // A name already in the NamePool under the anonymous-type namespace counts as taken, so
        // the suffixes _1, _2 and so on are tried until one is free. This only detects names that
        // have already been allocated, so two calls must not run between this check and the
        // allocation below.
        while (true) {
            int fp = pool.getFingerprint("http://ns.welromex.com/anonymous-type", name);
            if (fp == -1) {
                break;
            }
            tries++;
            name = baseName + '_' + tries;
        }

        int fp = getNamePool().allocateFingerprint("http://ns.welromex.com/anonymous-type", name);
        return new FingerprintedQName("anon", "http://ns.welromex.com/anonymous-type", name, fp);
    }


    /**
     * Process a maxOccurs attribute. This is used for all elements that contain the maxOccurs
     * attribute (that is, xs:element, xs:group, and all the compositors).
     *
     * @param attValue The attributeValue, which must not be null
     * @return the integer-valued maxOccurs attribute, or -1 if the value is "unbounded"
     *         or in error.
     */

    public int processMaxOccurs(String attValue) throws SchemaException {
        attValue = Whitespace.trim(attValue);
        // "unbounded", a value that is not numeric, and a negative value all return -1, so callers
        // cannot tell them apart by the result. A value above Integer.MAX_VALUE only gives a
        // warning and is treated as unbounded.
        if (attValue.equals("unbounded")) {
            return Particle.UNBOUNDED;
        } else {
            try {
                ConversionResult maxOccursValue = IntegerValue.stringToInteger(attValue);
                if (maxOccursValue instanceof ValidationFailure) {
                    invalidAttributeValue("maxOccurs", attValue, "Must be numeric or 'unbounded'");
                    return -1;
                } else if (((IntegerValue) maxOccursValue).compareTo(Integer.MAX_VALUE) > 0) {
                    warning("maxOccurs value exceeds Saxon limits: taken as unbounded");
                    return Particle.UNBOUNDED;
                } else if (((IntegerValue) maxOccursValue).compareTo(0) < 0) {
                    invalidAttributeValue("maxOccurs", attValue, "The value is negative");
                    return -1;
                } else {
                    return (int) ((IntegerValue) maxOccursValue).longValue();
                }
            } catch (XPathException e) {
                invalidAttributeValue("maxOccurs", attValue, "Must be numeric or 'unbounded'");
                return -1;
            }
        }
    }

    /**
     * Process the minOccurs attribute of an element declaration
     *
     * @param attValue The attribute value, which must not be null
     * @return the minOccurs value, or -1 if the value is in error
     */

    public int processMinOccurs(String attValue) throws SchemaException {
        attValue = Whitespace.trim(attValue);
        try {
            ConversionResult minOccursValue = IntegerValue.stringToInteger(attValue);
            if (minOccursValue instanceof ValidationFailure) {
                invalidAttributeValue("minOccurs", attValue, "Must be numeric");
                return -1;
            } else if (((IntegerValue) minOccursValue).compareTo(Integer.MAX_VALUE) > 0) {
                warning("minOccurs value exceeds Saxon limits: taken as " + Integer.MAX_VALUE);
                return Integer.MAX_VALUE;
            } else if (((IntegerValue) minOccursValue).compareTo(0) < 0) {
                invalidAttributeValue("minOccurs", attValue, "The value is negative");
                return -1;
            } else {
                return (int) ((IntegerValue) minOccursValue).longValue();
            }
        } catch (XPathException e) {
            invalidAttributeValue("minOccurs", attValue, "Must be numeric");
            return -1;
        }
    }

    /**
     * Check the content model of this element is satisfied by the selected sequence of
     * child elements
     *
     * @param stateTerms object containing the list of terms defining each state of the finite
     *                   state automaton underlying the content model
     * @param stateTargets object containing the list of target states for each state of the
     *                     finite state automaton
     * @param allowWildcards false if no wildcard children are permitted
     * @throws SchemaException if the children are not valid.
     */

    protected void checkContentModel(int[][] stateTerms, int[][] stateTargets, boolean allowWildcards) throws SchemaException {
        NamePool pool = getNamePool();
        int state = 0;
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeImpl child;
        // The content model is a finite state automaton that starts in state 0. Each child's
        // fingerprint is looked up in the terms of the current state, and the matching target
        // becomes the new state. A term of -1 stands for a wildcard. It matches only children
        // outside the XML Schema namespace, and only when allowWildcards is true. Exact matches
        // are always tried before the wildcard.
        NEXT_CHILD:
        while ((child = (NodeImpl) iter.next()) != null) {
            int fp = child.getFingerprint();
            // Text and comment children are visited as well. A text node is never matched by a
            // term, so it goes straight to the error branch. The state does not change after an
            // error, so checking goes on with the next child and may report more problems.
            int[] terms = stateTerms[state];
            int[] targets = stateTargets[state];
            for (int i = 0; i < terms.length; i++) {
                if (fp == terms[i]) {
                    state = targets[i];
                    continue NEXT_CHILD;
                }
            }
            if (allowWildcards && !NamespaceConstant.SCHEMA.equals(child.getURI())) {
                for (int i = 0; i < terms.length; i++) {
                    if ((terms[i] == -1)) {
                        state = targets[i];
                        continue NEXT_CHILD;
                    }
                }
            }
            FastStringBuffer msg = new FastStringBuffer(FastStringBuffer.C64);
            if (child.getNodeKind() == Type.ELEMENT) {
                msg.append("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) + " cannot appear here: expected ");
                if (terms.length == 0) {
                    msg.append("no more child elements");
                } else if (terms.length == 1) {
                    msg.append((terms[0] == -1 ? "*" : pool.getEQName(terms[0])));
                } else {
                    msg.append("one of {");
                    for (int i = 0; i < terms.length; i++) {
                        msg.append((terms[i] == -1 ? "*" : pool.getEQName(terms[i])));
                        msg.append(i == (terms.length - 1) ? "}" : ", ");
                    }
                }
                // At this point the state is still the one the unmatched child was found in. So "
                // or nothing" means that the content could also have ended before this child.
                if (isFinalState(state) && terms.length > 0) {
                    msg.append(" or nothing");
                }
            } else {
                msg.append("Text node '" + Err.wrap(child.getStringValueCS()) + "' cannot appear here");
            }
            if (child instanceof SchemaElement) {
                ((SchemaElement)child).error(msg.toString());
            }
            else {
                error(msg.toString());
            }
        }
        // The default isFinalState always returns false. A subclass that calls checkContentModel
        // must override it, or every content model is reported as incomplete. Unlike the per-child
        // problems, which go through error(), this failure is thrown.
        if (!isFinalState(state)) {
            throw new SchemaException("Content of element is incomplete");
        }
    }

    /**
     * Determine whether a given state is a final state of the automaton
     * @param state the state concerned
     * @return true if the state is a final state
     */

    protected boolean isFinalState(int state) {
        return false;
    }

    protected static final String NAMESPACE_ANY = "##any";
    protected static final String NAMESPACE_LOCAL = "##local";
    protected static final String NAMESPACE_OTHER = "##other";
    protected static final String NAMESPACE_TARGET = "##targetNamespace";

    /**
     * Process the namespace attribute of anyAttribute, any, and openContent
     *
     * @param attValue the attribute value, after whitespace normalization
     */

    protected void processAllowedNamespaces(String attValue, Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        int count = tokenizer.countTokens();
        // An attribute with no tokens allows no namespaces at all, which is different from the
        // attribute being absent.
        if (count == 0) {
            // empty list of namespaces - no namespaces are allowed
            wildcard.setNoNamespacesAllowed();
        } else {
            while (tokenizer.hasMoreTokens()) {
                String ns = tokenizer.nextToken();
                // ##any and ##other may only appear on their own. On the first one found inside a
                // list, processing stops, and namespaces added from earlier tokens are kept.
                if (count > 1 && (NAMESPACE_ANY.equals(ns) || NAMESPACE_OTHER.equals(ns))) {
                    error(ns + " is not valid when multiple namespaces are listed.");
                    return;
                }
                if (ns.equals(NAMESPACE_TARGET)) {
                    wildcard.addAllowedNamespace(getXSDSchema().getTargetNamespace());
                } else if (ns.equals(NAMESPACE_LOCAL)) {
                    wildcard.addAllowedNamespace("");
                } else if (ns.equals(NAMESPACE_OTHER)) {
                    // ##other excludes both the null namespace and the target namespace.
                    wildcard.addDisallowedNamespace("");
                    wildcard.addDisallowedNamespace(getXSDSchema().getTargetNamespace());
                } else if (ns.equals(NAMESPACE_ANY)) {
                    // do nothing
                } else if (ns.contains("##")) {
                    error("Invalid namespace URI " + Err.wrap(ns));
                } else {
                    wildcard.addAllowedNamespace(ns);
                }
            }
        }
    }

    /**
     * Process the notNamespace attribute of anyAttribute
     *
     * @param attValue the attribute value, after whitespace normalization
     */

    protected void processDisallowedNamespaces(String attValue, Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String ns = tokenizer.nextToken();
            if (ns.equals(NAMESPACE_TARGET)) {
                wildcard.addDisallowedNamespace(getXSDSchema().getTargetNamespace());
            } else if (ns.equals(NAMESPACE_LOCAL)) {
                wildcard.addDisallowedNamespace("");
            } else if (ns.contains("##")) {
                error("Invalid namespace URI " + Err.wrap(ns));
            } else {
                wildcard.addDisallowedNamespace(ns);
            }
        }
    }

    /**
     * Process the notQName attribute of anyAttribute or openContent
     *
     * @param attValue the attribute value, after whitespace normalization
     */

    protected void processDisallowedQNames(String attValue, Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String qname = tokenizer.nextToken();
            if (qname.equals("##defined")) {
                wildcard.setDisallowDefinedNames(true);
            } else if (qname.equals("##definedSibling")) {
                wildcard.setDisallowDefinedSiblings(true);
            } else {
                int fp = -1;
                try {
                    // Names in notQName do not need a namespace import. A name that cannot be
                    // resolved is reported, and processing moves on to the next token.
                    fp = getFingerprint(qname, USE_DEFAULT_NS_WITHOUT_IMPORT);
                } catch (SchemaException e) {
                    error(e.getMessage());
                    continue;
                }
                String uri = getNamePool().getURI(fp);
                // The QName is still added to the disallowed list after this error is reported.
                if (!wildcard.matches(uri)) {
                    error("QName " + Err.wrap(qname, 6) + " is in a namespace that is not allowed by the wildcard");
                }
                wildcard.addDisallowedQName(fp);
            }
        }
    }

    /**
     * Check that a local targetNamespace attribute appears only within an xs:restriction of a
     * complex type whose base type is not xs:anyType.
     *
     * @param elementOrAttribute "element" or "attribute", for use in error messages
     */

    public void checkLocalTargetNamespace(String elementOrAttribute) throws SchemaException {
        // The first step looks for an ancestor whose name has the fingerprint given in the
        // NameTest. The second step looks for a complex-type ancestor; the nearest one is cast to
        // XSDComplexType.
        AxisIterator ancestors = iterateAxis(AxisInfo.ANCESTOR, new NameTest(Type.ELEMENT, 616, getNamePool()));
        NodeInfo restriction = ancestors.next();
        if (restriction == null) {
            error("A local targetNamespace is allowed only for an " + elementOrAttribute +
                    " declared within an xs:restriction");
        } else {
            ancestors = iterateAxis(AxisInfo.ANCESTOR, new NameTest(Type.ELEMENT, StandardNames.XS_COMPLEX_TYPE, getNamePool()));
            NodeInfo complexType = ancestors.next();
            if (complexType == null) {
                error("A local targetNamespace is allowed only within a complex type restriction");
            } else {
                UserComplexType ct = ((XSDComplexType)complexType).getComplexType();
                if (ct != null && ct.getBaseTypeFingerprint() == StandardNames.XS_ANY_TYPE) {
                    error("A local targetNamespace is not allowed on an " + elementOrAttribute +
                            " within a restriction of xs:anyType");
                }
            }
        }
    }


    /**
     * Static context for XPath expressions appearing within a schema.
     */

    protected class XPathStaticContext extends IndependentContext {
        public XPathStaticContext(Configuration config) {
            super(config);
            // The static context is schema-aware and fixed at XPath 2.0 level. Its function
            // library is, in order, the core functions, the built-in extensions, constructor
            // functions, integrated functions, and then the extension binders.
            getPackageData().setSchemaAware(true);
            FunctionLibraryList lib = new FunctionLibraryList();
            lib.addFunctionLibrary(XPath20FunctionSet.getInstance());
            lib.addFunctionLibrary(getConfiguration().getBuiltInExtensionLibraryList());
            lib.addFunctionLibrary(new ConstructorFunctionLibrary(getConfiguration()));
            lib.addFunctionLibrary(config.getIntegratedFunctionLibrary());
            config.addExtensionBinders(lib);
            setFunctionLibrary(lib);
            setXPathLanguageLevel(20);
        }

        @Override
        public NamespaceResolver getNamespaceResolver() {
            return SchemaElement.this.getAllNamespaces();
        }

        @Override
        public Executable getExecutable() {
            try {
                return SchemaElement.this.getXSDSchema().getExecutable();
            } catch (SchemaException e) {
                // Returns null when the element has no xs:schema ancestor.
                return null;
            }
        }

    }

}
