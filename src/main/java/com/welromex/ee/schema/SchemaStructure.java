package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * A SchemaStructure is a structure in a schema. It may be a component, or something like a particle within
 * a component.
 * <p>The subclasses of SchemaStructure that also implement SchemaComponent
 * represent components in the schema; others represent intermediate objects that map directly
 * onto constructs in a schema document; examples are Wildcard and Particle</p>
 */


public abstract class SchemaStructure implements Location {

    private String systemId;
    private int lineNumber = -1;
    /**
     * Taken from the node path when setLocator receives a NodeInfo, or set directly.
     */
    private String generatedId;     // path of the defining node in the schema document, where known
    private String schemaDocumentURI; // the URI of the schema document (entity) containing this component
    /**
     * Both statuses start as UNVALIDATED, so isValidationNeeded is true until a status is set.
     */
    private SchemaComponent.ValidationStatus fixupStatus = SchemaComponent.ValidationStatus.UNVALIDATED;
    private SchemaComponent.ValidationStatus validationStatus = SchemaComponent.ValidationStatus.UNVALIDATED;
    private EnterpriseConfiguration config;
    
    private int redefinitionLevel = 0;
    // the number of redefine elements between the current schema and the component's module;
    // initially 0

    /**
     * Get the SystemID of the module containing this declaration. This allows declarations in multiple
     * modules to be identified; two top-level declarations are in the same module if they have the same
     * system ID.
     * @return the system identifier of the module.
     */

    @Override
    public String getSystemId() {
        return systemId;
    }

    /**
     * Set the systemId of the module containing this declaration
     * @param systemId the system identifier of the module.
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getPublicId() {
        // No public identifier is ever recorded.
        return null;
    }

    /**
     * Get the line number of this declaration within the module in which it appears. Primarily
     * for diagnostics.
     * @return the line number within the module, if known, or -1 otherwise.
     */

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Get the column number of the start of this construct.
     * @return always -1, the column number is not known.
     */

    @Override
    public int getColumnNumber() {
        return -1;
    }

    /**
     * Set the line number for this declaration.
     * @param lineNumber the line number of the schema component within its module.
     */

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Set the schema document URI for this declaration. This is the URI of the schema document (entity) containing
     * the source of this component. This differs from the result of getSystemID() when the component is inserted
     * into a containing component by include or redefine.
     * @param uri Schema document URI
     */

    public void setSchemaDocumentURI(String uri) {
        schemaDocumentURI = uri;
    }

    /**
     * Get the schema document URI for this declaration. This is the URI of the schema document (entity) containing
     * the source of this component. This differs from the result of getSystemID() when the component is inserted
     * into a containing component by include or redefine.
     *
     * @return the schema document URI, or null if this is known to be the same as the result
     * of getSystemId()
    */

    public String getSchemaDocumentURI() {
        return schemaDocumentURI;
    }

    /**
     * Save the current location information in a different object, which is unaffected by subsequent changes of
     * location as the source document is parsed.
     *
     * @return this object itself
     */
    @Override
    public Location saveLocation() {
        // No copy is made: later setter calls on this object also change the returned location.
        return this;
    }

    /**
     * Set the location information from a Locator object.
     * @param loc the JAXP Source Locator describing the location of the node in the input XML (typically
     * the schema document). If this happens to be a NodeInfo, then the generated ID is set to the
     * path of the node.
     */

    public void setLocator(SourceLocator loc) {
        // A null locator leaves the location unchanged. generatedId is replaced only when the
        // locator is a NodeInfo; otherwise its earlier value is kept.
        if (loc != null) {
            systemId = loc.getSystemId();
            lineNumber = loc.getLineNumber();
            if (loc instanceof NodeInfo) {
                generatedId = Navigator.getPath((NodeInfo)loc);
            }
        }
    }

    /**
     * Set the generated ID indicating the location of this object in the component model
     * @param id the generated id
     */

    public void setGeneratedId(String id) {
        generatedId = id;
    }

    /**
     * Get the generated ID indicating the location of this structure in the source schema document
     * @return the id if one has been generated; otherwise null
     */

    public String getGeneratedId() {
        return generatedId;
    }

    /**
     * Get the validation status of this component
     * @return one of the values UNVALIDATED, VALIDATING, VALIDATED, INVALID
     */
    public SchemaComponent.ValidationStatus getValidationStatus() {
        return validationStatus;
    }

    /**
     * Determine whether validation of this component is needed
     * @return true if the validation status is UNVALIDATED
     */
    public boolean isValidationNeeded() {
        // Only UNVALIDATED counts. A component whose status is VALIDATING returns false, so it is
        // not started again while its validation is in progress.
        return validationStatus == SchemaComponent.ValidationStatus.UNVALIDATED;
    }

    /**
     * Set the validation status of this component
     * @param status one of the values UNVALIDATED, VALIDATING, VALIDATED, INVALID
     */
    public void setValidationStatus(SchemaComponent.ValidationStatus status) {
        this.validationStatus = status;
    }

