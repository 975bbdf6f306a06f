package com.welromex.ee.optim;

import java.util.function.IntPredicate;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A fast parser for the simple path expressions that make up much of the XPath found in
 * stylesheets and schemas, such as <code>@code</code>, <code>item/price</code> or
 * <code>/doc//section</code>: steps made of an optional axis, a name test, a wildcard or a kind
 * test, without predicates. For any other expression it returns null, and the full parser is used.
 */

public class QuickXPathParser implements XPathParser.Accelerator {

    /**
     * These fields hold the state of the current parse, so an instance handles one parse at a
     * time.
     */
    private String text;
    private int pos;
    private int end;
    private StaticContext env;

    /**
     * Parse an expression if it is a simple path
     *
     * @param t          the tokenizer; on success its current offset is set to the end of the expression
     * @param env        the static context
     * @param expression the text containing the expression
     * @param start      the offset at which the expression starts
     * @param terminator true for a character that ends the expression
     * @return the parsed expression, or null if the expression is not a simple path
     */

    @Override
    public Expression parse(Tokenizer t, StaticContext env, String expression, int start, IntPredicate terminator)
            throws XPathException {
        int stop = start;
        // The expression ends at the first terminator character, or at the end of the text.
        while (stop < expression.length() && !terminator.test(expression.charAt(stop))) {
            stop++;
        }
        this.text = expression;
        this.env = env;
        this.pos = start;
        this.end = stop;
        skipSpace();
        Expression exp;
        // "//" is tested before "/", because "/" is a prefix of it.
        if (startsWith("//")) {
            pos += 2;
            exp = descend(make(new RootExpression()));
        } else if (startsWith("/")) {
            pos++;
            skipSpace();
            exp = make(new RootExpression());
            // A lone "/" is the root expression itself.
            if (pos < end) {
                Expression step = parseStep();
                exp = step == null ? null : make(new SlashExpression(exp, step));
            }
        } else {
            exp = parseStep();
        }
        while (exp != null) {
            skipSpace();
            if (pos >= end) {
                // The tokenizer offset is moved only on success; a null return leaves it as it
                // was.
                t.currentTokenStartOffset = end;
                exp.setRetainedStaticContext(env.makeRetainedStaticContext());
                return exp;
            } else if (startsWith("//")) {
                pos += 2;
                exp = descend(exp);
            } else if (startsWith("/")) {
                pos++;
                Expression step = parseStep();
                exp = step == null ? null : make(new SlashExpression(exp, step));
            } else {
                // Any other character, such as "[" or an operator, means the expression is not a
                // simple path.
                exp = null;
            }
        }
        return null;
    }

    /**
     * Parse the step after "//", giving start/descendant-or-self::node()/step
     */

    private Expression descend(Expression start) throws XPathException {
        // For example, "a//b" becomes a/descendant-or-self::node()/b.
        Expression step = parseStep();
        if (step == null) {
            return null;
        }
        Expression dos = make(new AxisExpression(AxisInfo.DESCENDANT_OR_SELF, AnyNodeTest.getInstance()));
        return make(new SlashExpression(make(new SlashExpression(start, dos)), step));
    }

    private Expression parseStep() throws XPathException {
        skipSpace();
        // ".." is tested before ".", since "." is a prefix of it.
        if (startsWith("..")) {
            pos += 2;
            return make(new AxisExpression(AxisInfo.PARENT, AnyNodeTest.getInstance()));
        } else if (startsWith(".")) {
            pos++;
            return make(new ContextItemExpression());
        }
        int axis = AxisInfo.CHILD;
        if (startsWith("@")) {
            pos++;
            axis = AxisInfo.ATTRIBUTE;
        } else {
            // A name followed by "::" is an axis. Otherwise the position is rewound, so the name
            // is read again as a node test.
            int save = pos;
            String name = readName(false);
            if (name != null && startsWith("::")) {
                pos += 2;
                boolean known = false;
                // Only axes numbered below AxisInfo.PRECEDING_OR_ANCESTOR are accepted; any other
                // name sends the whole expression to the full parser.
                for (int i = 0; i < AxisInfo.PRECEDING_OR_ANCESTOR; i++) {
                    known |= AxisInfo.axisName[i].equals(name);
                }
                if (!known) {
                    return null;
                }
                axis = AxisInfo.getAxisNumber(name);
            } else {
                pos = save;
            }
        }
        // The axis's principal node type decides what "*" and unprefixed names match.
        NodeTest test = parseNodeTest(AxisInfo.principalNodeType[axis]);
        return test == null ? null : make(new AxisExpression(axis, test));
    }

