/*
 * Compiles the test expression of an xs:assert or xs:assertion schema element into an Assertion
 * object while the element's attributes are processed. prepareAttributes checks the XSD version
 * and the allowed attributes, and resolves the effective XPath default namespace. It then builds
 * an XPath static context that declares $value and one variable per schema-global parameter, and
 * compiles the test. For xs:assert without the saxon:streamable extension, the nested
 * CustomizedXPath evaluator rewrites the compiled expression so that evaluating it yields the
 * failing nodes instead of a boolean. When streaming is requested, the streamability analysis
 * either records a sweep on the assertion or produces a warning.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.BooleanValue;

/**
 * Schema Component representing schema-defined assert declarations.
 */
public class XSDAssert extends AnnotationParent {

    /**
     * Built by prepareAttributes, so getAssertion returns null before that method has run.
     */
    private Assertion assertion = null;


    /**
     * Create a schema component representing an xs:assertion or xs:assert element
     */

    public XSDAssert() {
    }

    /**
     * Process the attributes of this element.
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The xs:assert element requires XSD 1.1 to be enabled");
        }

        AttributeMap atts = attributes();
        String[] allowed = {"id", "test", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // If the xpathDefaultNamespace is not set explicitly, inherit it from the schema

        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }

        // Only the three special tokens are mapped; any other value is used as a literal namespace
        // URI, for example "##local" becomes the empty (no) namespace.
        switch (defaultNamespace) {
            case "##defaultNamespace":
                defaultNamespace = getURIForPrefix("", true);
                break;
            case "##targetNamespace":
                defaultNamespace = getXSDSchema().getTargetNamespace();
                break;
            case "##local":
                defaultNamespace = "";
                break;
        }

        boolean streamable = false;
        // Extension attribute in the Saxon namespace; when it is absent the assertion is treated
        // as not streamable.
        String streamableAtt = atts.getValue("http://saxon.sf.net/", "streamable");
        if (streamableAtt != null) {
            streamable = parseBooleanAttribute("streamable", streamableAtt);
        }


        String xpath = atts.getValue("", "test");
        if (xpath == null) {
            missingAttribute("test");
            // After reporting the missing attribute, "." is used so that compilation below still
            // has an expression to work on.
            xpath = ".";
        }

        Configuration config = getConfiguration();

        XPathStaticContext env = new XPathStaticContext(config);
        env.setDefaultElementNamespace(defaultNamespace);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());
        // The test sees its context item as an element with no parent, so upward navigation from
        // it finds nothing.
        env.setRequiredContextItemType(NodeKindTest.ELEMENT);
        env.setContextItemParentless(true);
        env.setContainingLocation(new AttributeLocation(this, new StructuredQName("", "", "test")));
        int xpathVersion = config.getConfigurationProperty(Feature.XPATH_VERSION_FOR_XSD);
        // The "any-xpath-version" schema extension overrides the configured language level with
        // 31.
        if (getXSDSchema().getAllowedExtensions().contains("any-xpath-version")) {
            xpathVersion = 31;
        }
        env.setXPathLanguageLevel(xpathVersion);

        // $value is declared in no namespace and handed to the Assertion together with the
        // compiled condition.
        XPathVariable valueVariable = env.declareVariable("", "value");

        Map<StructuredQName, XPathVariable> parameters = new HashMap<StructuredQName, XPathVariable>();
        Iterable<GlobalParam> params = getXSDSchema().getGlobalParams();
        for (GlobalParam param : params) {
            XPathVariable paramVariable = env.declareVariable(param.getVariableQName());
            // the parser returns a Literal/GroundedValue
            GroundedValue defaultVal = ((Literal) param.getBody()).getValue();
            paramVariable.setDefaultValue(defaultVal);
            parameters.put(param.getVariableQName(), paramVariable);
        }

        // True for xs:assert and false for xs:assertion, which is the facet form.
        boolean isComplex = getLocalPart().equals("assert");
        // Failing nodes are produced only for xs:assert when streaming is not requested, because
        // only CustomizedXPath performs the rewrite.
        boolean returnFailingNodes = isComplex && !streamable;

        XPathEvaluator evaluator =
                returnFailingNodes ? new CustomizedXPath(getConfiguration()) : new XPathEvaluator(getConfiguration());
        XPathExpression condition;
        try {
            evaluator.setStaticContext(env);
            condition = evaluator.createExpression(xpath);
        } catch (XPathException err) {
            error(err.getMessage());
            // As a fallback, assume the condition is false
            try {
                // Falling back to false() means an Assertion is still built after a compile error;
                // if even this fails, the AssertionError stops processing.
                condition = evaluator.createExpression("false()");
            } catch (XPathException e) {
                throw new AssertionError(e.getMessage());
            }
        }


        assertion = new Assertion(getSchema().getConfiguration(), condition, valueVariable, parameters, xpath);

        assertion.setReturnsFailingNodes(returnFailingNodes);
        assertion.setStaticContext(env);

        String message = atts.getValue("http://saxon.sf.net/", "message");
        assertion.setMessage(message); // possibly null

        if (streamable) {
            // This is a plain text check, so "$value" anywhere in the test, even inside a string
            // literal, disables the streamability analysis.
            if (xpath.contains("$value")) {
                warning("Assertion is not streamable because it refers to $value");
            } else {
                ContextItemStaticInfoEE contextInfo = new ContextItemStaticInfoEE(NodeKindTest.ELEMENT, false, Posture.STRIDING);
                List<String> reasons = new ArrayList<String>();
                PostureAndSweep ps = Streamability.getStreamability(condition.getInternalExpression(), contextInfo, reasons);
                // A free-ranging result leaves the sweep unset and reports every collected reason
                // in one warning, for example "Assertion {..//x} is not streamable. reason1.
                // reason2. ".
                if (ps.getSweep() == Sweep.FREE_RANGING) {
                    StringBuilder sb = new StringBuilder("Assertion {").append(xpath).append("} is not streamable. ");
                    for (String r : reasons) {
                        sb.append(r).append(". ");
                    }
                    warning(sb.toString());
                } else {
                    assertion.setSweep(ps.getSweep());
                }
            }
        }
        processId();
    }

    public Assertion getAssertion() {
        return assertion;
    }


    /**
     * Evaluator that overrides postProcess so that the compiled assert condition returns the nodes
     * that fail it; an empty result then means the assertion holds.
     */
    public static class CustomizedXPath extends XPathEvaluator {