    /**
     * Get the fixup status of this component
     * @return one of the values UNVALIDATED, VALIDATING, VALIDATED, INVALID
     */
    public SchemaComponent.ValidationStatus getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Set the fixup status of this component
     * @param status one of the values UNVALIDATED, FIXING, FIXED, INVALID
     */
    public void setFixupStatus(SchemaComponent.ValidationStatus status) {
        this.fixupStatus = status;
    }

    /**
     * Set the configuration to which this SchemaStructure belongs
     * @param config the configuration
     */

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the configuration to which this SchemaStructure belongs
     * @return the configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }
    
    /**
     * Set the redefinition level for this component (ie, the number of redefine elements between the
     * "current" transform or schema and the component's module). See the definition of the redefinitionLevel
     * field for further information
     * @param level the redefinition level
     */

    public void setRedefinitionLevel(int level) {
        this.redefinitionLevel = level;
    }

    /**
     * Get the redefinition level for this component (ie, the number of redefine elements between the
     * "current" transform or schema and the component's module). See the definition of the redefinitionLevel
     * field for further information
     */

    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }

    /**
     * Look for cyclic references. The default implementation does nothing.
     * @param stack The stack of components currently subject to validation; the method looks for
     * circular chains of references involving such components
     *
     * @param compiler describes the schema we are building
     * @throws net.sf.saxon.type.SchemaException
     *          if a cycle is detected by this schema component
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Default: no fixup work, and it returns true.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    /**
     * Default: nothing to elaborate.
     */
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }


    /**
     * Create a function that returns the properties of an XPath expression property record
     *
     * @param conditionText the text of the condition (used to satisfy the "expression" property)
     * @param nsResolver    the namespace resolver containing the static context for creating
     *                      the assertion (used to satisfy the "namespace bindings" property)
     * @param baseURI       the base URI of the static context (used to satisfy the
     *                      "base URI" property)
     * @return a record containing the following properties:
     *         <ul>
     *         <li>"expression": the text of the condition</li>
     *         <li>"namespace bindings": a sequence of records, one per namespace binding, each
     *         having properties "prefix" and "namespace".</li>
     *         <li>"base URI": the base URI in the static context</li>
     *         <li>"default namespace": the default element namespace in the static context</li>
     *         </ul>
     */

    protected static Function makeXPathExpressionPropertyRecord(final String conditionText,
                                                                final NamespaceResolver nsResolver,
                                                                final String baseURI) {
        // The record is a one-argument function from property name to value. An unrecognised name
        // yields the empty sequence rather than an error.
        Callable r = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the argument is used as the property name.
                String name = arguments[0].head().getStringValue();
                if ("expression".equals(name)) {
                    return new StringValue(conditionText);
                } else if ("namespace bindings".equals(name)) {
                    // The list is rebuilt on every call from the resolver held by reference, so it
                    // reflects the resolver's prefixes at call time.
                    List<Function> bindings = new ArrayList<Function>();
                    for (Iterator iter = nsResolver.iteratePrefixes(); iter.hasNext();) {
                        // A fresh final local on each iteration, so each binding function answers
                        // with its own prefix.
                        final String prefix = (String)iter.next();
                        Callable s = new Callable() {
                            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                String name = arguments[0].head().getStringValue();
                                if ("prefix".equals(name)) {
                                    return new StringValue(prefix);
                                } else if ("namespace".equals(name)) {
                                    // The URI is looked up when asked for, not when the binding
                                    // function was created.
                                    return new AnyURIValue(nsResolver.getURIForPrefix(prefix, false));
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            }
                        };
                        bindings.add(new CallableFunction(1, s, SchemaComponent.COMPONENT_FUNCTION_TYPE));
                    }
                    return SequenceExtent.makeSequenceExtent(bindings);
                } else if ("default namespace".equals(name)) {
                    // The empty prefix is looked up with the default allowed, giving the default
                    // element namespace.
                    return new AnyURIValue(nsResolver.getURIForPrefix("", true));
                } else if ("base URI".equals(name)) {
                    return new AnyURIValue(baseURI);
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        // Arity 1: the single argument is the property name.
        return new CallableFunction(1, r, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Determine whether this component has the same location as another component. This means
     * same systemId and same line number. If either component has no line number information, but
     * system id and generated id are the same, then they are also deemed to be the same.
     * @param other the other component
     * @return true if both components have the same location
     */
    public boolean hasSameLocation(SchemaStructure other) {
        // Different system ids mean different locations, whatever the line numbers.
        if (!UserDefinedType.isSameURI(getSystemId(), other.getSystemId())) {
            return false;
        }
        // If either line number is negative, generated ids decide. Two structures that both lack a
        // generated id are never treated as the same.
        if (getLineNumber() < 0 || other.getLineNumber() < 0) {
            return generatedId != null &&
                    other.generatedId != null &&
                    generatedId.equals(other.generatedId);
        } else {
            // getColumnNumber returns -1 here, so unless a subclass overrides it, only line
            // numbers are compared. Two constructs on line 12 of the same document count as the
            // same location.
            return getLineNumber() == other.getLineNumber() && getColumnNumber() == other.getColumnNumber();
        }
    }


}
