package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * Implement the behaviour of boolean(X) or not(X) in streaming mode.
 */
public abstract class BooleanFnFeed extends ItemFeed {

    /**
     * count is the number of top-level items seen. level is the nesting depth inside a node being
     * streamed, and 0 means a new top-level item.
     */
    private int count;
    private int level;
    private boolean foundAtomic;
    private boolean result;   // result so far
    private boolean done;

    /**
     * Create a BooleanFnFeed
     * @param exp      The expression
     * @param result       The feed for the results
     * @param context  the dynamic evaluation context
     */

    BooleanFnFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        count = 0;
        level = 0;
        // With no items the value is false, so boolean() gives false and not() gives true.
        result = !isPositive();
    }

    protected abstract boolean isPositive();

    /**
     * Any top-level node as the first item makes the effective boolean value true. The answer is
     * written at once and the input is terminated, so the rest is never read. A node after an
     * atomic first item is an error.
     */
    private void testNode() throws XPathException {
        if (level == 0 && !hasFailed()) {
            if (++count == 1) {
                getNextOutputter().append(BooleanValue.get(isPositive()));
                getNextOutputter().close();
                done = true;
                getTerminator().terminate();
            } else if (foundAtomic) {
                try {
                    ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value", getExpression());
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }
    }

    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            if (item instanceof NodeInfo) {
                testNode();
            } else if (++count == 1) {
                try {
                    // The XOR with !isPositive() turns the value into not(X) for the Negative
                    // feed. For example, with not() a true value gives true ^ true, which is
                    // false.
                    result = ExpressionTool.effectiveBooleanValue(item) ^ !isPositive();
                } catch (XPathException e) {
                    dynamicError(e);
                    return;
                }
                // A single non-atomic, non-node first item is allowed. Only an atomic first item
                // makes any later item an error.
                foundAtomic = item instanceof AtomicValue;
            } else if (foundAtomic) {
                try {
                    ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value", getExpression());
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        testNode();
        // Depth rises after testing, so events inside this node are not counted as new items.
        level++;
    }

    @Override
    public void endDocument() throws XPathException {
        level--;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        testNode();
        level++;
    }

    @Override
    public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
        testNode();
    }

    @Override
    public void endElement() {
        level--;
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        testNode();
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        testNode();
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        testNode();
    }

    @Override
    public void close() throws XPathException {
        // Skipped when testNode has already written the result and terminated. This stops a second
        // value from being written.
        if (!hasFailed() && !done) {
            getNextOutputter().append(BooleanValue.get(result));
            super.close();
            done = true;
        }
    }

    /**
     * Implement the boolean() function
     */
    public static class Positive extends BooleanFnFeed {
        /**
         * Create a feed to evaluate boolean()
         * @param result the results returned to this consumer, which will be its next
         * @param exp the expression
         * @param context the dynamic evaluation context
         */
        public Positive(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected boolean isPositive() {
            return true;
        }

    }

    /**
     * Implement the not() function
     */
    public static class Negative extends BooleanFnFeed {
        /**
         * Create a feed to evaluate not()
         * @param result the results returned to this consumer, which will be its next
         * @param exp the expression
         * @param context the dynamic evaluation context
         */
        Negative(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected boolean isPositive() {
            return false;
        }

    }
}
