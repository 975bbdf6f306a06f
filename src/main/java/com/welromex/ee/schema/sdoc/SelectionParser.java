/*
 * Parses the restricted XPath allowed in identity-constraint selectors and fields, then simplifies
 * and type-checks the result and turns it into a streaming pattern. parseSelector sets up the
 * tokenizer, QName parser and field/selector flag, then calls parseUnionExpression, which builds
 * on parseRelativePath, which builds on parseStepExpression; each level rejects syntax outside the
 * subset through grumble. The isFieldSubset flag is state shared across these calls:
 * parseStepExpression reads it to allow attribute steps only when parsing a field. The typed
 * expression is kept in optimizedExpression so getOptimizedExpression can return it after a parse.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.stream.StreamingPatternMaker;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A parser for XPath expressions, specifically the subset allowed in xs:selector and xs:field in an IdentityConstraint.
 */

public class SelectionParser extends XPathParser {

    /**
     * Set on each parseSelector call; true means a field, where attribute steps are allowed, and
     * false means a selector, where they are rejected.
     */
    boolean isFieldSubset;
    /**
     * Assigned before the streaming conversion, so it holds the typed expression even when that
     * conversion reports a failure.
     */
    Expression optimizedExpression;

    /**
     * Tokenizes the whole string, parses a union of relative paths, and rejects any leftover
     * tokens. It then simplifies and type-checks the expression with any node as the context item
     * and converts it to a streaming pattern; if that conversion records reasons for failure, only
     * the first one is thrown.
     */
    public Pattern parseSelector(String expression, StaticContext env, boolean isField) throws XPathException {
        setLanguage(ParsedLanguage.XPATH, 20);
        this.env = env;
        charChecker = env.getConfiguration().getValidCharacterChecker();
        isFieldSubset = isField;

        t = new Tokenizer();
        t.languageLevel = 20;
        QNameParser qnameParser = new QNameParser(env.getNamespaceResolver());
        setQNameParser(qnameParser);
        try {
            t.tokenize(expression, 0, -1);
        } catch (XPathException err) {
            grumble(err.getMessage());
        }
        Expression exp = parseUnionExpression();
        // Token 0 marks the end of input, so any other token here means text follows a complete
        // expression, for example the "b" in "a b".
        if (t.currentToken != 0) {    // not at end of input
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }

        exp.setLocation(makeLocation());
        exp.setRetainedStaticContext(env.makeRetainedStaticContext());

        ExpressionVisitor visitor = ExpressionVisitor.make(env);

        exp = exp.simplify().typeCheck(visitor,
                env.getConfiguration().makeContextItemStaticInfo(AnyNodeTest.getInstance(), true));

        optimizedExpression = exp;
        List<String> reasonsForFailure = new ArrayList<>();
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(exp, env.getConfiguration(), reasonsForFailure);
        // Any recorded reason makes the whole parse fail, even when a pattern was also returned.
        if (!reasonsForFailure.isEmpty()) {
            throw new XPathException(reasonsForFailure.get(0));
        }
        return pattern;


    }

    /**
     * Builds a left-nested chain, so "a|b|c" becomes ((a|b)|c). The keyword spelling "union"
     * produces the same token but is rejected, so only '|' is accepted.
     */
    protected Expression parseUnionExpression() throws XPathException {
        Expression exp = parseRelativePath();
        while (t.currentToken == Token.UNION) {
            if (t.currentTokenValue.equals("union")) {
                grumble("Union operator in the selector/field XPath subset must be written as '|'");
            }
            nextToken();
            // The operator is fixed at union, no matter which spelling the tokenizer
            // matched.
            exp = new VennExpression(exp, Token.UNION, parseRelativePath());
            setLocation(exp);
        }
        return exp;
    }

    /**
     * Parse a relative XPath expression:
     * <i>relative-path-expression:</i>
     * /-- filter-expression</br>
     * /-- relative-path-expression <b>/</b> filter-expression</br>
     * /-- relative-path-expression <b>//</b> filter-expression
     *
     * @return the resulting subexpression
     * @throws net.sf.saxon.trans.XPathException
     *          if a static error is encountered
     */

