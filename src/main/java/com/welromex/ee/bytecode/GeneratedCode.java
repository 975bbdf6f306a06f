package com.welromex.ee.bytecode;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Superclass inherited by classes created from bytecode, so that the bytecode
 * doesn't need to generate these methods itself.
 */

public abstract class GeneratedCode {

    /**
     * Stays null until setConfiguration is called.
     */
    private Configuration config;

    /**
     * Set the configuration
     *
     * @param config the configuration
     */
    public final void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Get the configuration
     *
     * @return the configuration
     */
    public final Configuration getConfiguration() {
        return config;
    }

    /**
     * Common routine for throwing an XPathException
     *
     * @param message the message
     * @param code the error code
     * @throws XPathException always
     */
    public final void dynamicError(String message, String code) throws XPathException {
        // Always throws; the void return lets generated code call it like an ordinary method.
        throw new XPathException(message, code);
    }

    /**
     * Get an iterator over the results of the compiled expression
     *
     * @param context the XPath dynamic evaluation context
     * @return the sequence of values computed by the expression
     * @throws XPathException if any dynamic error occurs evaluating the expression
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {

        // Default implementation: push the results into a sequence collector and iterate over them

        Controller controller = context.getController();
        // A subclass must override iterate or process; each default calls the other, so overriding
        // neither recurses until the stack overflows.
        SequenceCollector seq = controller.allocateSequenceOutputter();
        process(new ComplexContentOutputter(seq), context);
        // Closed before iterating so the collected sequence is complete.
        seq.close();
        return seq.iterate();
    }

    /**
     * Evaluate the expression in push mode, writing each item of the result to the supplied outputter
     *
     * @param output the destination for the result items
     * @param context the XPath dynamic evaluation context
     * @throws XPathException if any dynamic error occurs evaluating the
     *                        expression
     */
    public void process(Outputter output, XPathContext context) throws XPathException {
        // 524288: receiver option to copy all in-scope namespaces
        iterate(context).forEachOrFail(it -> output.append(it, Loc.NONE, 524288));
    }

    /**
     * Evaluate an expression as a single item. This always returns either a single Item or
     * null (denoting the empty sequence). No conversion is done. This method should not be
     * used unless the static type of the expression is a subtype of "item" or "item?": that is,
     * it should not be called if the expression may return a sequence. There is no guarantee that
     * this condition will be detected.
     *
     * @param context The context in which the expression is to be evaluated
     * @return the node or atomic value that the expression evaluates to, or null if the expression
     *         evaluates to an empty sequence
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs during the evaluation of the expression
     */
    public Item evaluateItem(XPathContext context) throws XPathException {

        // Implementation for singleton expressions

        return iterate(context).next();
    }

    /**
     * The effective boolean value is computed over the full iterate result, so it only terminates
     * for subclasses that avoid the iterate/process recursion.
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }
}
