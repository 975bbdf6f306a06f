package com.welromex.ee.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Parser for XQuery Update expressions.
 */
public class UpdateParser
{
    /**
     * Only static parse methods are offered; the class holds no state and is never instantiated.
     */
    private UpdateParser()
    {
    }

    /**
     * Parse a transform expression. Parser is positioned at the "copy" token.
     * @param parser The XPath parser
     * @return The parsed transform expression
     * @throws XPathException If there is a syntax error.
     */
    public static Expression parseTransformExpression(XPathParser parser) throws XPathException
    {
        final Tokenizer tokenizer = parser.getTokenizer();

        final int offset = tokenizer.currentTokenStartOffset;
        final List<CopyClause> clauseList = new ArrayList<CopyClause>(4);

        // 219: "copy"
        while (tokenizer.currentToken==219) {
            // Each call consumes one "copy" keyword and every comma-separated binding after it, so
            // this loop only repeats when another "copy" follows.
            parseCopyClause(parser, clauseList);
        }

        int modifyOffset = tokenizer.currentTokenStartOffset;
        parser.expect(68); // "modify"
        // State 0 resets the tokenizer to its default lexical state before the next token is read,
        // so the expression that follows starts in the ordinary operator state.
        tokenizer.setState(0);
        parser.nextToken();

        Expression updateExp = parser.parseExprSingle();
        updateExp = parser.makeTracer(updateExp, null);

        int returnOffset = tokenizer.currentTokenStartOffset;
        parser.expect(Token.RETURN);
        tokenizer.setState(0);
        parser.nextToken();
        Expression returnExp = parser.parseExprSingle();
        returnExp = parser.makeTracer(returnExp, null);

        final int revalidationMode = ((QueryModule)parser.getStaticContext()).getRevalidationMode();

        // The copy-modify node is built first so the let bindings can be wrapped around it from
        // the inside out.
        CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidationMode);
        Expression expr = copyExp;

