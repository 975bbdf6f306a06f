package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.validate.ValidationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An assertion (xs:assert on a complex type, or the xs:assertion facet on a simple type): an XPath
 * condition that must be true for the element or value being validated. The value of simple
 * content is available to the condition as the variable $value, and the schema's global
 * parameters are available as variables too.
 */

public class Assertion extends SchemaStructure implements SchemaComponent {

    private final XPathExpression condition;
    private final XPathVariable valueVariable;
    private final Map<StructuredQName, XPathVariable> parameters;
    private final String conditionText;
    private IndependentContext staticContext;
    private String message;
    private boolean returnsFailingNodes = false;
    private Sweep sweep;

    /**
     * Create an assertion
     * @param config the configuration
     * @param condition the compiled condition
     * @param valueVariable the variable $value, or null if it is not declared
     * @param parameters the schema parameters available to the condition, keyed by name
     * @param conditionText the condition as written
     */

    public Assertion(EnterpriseConfiguration config, XPathExpression condition, XPathVariable valueVariable,
                     Map<StructuredQName, XPathVariable> parameters, String conditionText) {
        setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        this.parameters = parameters;
        this.conditionText = conditionText;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    public Map<StructuredQName, XPathVariable> getParameters() {
        return parameters;
    }

    public void setStaticContext(IndependentContext env) {
        staticContext = env;
    }

    public IndependentContext getStaticContext() {
        return staticContext;
    }

    /**
     * Set the message to be output if the assertion fails (saxon:message)
     * @param message the message, or null
     */

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Say whether the condition has been rewritten to return the nodes for which it fails, rather
     * than a boolean
     * @param returnsFailingNodes true if the condition returns the failing nodes
     */

    public void setReturnsFailingNodes(boolean returnsFailingNodes) {
        this.returnsFailingNodes = returnsFailingNodes;
    }

    public boolean isReturnsFailingNodes() {
        return returnsFailingNodes;
    }

    /**
     * Set the sweep of the condition, if it is streamable
     * @param sweep the sweep, or null if the assertion is not evaluated in streaming mode
     */

    public void setSweep(Sweep sweep) {
        this.sweep = sweep;
    }

    public Sweep getSweep() {
        return sweep;
    }

    /**
     * Make the documents and collections of the configuration available to the dynamic context in
     * which an assertion or type alternative is evaluated
     * @param config the configuration
     * @param context the dynamic context
     */

    public static void setDocumentsAndCollections(Configuration config, XPathDynamicContext context) {
        URIResolver resolver = config.getURIResolver();
        if (resolver != null) {
            context.getXPathContextObject().getController().setStandardURIResolver(resolver);
        }
    }

    /**
     * Make a dynamic context for evaluating the condition
     * @param controller the controller, or null to create one
     * @param contextItem the context item (may be null)
     * @param value the value to be bound to $value (null gives the empty sequence)
     * @param vc the validation context, supplying the values of schema parameters (may be null)
     * @return the dynamic context
     * @throws XPathException if the context cannot be created
     */

    private XPathDynamicContext makeContext(Controller controller, Item contextItem, AtomicSequence value, ValidationContext vc) throws XPathException {
        // A null controller means a new Controller is made from this assertion's configuration.
        // testSimple always passes null, so each simple-value test gets a controller of its own.
        if (controller == null) {
            controller = new Controller(getConfiguration());
        }
        XPathDynamicContext context = condition.createDynamicContext(controller, contextItem);
        // This installs the configuration's URIResolver on the controller only when one is set;
        // otherwise the controller keeps its own resolver.
        setDocumentsAndCollections(getConfiguration(), context);
        // $value is bound only if the condition declares it. A null value binds the empty
        // sequence, so for an element without simple content $value is ().
        if (valueVariable != null) {
            context.setVariable(valueVariable, value == null ? EmptySequence.getInstance() : value);
        }
        // Schema parameters are bound only when there is a validation context. testSimple passes
        // none, so parameters keep whatever the dynamic context holds by default.
        if (vc != null && parameters != null) {
            ValidationParams.setValidationParams(parameters, vc.getValidationParams(), context);
        }
        return context;
    }

    /**
     * Test the assertion on an element
     * @param root the element being validated (a tree containing just this element)
     * @param value the typed value of the element, if it has simple content, otherwise null
     * @param vc the validation context
     * @return the nodes for which the assertion fails: empty if it succeeds. If the condition
     * is a plain boolean, a failure is reported by returning the element itself.
     * @throws XPathException if evaluation fails
     */

    public List<NodeInfo> testComplex(NodeInfo root, AtomicSequence value, ValidationContext vc) throws XPathException {
        // vc must not be null here, because its controller is taken before anything else.
        XPathDynamicContext context = makeContext(vc.getController(), root, value, vc);
        try {
            // In this mode the condition yields the failing nodes. Items that are not nodes are
            // ignored, and an empty result means the assertion holds.
            if (returnsFailingNodes) {
                List<NodeInfo> failures = new ArrayList<>();
                SequenceIterator iter = condition.iterate(context);
                Item item;
                while ((item = iter.next()) != null) {
                    if (item instanceof NodeInfo) {
                        failures.add((NodeInfo) item);
                    }
                }
                return failures;
            } else {
                // A boolean condition cannot name individual nodes, so a false result reports the
                // root element as the single failure.
                return condition.effectiveBooleanValue(context) ? Collections.emptyList() : Collections.singletonList(root);
            }
        } catch (XPathException e) {
            // a dynamic error in the condition means the assertion is not satisfied
            return Collections.singletonList(root);
        }
    }

    /**
     * Test the assertion on a value (an assertion facet of a simple type)
     * @param value the typed value, bound to $value
     * @return true if the assertion is satisfied
     */

    public boolean testSimple(AtomicSequence value) {
        // A dynamic error counts as failure, the same rule as in testComplex, so no exception
        // reaches the caller.
        try {
            return condition.effectiveBooleanValue(makeContext(null, null, value, null));
        } catch (XPathException e) {
            return false;
        }
    }

    /**
     * Serialize the assertion to a schema model
     * @param serializer the schema model serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        // Namespace bindings, base URI and default namespace are written only when a static
        // context has been set. Without one, only the test text is emitted.
        if (staticContext != null) {
            serializer.emitNamespaceContext(staticContext.getNamespaceResolver());
            if (staticContext.getStaticBaseURI() != null) {
                serializer.emitAttribute("xml:base", staticContext.getStaticBaseURI());
            }
            if (staticContext.getDefaultElementNamespace() != null) {
                serializer.emitAttribute("defaultNamespace", staticContext.getDefaultElementNamespace());
            }
        }
        serializer.emitAttribute("test", conditionText);
        // The sweep attribute appears only for assertions evaluated in streaming mode.
        if (sweep != null) {
            serializer.emitAttribute("sweep", sweep.name());
        }
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {
        // Properties are looked up by the string value of the single argument. Unknown keys give
        // the empty sequence. "test" passes null namespace resolver and base URI when there is no
        // static context.
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Assertion");
                case "implementation":
                    return new ObjectValue<>(this);
                case "test":
                    return makeXPathExpressionPropertyRecord(conditionText,
                            staticContext == null ? null : staticContext.getNamespaceResolver(),
                            staticContext == null ? null : staticContext.getStaticBaseURI());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