        public CustomizedXPath(Configuration config) {
            super(config);
        }

        /**
         * Transform the expression so that it returns the failing nodes. Finding failing
         * nodes is needed only for xs:assert, not xs:assertion.
         *
         * <code>every $var in N satisfies C</code> becomes:
         * <code>for $var in N return (if (C) then () else $var)</code>
         *
         * <p><code>empty(N)</code>, where N is a sequence of nodes, becomes <code>N</code>.</p>
         *
         * <p>Any other expression <code>EXPR</code> becomes <code>.[not(EXPR)]</code>.</p>
         *
         * @param exp     the original expression
         * @param visitor the expression visitor
         * @param cit     static context info for the expression
         * @return the revised expression
         * @throws XPathException if optimization of the rewritten expression fails
         */

        @Override
        protected Expression postProcess(Expression exp, ExpressionVisitor visitor, ContextItemStaticInfo cit) throws XPathException {
            // first look inside any let-expressions wrapping the condition
            Expression core = exp;
            Operand lastOp = null;
            // Nested let-expressions are unwrapped; lastOp ends up as the action operand of the
            // innermost let, so the rewritten core can be put back in its place without losing the
            // let bindings.
            while (core instanceof LetExpression) {
                lastOp = ((LetExpression) core).getActionOp();
                core = lastOp.getChildExpression();
            }
            // if this is an every expression, rewrite (C)
            if (core instanceof QuantifiedExpression && ((QuantifiedExpression) core).getOperator() == Token.EVERY) {
                QuantifiedExpression every = (QuantifiedExpression) core;
                // The rewrite applies only when the quantified sequence is statically typed as
                // nodes; otherwise control falls through to the generic .[not(EXPR)] wrapping.
                if (every.getSequence().getItemType() instanceof NodeTest) {
                    Operand sequenceOp = every.getSequenceOp();
                    Operand satisfiesOp = every.getActionOp();
                    Expression satisfies = satisfiesOp.getChildExpression();
                    // The two branches form "if (C) then () else $var", with the true literal
                    // acting as the else branch, so each item that fails C is returned. For
                    // example, every $x in item satisfies @a gt 0 yields only the items whose @a
                    // is not positive.
                    Expression[] conditions = new Expression[]{
                            satisfies,
                            Literal.makeLiteral(BooleanValue.TRUE)};
                    Expression[] actions = new Expression[]{
                            Literal.makeEmptySequence(),
                            new LocalVariableReference(every)
                    };
                    Choose choose = new Choose(conditions, actions);
                    ForExpression forEx = new ForExpression();
                    forEx.setSequence(sequenceOp.getChildExpression());
                    forEx.setVariableQName(every.getVariableQName());
                    forEx.setAction(choose);
                    // The new variable reference and any references inside C still point at the
                    // quantified expression; this moves them to the for-expression, which now
                    // binds the variable.
                    ExpressionTool.rebindVariableReferences(choose, every, forEx);
                    if (lastOp != null) {
                        lastOp.setChildExpression(forEx);
                        // The whole let-wrapped expression is optimized again because one of its
                        // operands has been replaced.
                        return exp.optimize(visitor, cit); // to clean things up
                    } else {
                        return forEx.optimize(visitor, cit); // to clean things up
                    }
                }
            } else if (core.isCallOn(Empty.class)) {
                // For empty(N) over nodes, the nodes in N are exactly the failing nodes, so N
                // itself replaces the call.
                Operand arg = ((SystemFunctionCall) core).getOperanda().getOperand(0);
                if (arg.getChildExpression().getItemType() instanceof NodeTest) {
                    if (lastOp != null) {
                        lastOp.setChildExpression(arg.getChildExpression());
                        return exp;
                    } else {
                        return arg.getChildExpression();
                    }
                }
            }
            // otherwise, transform to: .[not(EXPR)]

            Expression notExp = SystemFunction.makeCall("not", exp.getRetainedStaticContext(), exp);
            // Filtering the context element by not(EXPR) returns that element when the test is
            // false and an empty sequence when it is true; exp here still includes any wrapping
            // lets.
            return new FilterExpression(new ContextItemExpression(), notExp);

        }
    }
}
