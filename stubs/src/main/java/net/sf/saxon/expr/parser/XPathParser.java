// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

import java.util.Stack;
import java.util.function.IntPredicate;

/**
 * Holds the parser's state and the helpers that the project's parser extensions call. The
 * grammar itself is not in the stand-in: only an accelerator can parse, the one set or, for an
 * XPath parser given none, the one that the configuration's newExpressionParser sets.
 */
public class XPathParser {

    public enum ParsedLanguage {XPATH, XQUERY}

    /** A fast path for simple expressions; returns null for an expression it does not handle. */
    public interface Accelerator {
        Expression parse(Tokenizer t, StaticContext env, String expression, int start, IntPredicate terminator)
                throws XPathException;
    }

    protected Tokenizer t;
    protected StaticContext env;
    protected IntPredicate charChecker;
    protected ParsedLanguage language = ParsedLanguage.XPATH;
    protected int languageVersion = 31;
    protected Stack<LocalBinding> rangeVariables = new Stack<>();
    private QNameParser qNameParser;
    private ParserExtension parserExtension = new ParserExtension();
    private Accelerator accelerator;

    public XPathParser() {
    }

    public void setLanguage(ParsedLanguage language, int version) {
        this.language = language;
        this.languageVersion = version;
    }

    public void setParserExtension(ParserExtension extension) {
        this.parserExtension = extension;
    }

    public void setAccelerator(Accelerator accelerator) {
        this.accelerator = accelerator;
    }

    public void setQNameParser(QNameParser qp) {
        this.qNameParser = qp;
    }

    public QNameParser getQNameParser() {
        return qNameParser;
    }

    public Tokenizer getTokenizer() {
        return t;
    }

    public StaticContext getStaticContext() {
        return env;
    }

    public Stack<LocalBinding> getRangeVariables() {
        return rangeVariables;
    }

    public void setRangeVariables(Stack<LocalBinding> variables) {
        this.rangeVariables = variables;
    }

    public void declareRangeVariable(LocalBinding declaration) {
        rangeVariables.push(declaration);
    }

    public void undeclareRangeVariable() {
        rangeVariables.pop();
    }

    public Expression parse(String expression, int start, int terminator, StaticContext env) throws XPathException {
        this.env = env;
        if (qNameParser == null) {
            qNameParser = new QNameParser(env.getNamespaceResolver());
        }
        Accelerator acc = accelerator;
        if (acc == null && language == ParsedLanguage.XPATH) {
            acc = env.getConfiguration().newExpressionParser("XP", false, languageVersion).accelerator;
        }
        if (acc != null) {
            Tokenizer tok = new Tokenizer();
            tok.languageLevel = languageVersion;
            Expression exp = acc.parse(tok, env, expression, start, c -> c == terminator);
            if (exp != null) {
                return exp;
            }
        }
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public void nextToken() throws XPathException {
        t.next();
    }

    public void expect(int token) throws XPathException {
        if (t.currentToken != token) {
            // A token with no display form in this stub's table shows as "null" in the message;
            // the engine has a display form for every token.
            grumble("expected \"" + Token.tokens[token] + "\", found " + currentTokenDisplay());
        }
    }

    public void grumble(String message) throws XPathException {
        grumble(message, "XPST0003");
    }

    public void grumble(String message, String errorCode) throws XPathException {
        XPathException err = new XPathException(message, errorCode);
        err.setLocation(makeLocation());
        throw err;
    }

    public void checkSyntaxExtensions(String construct) throws XPathException {
        if (parserExtension == null || parserExtension.getClass() == ParserExtension.class) {
            grumble("Syntax extensions are not enabled: " + construct + " is not allowed");
        }
    }

    protected String currentTokenDisplay() {
        if (t == null) {
            return "<none>";
        }
        if (t.currentToken == Token.NAME || t.currentToken == Token.STRING_LITERAL) {
            return "\"" + t.currentTokenValue + "\"";
        }
        String s = t.currentToken >= 0 && t.currentToken < Token.tokens.length ? Token.tokens[t.currentToken] : null;
        return s == null ? "token " + t.currentToken : "\"" + s + "\"";
    }

    public Location makeLocation() {
        return new Loc(null, -1, t == null ? -1 : t.currentTokenStartOffset);
    }

    public void setLocation(Expression exp) {
        setLocation(exp, t == null ? -1 : t.currentTokenStartOffset);
    }

    public void setLocation(Expression exp, int offset) {
        if (exp.getLocation() == null || exp.getLocation() == Loc.NONE) {
            exp.setLocation(new Loc(null, -1, offset));
        }
    }

    public StructuredQName makeStructuredQName(String lexicalName, String defaultUri) throws XPathException {
        return qNameParser.parse(lexicalName, defaultUri);
    }

    /** The stand-in adds no trace wrappers. */
    public Expression makeTracer(Expression exp, StructuredQName qName) {
        return exp;
    }

    public ItemType getPlainType(StructuredQName name) throws XPathException {
        SchemaType type = env.getConfiguration().getSchemaType(name);
        if (!(type instanceof ItemType)) {
            grumble("Unknown atomic or union type " + name.getDisplayName(), "XPST0051");
        }
        return (ItemType) type;
    }

    public Expression parseExpression() throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public Expression parseExprSingle() throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public ItemType parseItemType() throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public SequenceType parseSequenceType() throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    protected Expression parseRelativePath() throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    /** A name test or "*" for the given node kind, from the current token; moves past it. */
    protected NodeTest parseNodeTest(int nodeType) throws XPathException {
        int token = t.currentToken;
        String value = t.currentTokenValue;
        if (token == Token.STAR) {
            nextToken();
            return NodeKindTest.makeNodeKindTest(nodeType);
        }
        if (token != Token.NAME) {
            // A prefix wildcard such as "p:*" throws here, though the engine parses it as a
            // namespace test.
            throw new UnsupportedOperationException("not in the stand-in");
        }
        StructuredQName name = qNameParser.parse(value, nodeType == Type.ELEMENT ? env.getDefaultElementNamespace() : "");
        nextToken();
        return new NameTest(nodeType, name.getURI(), name.getLocalPart(), env.getConfiguration().getNamePool());
    }
}
