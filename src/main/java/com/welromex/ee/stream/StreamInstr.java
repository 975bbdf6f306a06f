package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SourceDocument;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * A streamed xsl:source-document instruction (and the stream that saxon:stream() is rewritten
 * to): the document named by the href operand is parsed, and its events are sent to a watch
 * manager, which evaluates the inverted body as the document streams past, with the document
 * node as the context item. If the body turns out not to be streamable (and strict streamability
 * is not required), the document is built as a tree and the body is evaluated on it.
 */
public class StreamInstr extends SourceDocument {

    /**
     * The body takes a new focus, the streamed document node, and passes its result through to the
     * output.
     */
    private static final OperandRole BODY_ROLE =
            new OperandRole(OperandRole.USES_NEW_FOCUS | OperandRole.HAS_SPECIAL_FOCUS_RULES, OperandUsage.TRANSMISSION);

    private final Operand hrefOp;
    private final Operand bodyOp;
    private final ParseOptions options;
    private boolean streamable = true;

    public StreamInstr(Expression href, Expression body, ParseOptions options) {
        hrefOp = new Operand(this, href, OperandRole.ATOMIC_SEQUENCE);
        bodyOp = new Operand(this, body, BODY_ROLE);
        this.options = options;
        adoptChildExpression(href);
        adoptChildExpression(body);
    }

    public Expression getHref() {
        return hrefOp.getChildExpression();
    }

    public Expression getBody() {
        return bodyOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(hrefOp, bodyOp);
    }

    @Override
    public String getExpressionName() {
        return "sourceDoc";
    }

    /**
     * Analyse the streamability of the body, with the streamed document node as the context item
     *
     * @param reasons           a list to which the reasons for any failure are added
     * @param streamingEnabled  true if streaming is available
     * @param strict            true if a body that is not guaranteed-streamable is a static error
     * @return true if the body is streamable
     * @throws XPathException if the body is not streamable and strict streamability is required
     */
    public boolean checkStreamability(List<String> reasons, boolean streamingEnabled, boolean strict) throws XPathException {
        ContextItemStaticInfoEE info =
                (ContextItemStaticInfoEE) getConfiguration().makeContextItemStaticInfo(NodeKindTest.DOCUMENT, false);
        info.setContextPostureStriding();
        PostureAndSweep ps = Streamability.getStreamability(getBody(), info, reasons);
        // When streaming is not enabled the result is always false, and no error is raised even if
        // strict is set.
        boolean ok = streamingEnabled && ps.getPosture() == Posture.GROUNDED && ps.getSweep() != Sweep.FREE_RANGING;
        // Only strict analysis with streaming enabled turns a failure into a static error;
        // otherwise the caller falls back to building a tree.
        if (!ok && strict && streamingEnabled) {
            StringBuilder message = new StringBuilder("The body of xsl:source-document is not guaranteed-streamable");
            for (String r : reasons) {
                message.append("\n  *  ").append(r);
            }
            throw new XPathException(message.toString(), "XTSE3430", getLocation());
        }
        return ok;
    }

    /**
     * Prepare the instruction for execution: the streamability of the body is computed, which
     * decides whether the document is streamed
     *
     * @param packageData the package containing the instruction
     * @return the prepared instruction
     * @throws XPathException if an error occurs
     */
    public Expression prepareForStreaming(PackageData packageData) throws XPathException {
        // Non-strict analysis: a body that is not streamable is evaluated on a built tree, and the
        // reasons are discarded.
        streamable = checkStreamability(new ArrayList<>(), true, false);
        return this;
    }

    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        Source source = resolveSource(context);
        XPathContextMajor c2 = context.newContext();
        // A streamable body must also consume the input to be driven by the watch; any other sweep
        // is evaluated on a built tree.
        if (streamable && Streamability.getSweep(getBody()) == Sweep.CONSUMING) {
            WatchManager wm = new WatchManager(context.getController().makePipelineConfiguration());
            // The context item is the watch manager's document node, the same node later used as
            // the watch's anchor.
            c2.setCurrentIterator(new ManualIterator(wm.getDocumentNode()));
            wm.setXPathContext(c2);
            // The context and outputter are set before the watch is made, because building the
            // feeds takes the watch manager and the context.
            wm.setOutputter(output);
            if (options.getApplicableAccumulators() != null) {
                AccumulatorRegistryEE.registerSelectedAccumulators(wm, options.getApplicableAccumulators());
            }
            // forGrouping is false here, and the value of the body reaches the output through a
            // DecomposingFeed.
            Trigger watch = Inversion.invertExpression(getBody(), false).getWatch(wm, new DecomposingFeed(output, c2), c2);
            wm.addWatch(watch, true);
            watch.setAnchorNode(wm.getDocumentNode());
            // Parsing drives the whole evaluation: each event is passed to the watch manager,
            // which fires the watch.
            Sender.send(source, wm, options);
            // The watch was added before the document started, so no node closes it: it is closed here
            watch.close();
        } else {
            TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
            Sender.send(source, builder, options);
            // The fallback path builds the whole document in memory before the body runs.
            c2.setCurrentIterator(new ManualIterator(builder.getCurrentRoot()));
            getBody().process(output, c2);
        }
        return null;
    }

    /**
     * Get the Source for the document named by the href operand, resolved against the static base
     * URI, through the URI resolver when there is one
     */
    private Source resolveSource(XPathContext context) throws XPathException {
        String href = getHref().evaluateAsString(context).toString();
        // Without a retained static context the base is null, and the href is then used exactly as
        // given.
        String base = getRetainedStaticContext() == null ? null : getRetainedStaticContext().getStaticBaseUriString();
        try {
            if (context.getURIResolver() != null) {
                Source s = context.getURIResolver().resolve(href, base);
                // A resolver that returns null falls back to resolving against the base URI.
                if (s != null) {
                    return s;
                }
            }
            // For example, base "file:/data/main.xsl" with href "doc.xml" gives
            // "file:/data/doc.xml".
            String absolute = base == null ? href : new URI(base).resolve(href).toString();
            return new StreamSource(absolute);
        } catch (URISyntaxException | TransformerException e) {
            throw new XPathException("Cannot resolve the URI " + href + ": " + e.getMessage(), "FODC0002", getLocation());
        }
    }
}
