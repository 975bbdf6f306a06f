package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.HashMap;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * The saxon:preprocess element, a Saxon extension facet within xs:restriction of a simple type.
 * Its action attribute is an XPath expression that converts the supplied value (available as
 * $value) before it is validated against the type; the optional reverse attribute is an XPath
 * expression that converts a typed value back to its original form.
 */
public class SaxonPreprocess extends SchemaElement {

    private Assertion action;
    private Assertion reverseAction;

    /**
     * Process the attributes of this element.
     */
    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"action", "id", "reverse"};
        allowAttributes(atts, allowed);
        // The null check below still guards action, so when the action attribute is missing,
        // getAction returns null.
        requireAttribute(atts, "action");
        processId();

        String actionText = atts.getValue("", "action");
        if (actionText != null) {
            action = makeAssertion(actionText);
        }
        String reverseText = atts.getValue("", "reverse");
        if (reverseText != null) {
            reverseAction = makeAssertion(reverseText);
        }
    }

    /**
     * Compile an XPath expression with the value to be converted bound to $value
     */

    private Assertion makeAssertion(String xpath) throws SchemaException {
        // Each expression gets its own static context, with this element's in-scope namespaces and
        // base URI. Prefixes in the XPath therefore resolve as they do in the schema document.
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());
        // Both action and reverse see the value being converted as $value, a variable in no
        // namespace.
        XPathVariable valueVariable = env.declareVariable("", "value");
        XPathEvaluator evaluator = new XPathEvaluator(getConfiguration());
        XPathExpression expression;
        try {
            evaluator.setStaticContext(env);
            expression = evaluator.createExpression(xpath);
        } catch (XPathException err) {
            // The error is reported, but processing carries on so that later errors in the schema
            // can still be found.
            error(err.getMessage());
            try {
                // carry on with an expression that returns its input unchanged
                expression = evaluator.createExpression("$value");
            } catch (XPathException e) {
                // "$value" is declared above, so compiling it cannot fail. Reaching this point
                // means an internal inconsistency.
                throw new AssertionError(e.getMessage());
            }
        }
        // The original XPath text is kept with the compiled expression.
        Assertion assertion = new Assertion(getSchema().getConfiguration(), expression, valueVariable, new HashMap<>(), xpath);
        assertion.setStaticContext(env);
        return assertion;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkOnlyChildIsAnnotation();
    }

    /**
     * Get the action: the expression that converts the supplied value before validation
     * @return the action, or null if it is absent
     */

    public Assertion getAction() {
        return action;
    }

    /**
     * Get the reverse action: the expression that converts a typed value back to its original form
     * @return the reverse action, or null if there is none
     */

    public Assertion getReverseAction() {
        return reverseAction;
    }
}