    @Override
    protected Expression parseRelativePath() throws XPathException {

        boolean first = true;

        Expression exp = parseStepExpression();

        // 2 is "/", 8 is "//"
        while (t.currentToken == 2 || t.currentToken == 8) {

            // '//' is accepted only as the first operator and only after '.'. For example, ".//a"
            // passes, while "a//b" and "./a//b" are rejected.
            if (t.currentToken == 8) {
                if (!first || !(exp instanceof ContextItemExpression)) {
                    grumble("The // operator can be used only at the start of the path, preceded by '.'");
                }
            }
            first = false;
            int op = t.currentToken;
            nextToken();
            Expression next = parseStepExpression();
            if (op == 2) {
                exp = new SlashExpression(exp, next);
            } else {
                // A descendant-or-self step with no node test, which then takes the following step
                // as its right operand.
                AxisExpression axisExpr = new AxisExpression(AxisInfo.DESCENDANT_OR_SELF, null);
                setLocation(axisExpr);
                SlashExpression slash = new SlashExpression(axisExpr, next);
                setLocation(slash);
                if (exp instanceof ContextItemExpression) {
                    // For ".//a" the leading '.' is dropped, so the result is just
                    // descendant-or-self followed by the child step a.
                    exp = slash;    // no point in writing (self::node()/step)
                } else {
                    exp = new SlashExpression(exp, slash);  // path is child/descendant-or-self/next
                }
            }
            // Record the current location for use in diagnostics
            setLocation(exp);
        }
        return exp;
    }

    /**
     * Parse a step (including an optional filter expression)
     *
     * @return the resulting subexpression
     * @throws net.sf.saxon.trans.XPathException
     *          if a static error is encountered
     */

    protected Expression parseStepExpression() throws XPathException {
        switch (t.currentToken) {
            case 3: {    // "@"
                // "@x" is an attribute step, which is allowed only in field expressions.
                if (!isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                nextToken();
                switch (t.currentToken) {
                    // Tokens NAME, STAR and 208 are the name-test forms accepted after the axis;
                    // anything else is rejected.
                    case Token.NAME:
                    case Token.STAR:
                    case 208: {
                        Expression axisExpr = new AxisExpression(AxisInfo.ATTRIBUTE, parseNodeTest(Type.ATTRIBUTE));
                        setLocation(axisExpr);
                        return axisExpr;
                    }
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");

                }
                break;
            }

            case Token.NAME:
            case Token.STAR:
            case 208: {
                Expression axisExpr = new AxisExpression(AxisInfo.CHILD, parseNodeTest(Type.ELEMENT));
                setLocation(axisExpr);
                return axisExpr;
            }

            // "." yields the context item. The token is consumed here, whereas in the name-test
            // branches parseNodeTest consumes it.
            case 205: {    // context item
                nextToken();
                Expression contextItemExpr = new ContextItemExpression();
                setLocation(contextItemExpr);
                return contextItemExpr;
            }

            // Explicit axes such as "child::a" or "attribute::b". Any other axis name is rejected,
            // and the attribute axis is also rejected in selectors.
            case 36: {    // explicit axis name
                final int axis = AxisInfo.getAxisNumber(t.currentTokenValue);
                if (axis != AxisInfo.CHILD && axis != AxisInfo.ATTRIBUTE) {
                    grumble("Only the child and attribute axes are permitted");
                }
                if (axis==AxisInfo.ATTRIBUTE && !isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                // Chooses the node kind for the name test: element for child::, attribute for
                // attribute::.
                final short principalNodeType = AxisInfo.principalNodeType[axis];
                nextToken();
                switch (t.currentToken) {
                    case Token.NAME:
                    case Token.STAR:
                    case 208: {
                        Expression axisExpr = new AxisExpression(axis, parseNodeTest(principalNodeType));
                        setLocation(axisExpr);
                        return axisExpr;
                    }
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                }
                break;
            }

            default:
                break;
        }

        // Reached for any token that cannot start a step, for example "(" or a literal.
        grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
        return null;

    }

    /**
     * Returns null until parseSelector has run; afterwards it returns the expression from the most
     * recent call.
     */
    public Expression getOptimizedExpression() {
        return optimizedExpression;
    }


}