    private NodeTest parseNodeTest(int principalKind) {
        if (startsWith("*")) {
            pos++;
            // "*" matches attributes on the attribute axis, namespace nodes on the namespace axis,
            // and elements on every other axis.
            return principalKind == Type.ELEMENT ? NodeKindTest.ELEMENT :
                    principalKind == Type.ATTRIBUTE ? NodeKindTest.ATTRIBUTE : NodeKindTest.NAMESPACE;
        }
        String name = readName(true);
        if (name == null) {
            return null;
        }
        // "()" must follow the name directly. Only these four kind tests are handled; any other,
        // or one with arguments, returns null.
        if (startsWith("()")) {
            pos += 2;
            switch (name) {
                case "node":
                    return AnyNodeTest.getInstance();
                case "text":
                    return NodeKindTest.TEXT;
                case "comment":
                    return NodeKindTest.COMMENT;
                case "processing-instruction":
                    return NodeKindTest.PROCESSING_INSTRUCTION;
                default:
                    return null;
            }
        }
        String uri;
        String local;
        int colon = name.indexOf(':');
        if (colon < 0) {
            // Unprefixed element names take the default element namespace; attribute and namespace
            // names take no namespace.
            uri = principalKind == Type.ELEMENT ? env.getDefaultElementNamespace() : "";
            local = name;
        } else {
            uri = env.getNamespaceResolver().getURIForPrefix(name.substring(0, colon), false);
            local = name.substring(colon + 1);
            // An undeclared prefix returns null, leaving the full parser to report it.
            if (uri == null) {
                return null;
            }
        }
        return new NameTest(principalKind, uri == null ? "" : uri, local, env.getConfiguration().getNamePool());
    }

    /**
     * Read an NCName, or a QName if allowed, at the current position
     *
     * @return the name, or null if there is none
     */

    private String readName(boolean allowPrefix) {
        int start = pos;
        boolean colonSeen = false;
        while (pos < end) {
            char c = text.charAt(pos);
            // The first character, and the character after a colon, must be a letter or "_". Later
            // characters may also be digits, "-" or ".".
            boolean startChar = Character.isLetter(c) || c == '_';
            if (pos == start || text.charAt(pos - 1) == ':' ? startChar :
                    startChar || Character.isDigit(c) || c == '-' || c == '.') {
                pos++;
            } else if (c == ':' && allowPrefix && !colonSeen && pos > start
                    && pos + 1 < end && text.charAt(pos + 1) != ':') {
                colonSeen = true;
                pos++;
            } else {
                break;
            }
        }
        // An empty name, or one ending in ":", rewinds the position and gives null.
        if (pos == start || text.charAt(pos - 1) == ':') {
            pos = start;
            return null;
        }
        return text.substring(start, pos);
    }

    private boolean startsWith(String s) {
        // The match must also end within the expression, so text beyond the terminator is never
        // read.
        return text.startsWith(s, pos) && pos + s.length() <= end;
    }

    private void skipSpace() {
        while (pos < end && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private Expression make(Expression exp) {
        // Every node built here gets the retained static context.
        exp.setRetainedStaticContext(env.makeRetainedStaticContext());
        return exp;
    }
}
