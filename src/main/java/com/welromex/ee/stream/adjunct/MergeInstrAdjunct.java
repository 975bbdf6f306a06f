package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.PushToPull;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.sort.MergeInstr;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * An expression adjunct for the xsl:merge instruction
 */
public class MergeInstrAdjunct extends StreamingAdjunct {

    public MergeInstrAdjunct() {
    }

    /**
     * Perform a streamability analysis of a merge source. The row select expression is wrapped in a call
     * on snapshot() if it is not one already, and if it is striding, the inverted action is computed.
     * If the merge source is not streamable, a warning is reported and the source is marked as
     * non-streamable, or an error is raised if streaming fallback is not permitted.
     *
     * @param mergeSource  - the particular merge source being analyzed
     * @param config       the Saxon Configuration
     * @throws XPathException if a non-streamable construct is found, and streaming fallback is not permitted
     */

    public static void checkStreamability(MergeInstr.MergeSource mergeSource, Configuration config) throws XPathException {
        String streamabilityOption = config.getConfigurationProperty(Feature.STREAMABILITY);
        boolean actuallyStreamable = true;
        List<String> reasons = new ArrayList<String>();
        // The value "off" turns streaming off for every merge source; what happens next then
        // depends only on the fallback setting.
        if (streamabilityOption.equals("off")) {
            reasons.add("Streaming is disabled at the Saxon Configuration level");
            actuallyStreamable = false;
        } else {
            // The source is analysed as a streamed document node with striding posture, which is
            // how each document that is read is seen.
            ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING);
            Expression rowSelect = mergeSource.getRowSelect();
            Expression snapshot;
            // The row select is wrapped in snapshot() only if it is not already one; the analysis
            // always uses the expression inside the wrapper, so it is never wrapped twice.
            if (rowSelect.isCallOn(SnapshotFn.class)) {
                snapshot = rowSelect;
                rowSelect = ((SystemFunctionCall) rowSelect).getArg(0);
            } else {
                snapshot = SystemFunction.makeCall("snapshot", rowSelect.getRetainedStaticContext(), mergeSource.getRowSelect());
                mergeSource.setRowSelect(snapshot);
            }

            PostureAndSweep ps = Streamability.getStreamability(rowSelect, info, reasons);
            if (ps.getPosture() != Posture.STRIDING) {
                actuallyStreamable = false;
                reasons.add("The select expression for the merge source is not striding");
            } else {
                // This second analysis runs on the snapshot call to set its streamability before
                // it is inverted; the result returned is not used.
                Streamability.getStreamability(snapshot, info, reasons);
                mergeSource.invertedAction = Inversion.invertExpression(snapshot, false);
            }
        }
        if (!actuallyStreamable) {
            // Without fallback, a non-streamable source is a static error XTSE3430. With fallback,
            // a warning is reported and the source is marked as not streamable.
            boolean fallback = config.getBooleanProperty(Feature.STREAMING_FALLBACK);
            if (!fallback) {
                FastStringBuffer buffer = new FastStringBuffer(120);
                buffer.append("Streaming requested for xsl:merge, but the construct is not streamable. ");
                for (String s : reasons) {
                    buffer.append(s + ". ");
                }
                XPathException err = new XPathException(buffer.toString(), "XTSE3430");
                err.setIsStaticError(true);
                throw err;
            } else {
                FastStringBuffer buffer = new FastStringBuffer(120);
                buffer.append("Executing without streaming. ");
                for (String s : reasons) {
                    buffer.append(s + ". ");
                }
                config.makeErrorReporter().report(new XmlProcessingIncident(buffer.toString()).asWarning());
                mergeSource.streamable = false;
            }
        }
    }

    /**
     * Compute the streamability of this expression, that is, the different ways in which it can be
     * evaluated when processing a document in streaming mode. The decision as to which option is
     * actually used cannot be taken until the streaming context is known.
     *
     * @param contextInfo  information about the streaming context. This information is passed down the
     *                     expression tree. It is read-only.
     * @param reasons      used if the method returns non-streamable; a list of one or more messages explaining
     *                     why the expression cannot be made streamable.
     * @return the computed streamability
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        MergeInstr instr = (MergeInstr)getExpression();
        for (MergeInstr.MergeSource ms : instr.getMergeSources()) {
            // Each of for-each-item and for-each-source, when present, must be grounded and
            // motionless; the first source that fails this makes the whole instruction
            // free-ranging.
            if (ms.getForEachItem() != null) {
                if (!Streamability.getStreamability(ms.getForEachItem(), contextInfo, reasons).equals(
                        PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    reasons.add("The for-each-item expression, if present, must be grounded and motionless");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
            if (ms.getForEachSource() != null) {
                if (!Streamability.getStreamability(ms.getForEachSource(), contextInfo, reasons).equals(
                        PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    reasons.add("The for-each-source expression, if present, must be grounded and motionless");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
            // With neither attribute present, the select itself is evaluated against the context,
            // so it must be grounded and motionless too.
            if (ms.getForEachItem() == null && ms.getForEachSource() == null) {
                if (!Streamability.getStreamability(ms.getRowSelect(), contextInfo, reasons).equals(
                        PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    reasons.add(
                            "If neither of the attributes for-each-item or for-each-source is present, the select expression must be grounded and motionless");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
        }

        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    /**
     * Static method to evaluate the row select expression of a merge:source in push mode,
     * once for each document selected by the for-each-source expression.
     * The resulting data is delivered to the action subclause via an inverted pipeline.
     * @param ms the MergeSource - a component of the representation of the MergeInstr.
     * @param pd the static package that owns this instruction
     * @param outerContext the context at the evaluation of the xsl:merge instruction.
     * @return a list of MappingIterator objects, one for each document supplying data
     * @throws XPathException if any dynamic error occurs
     */

    public static List<ContextMappingIterator> makeSourceIterators(
            final MergeInstr.MergeSource ms, final PackageData pd, XPathContext outerContext) throws XPathException {
        List<ContextMappingIterator> result = new ArrayList<ContextMappingIterator>();
        // Each URI gives its own iterator; if there are no URIs the list is empty.
        SequenceIterator uriIter = ms.getForEachSource().iterate(outerContext);
        Item uri;
        while ((uri = uriIter.next()) != null) {
            // The configuration's parse options are copied, so the per-source validation, type and
            // accumulators never change the shared options.
            ParseOptions options = new ParseOptions(outerContext.getConfiguration().getParseOptions());
            options.setSchemaValidationMode(ms.validation);
            options.setTopLevelType(ms.schemaType);
            options.setApplicableAccumulators(ms.accumulators);

            final String href = uri.getStringValue();
            final ParseOptions finalOptions = options;
            // The pusher runs lazily, whenever PushToPull asks for items; it parses href and
            // pushes events through the watch manager into the inverted action.
            final PushToPull.Pusher pusher = (output, context) -> {
                Controller controller = context.getController();
                XPathContextMajor majorContext = context.newContext();
                // The current template rule is cleared in the new major context, so it does not
                // carry over from the caller.
                majorContext.setCurrentTemplateRule(null);
                PipelineConfiguration pipe = controller.makePipelineConfiguration();
                pipe.setXPathContext(context);
                WatchManager wm = new WatchManager(pipe);
                wm.setXPathContext(context);
                wm.setOutputter(output);
                AccumulatorRegistryEE am = (AccumulatorRegistryEE) pd.getAccumulatorRegistry();
                if (am != null && ms.accumulators != null) {
                    AccumulatorRegistryEE.registerSelectedAccumulators(wm, ms.accumulators);
                }
                Receiver out = wm;
                // When the package strips type annotations, the stripper sits in front of the
                // watch manager, so watches never see annotations.
                if (pd instanceof StylesheetPackage &&
                        ((StylesheetPackage) pd).isStripsTypeAnnotations()) {
                    out = pd.getConfiguration().getAnnotationStripper(out);
                }

                wm.addWatch(new StreamWatch((Inversion) ms.invertedAction, wm, majorContext), true);
                DocumentFn.sendDoc(href, ms.baseURI, context, ms.location, out, finalOptions);
            };
            SequenceIterator iter = new PushToPull(pusher, outerContext).getIterator();
            XPathContext minorContext = outerContext.newMinorContext();
            // Tracking the focus on iter lets the merge-key mapping evaluate each key with the
            // current row as the context item.
            minorContext.trackFocus(iter);
            MergeInstr.MergeKeyMappingFunction addMergeKeys = new MergeInstr.MergeKeyMappingFunction(minorContext, ms);
            ContextMappingIterator mappingIter = new ContextMappingIterator(addMergeKeys, minorContext);
            result.add(mappingIter);
        }
        return result;
    }

}