        final List<Expression> copyBindings = new ArrayList<Expression>(clauseList.size());
        // Wrap the copy-modify expression in the let bindings, innermost clause last
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            final CopyClause clause = clauseList.get(i);
            final LetExpression let = clause.binding;
            final VariableReference varRef = new LocalVariableReference(let);
            // References are collected in reverse clause order; with clauses $a, $b the block
            // holds $b then $a.
            copyBindings.add(varRef);
            let.setAction(expr);
            expr = let;
        }
        copyExp.setCopyBindings(Block.makeBlock(copyBindings));

        // One range variable was declared per parsed clause, so exactly that many are undeclared
        // here; this must follow parsing of the modify and return expressions, which need the
        // copied variables in scope.
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            parser.undeclareRangeVariable();
        }
        // The location is the offset of the first "copy" token, so errors on the whole expression
        // point at its start.
        parser.setLocation(expr, offset);
        return parser.makeTracer(expr, null);
    }

    /**
     * One binding of a copy clause and the start offset of its variable.
     */
    private static class CopyClause {
        public LetExpression binding;
        public int offset;
    }

    /**
     * Parse a CopyClause. The parser is positioned at the "copy" token preceding the first variable binding
     * @param parser The parser
     * @param clauseList The list in which the parsed copy clause should be added.
     * @throws XPathException If there is a syntax error.
     */
    private static void parseCopyClause(XPathParser parser, List<CopyClause> clauseList)
            throws XPathException
    {
        final Tokenizer tokenizer = parser.getTokenizer();
        boolean first = true;
        CopyClause clause;

        // The tokenizer is positioned at "copy" on the first pass and at the separating
        // comma on later passes; each pass starts by moving past that token.

        do {
            clause = new CopyClause();
            if (first) {
                // The first clause records the offset of the "copy" keyword; later clauses record
                // the offset of their "$" instead.
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            // The clause is added before it is filled in, so a syntax error can leave a partly
            // built clause in the list.
            clauseList.add(clause);
            parser.nextToken();

            if (first) {
                first = false;
            } else {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            parser.expect(Token.DOLLAR);
            parser.nextToken();
            parser.expect(Token.NAME); // variable name
            final String varName = tokenizer.currentTokenValue;
            final LetExpression letExpr = new LetExpression();
            final StructuredQName varQName = parser.makeStructuredQName(varName, "");
            // Each copied variable must hold exactly one node.
            letExpr.setRequiredType(SequenceType.SINGLE_NODE);
            letExpr.setVariableQName(varQName);
            clause.binding = letExpr;
            parser.nextToken();
            parser.expect(58); // ":="
            parser.nextToken();

            Expression rhs = parser.parseExprSingle();

            // This diagnostic gives error code XUTY0013 to both the item-type check and the
            // cardinality check below.
            final RoleDiagnostic role = new RoleDiagnostic(10, "copyModify", 0);
            role.setErrorCode("XUTY0013");

            // The node-kind check is applied before the cardinality check, so a non-node item
            // fails with XUTY0013 even when the count is also wrong.
            rhs = new ItemChecker(rhs, AnyNodeTest.getInstance(), role);
            rhs = CardinalityChecker.makeCardinalityChecker(rhs, StaticProperty.EXACTLY_ONE, role);

            final boolean preserve = ((QueryModule)parser.getStaticContext()).isPreserveNamespaces();

            // Copies are made with validation stripped and flagged for update, so the modify
            // clause changes a fresh tree and never the source nodes.
            final CopyOf copy = new CopyOf(rhs, preserve, Validation.STRIP, null, true);
            copy.setCopyForUpdate(true);
            letExpr.setSequence(copy);
            // Each variable is declared once its own binding is parsed, so later bindings in the
            // same clause can refer to it.
            parser.declareRangeVariable(letExpr);
        } while (tokenizer.currentToken == Token.COMMA);
    }

    /**
     * Parse an insert expression
     * @param parser The XPath parser
     * @return The insert expression
     * @throws XPathException If something goes wrong
     */
    public static Expression parseInsertExpression(XPathParser parser) throws XPathException
    {
        final Tokenizer tokenizer = parser.getTokenizer();
        final int offset = tokenizer.currentTokenStartOffset;

        parser.nextToken();
        final Expression source = parser.parseExprSingle();
        int op = tokenizer.currentToken;
        // For the plain forms (into, before, after), the position is the keyword token itself.
        int position = op;

        // 116/117: "first"/"last"; 118-120: "after", "before", "into"
        if (op == Token.AS) {
            parser.nextToken();
            op = tokenizer.currentToken;
            // After "as", only "first" or "last" is accepted; the chosen token replaces "as" as
            // the position.
            if (op == 116 || op == 117) {
                position = op;
                parser.nextToken();
                parser.expect(120); // "into"
            } else {
                parser.grumble("Expected 'as first into' or 'as last into'");
            }
        } else if (op != 118 && op != 119 && op != 120) {
            parser.grumble("insert position must be one of: " +
                    "before | after | as first into | as last into | into");
        }
        // This steps past "into" in the "as first/last into" form, or past the position keyword
        // otherwise.
        parser.nextToken();
        final Expression target = parser.parseExprSingle();
        final QueryModule env = (QueryModule)parser.getStaticContext();
        final int constructionMode = env.getConstructionMode();
        final boolean inherit = env.isInheritNamespaces();
        final boolean preserve = env.isPreserveNamespaces();
        Expression expr = new InsertExpression(source, target, position, constructionMode, inherit, preserve);
        return parser.makeTracer(expr, null);
    }

    /**
     * Parse a delete expression
     * @param parser The XPath parser
     * @return The delete expression
     * @throws XPathException If something goes wrong
     */
    public static Expression parseDeleteExpression(XPathParser parser) throws XPathException {
        final Tokenizer tokenizer = parser.getTokenizer();
        final int offset = tokenizer.currentTokenStartOffset;

        parser.nextToken();
        final Expression target = parser.parseExprSingle();

        Expression expr = new DeleteExpression(target);
        return parser.makeTracer(expr, null);
    }

    /**
     * Parse a replace node expression
     * @param parser The XPath parser
     * @return The replace node expression
     * @throws XPathException If something goes wrong
     */
    public static Expression parseReplaceNodeExpression(XPathParser parser) throws XPathException {
        final Tokenizer tokenizer = parser.getTokenizer();
        final int offset = tokenizer.currentTokenStartOffset;

        parser.nextToken();
        final Expression target = parser.parseExprSingle();
        parser.expect(121); // "with"
        parser.nextToken();
        final Expression replacement = parser.parseExprSingle();

        Expression expr = new ReplaceNodeExpression(target, replacement,
                                                    ((QueryModule)parser.getStaticContext()).getConstructionMode());
        return parser.makeTracer(expr, null);
    }

    /**
     * Parse a replace value expression
     * @param parser The XPath parser
     * @return The replace value expression
     * @throws XPathException If something goes wrong
     */
    public static Expression parseReplaceValueExpression(XPathParser parser) throws XPathException {
        final Tokenizer tokenizer = parser.getTokenizer();
        final int offset = tokenizer.currentTokenStartOffset;

        parser.nextToken();
        final Expression target = parser.parseExprSingle();
        parser.expect(121); // "with"
        parser.nextToken();
        final Expression replacement = parser.parseExprSingle();

        Expression expr = new ReplaceValueExpression(target, replacement);
        return parser.makeTracer(expr, null);
    }

    /**
     * Parse a rename expression
     * @param parser The XPath parser
     * @return The rename expression
     * @throws XPathException If something goes wrong
     */
    public static Expression parseRenameExpression(XPathParser parser) throws XPathException {
        final Tokenizer tokenizer = parser.getTokenizer();
        final int offset = tokenizer.currentTokenStartOffset;

        final StaticContext env = parser.getStaticContext();
        parser.nextToken();
        // The target is parsed before "as" and the new name after it; the name is resolved later
        // with the namespaces in scope at parse time.
        final Expression target = parser.parseExprSingle();
        parser.expect(Token.AS);
        parser.nextToken();
        final Expression newName = parser.parseExprSingle();

        Expression expr = new RenameExpression(target, newName, env.getNamespaceResolver(),
                                               env.getDefaultElementNamespace());
        return parser.makeTracer(expr, null);
    }

}
