/*
 * Carries out a streamed copy-of. getWatch wraps a CopyOfFeed in a Trigger that fires on the nodes
 * matching a pattern, and makePendingItem gives each matched node a PendingCopyAction. That
 * action's gatherer sends the node's events either straight to the next outputter or into a
 * temporary TinyTree, and the tree path can also copy accumulator values through AccumulatorCopier
 * and CopiedAccumulatorData. The gatherer chain can strip unused namespaces and add schema
 * validation. The first validation error is kept in validationError, and deliver and close report
 * it. Grounded items go through processGroundedItem, which applies the same namespace and
 * validation options to attributes, elements and documents.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.MultiAccumulatorWatch;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.validate.CatchingReceiver;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyOutputter;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorManager;
import net.sf.saxon.expr.accum.IAccumulatorData;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.z.IntHashMap;

/**
 * A CopyOfFeed implements a streamed xsl:copy-of instruction, copying the selected nodes
 * (optionally with validation, namespace suppression and accumulator values) and passing
 * the copies to the result feed.
 */

public class CopyOfFeed extends AbsorptionFeed {

    /**
     * Supplies the current depth and the accumulator watches that AccumulatorCopier reads.
     */
    private WatchManager watchManager;
    private boolean copyNamespaces = true;
    private boolean copyAccumulators = true;
    /**
     * With PRESERVE and a null type, no validator is added to the copy pipeline.
     */
    private int validation = Validation.PRESERVE;
    private SchemaType type = null;
    /**
     * The first non-warning validation error, recorded by the error reporter built in getGatherer;
     * close and deliver use it for a specific message.
     */
    private XPathException validationError;
    /**
     * Outputter over a StreamingSequenceWriter to the result; dynamicError replaces it with one
     * that writes to a Sink, so later events sent to it are discarded.
     */
    private ComplexContentOutputter proxy;


    /**
     * Construct a watch for an xsl:copy-of instruction.
     *
     * @param result    the destination for the constructed output sequence
     * @param selection the pattern matching the nodes to be copied
     * @param wm        the watch manager
     * @param context   the dynamic context
     * @return a Watch for this instruction
     */
    public static Trigger getWatch(ItemFeed result, Pattern selection, WatchManager wm, XPathContext context) {
        CopyOfFeed action = new CopyOfFeed(wm, result, context);
        // The trigger fires this feed for each streamed node that matches selection.
        Trigger watch = new Trigger(selection, action, context);
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    public CopyOfFeed(WatchManager watchManager, ItemFeed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
        // Turns the events it receives into items for the result feed.
        Receiver writer = new StreamingSequenceWriter(getPipelineConfiguration(), result);
        this.proxy = new ComplexContentOutputter(writer);
    }

    @Override
    public void close() throws XPathException {
        // After a failure, close reports the stored validation error if there is one and a generic
        // message otherwise; super.close() runs in both cases.
        if (hasFailed()) {
            if (validationError != null) {
                dynamicError(validationError);
            } else {
                dynamicError(new XPathException("Streamed copy-of has failed. A validation error, perhaps?)"));
            }
        }
        super.close();
    }


    public void setCopyNamespaces(boolean copy) {
        copyNamespaces = copy;
    }

    public void setCopyAccumulators(boolean copy) {
        copyAccumulators = copy;
    }

    public void setValidationOptions(int validation, SchemaType type) {
        this.validation = validation;
        this.type = type;
    }

    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        // Each matched streamed node gets its own pending action, tagged with its position in the
        // output sequence.
        return new PendingCopyAction(sequenceNr, node);
    }

    @Override
    protected Sequence processGroundedItem(Item item) throws XPathException {
        final Location loc = Loc.NONE;

        if (item instanceof NodeInfo) {
            int kind = ((NodeInfo) item).getNodeKind();
            if (kind == Type.ATTRIBUTE) {
                NodeInfo node = (NodeInfo) item;
                // It's a selected attribute. We need to copy it but maybe add different type information
                Configuration config = getContext().getConfiguration();
                // The attribute is copied into a parentless Orphan so that it can be returned as a
                // free-standing item.
                Orphan orphan = new Orphan(config);
                orphan.setNodeKind((short)node.getNodeKind());
                orphan.setNodeName(NameOfNode.makeName(node));
                orphan.setStringValue(item.getStringValue());
                orphan.setTypeAnnotation(node.getSchemaType());
                // Validation runs when the mode is not PRESERVE or a type is given; the annotation
                // returned by CopyOf.validateAttribute replaces the copied one.
                if (validation != Validation.PRESERVE || type != null) {
                    if (type != null && !type.isSimpleType()) {
                        // Attributes can only have simple types, so a complex requested type is
                        // rejected with XTTE1535 before any validation.
                        throw new XPathException("When copying an attribute with schema validation, the requested type must not be a complex type",
                                                 "XTTE1535", getExpression().getLocation());
                    }
                    SchemaType annotation = CopyOf.validateAttribute(node, (SimpleType)type, validation, getContext());
                    orphan.setTypeAnnotation(annotation);
                }
                return orphan;
            }
            if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
                // Suppress copying of namespaces if requested
                if (!copyNamespaces) {
                    SequenceCollector writer = new SequenceCollector(getPipelineConfiguration());
                    ((NodeInfo) item).copy(writer, 0, loc);
                    // The collector holds the single copied root, which is returned in place of
                    // the original.
                    return writer.getFirstItem();
                } else {
                    if (validation != Validation.PRESERVE || type != null) {
                        NodeInfo node = (NodeInfo) item;
                        // Perform validation against a user-specified type or a user-specified validation mode
                        ParseOptions validationOptions = new ParseOptions();
                        validationOptions.setSchemaValidationMode(validation);
                        validationOptions.setTopLevelType(type);
                        Configuration config = getPipelineConfiguration().getConfiguration();
                        Receiver copier;
                        SequenceCollector writer = new SequenceCollector(getPipelineConfiguration());
                        // A document is checked with a document validator; an element is checked
                        // with an element validator whose top-level element name is the element's
                        // own name.
                        if (kind == Type.DOCUMENT) {
                            copier = config.getDocumentValidator(writer, node.getBaseURI(), validationOptions, loc);
                        } else {
                            validationOptions.setTopLevelElement(NameOfNode.makeName(node).getStructuredQName());
                            copier = config.getElementValidator(writer, validationOptions, loc);
                        }
                        // The copy passes through the validator into the collector, so the
                        // returned root carries the annotations the validation gives it.
                        node.copy(copier, CopyOptions.ALL_NAMESPACES, loc);
                        return writer.getFirstItem();
                    }
                }
            }
        }
        // Atomic values, other node kinds, and elements or documents needing neither namespace
        // stripping nor validation are returned unchanged, not copied.
        return item;
    }


    /**
     * Report a dynamic error, after which further output is discarded
     *
     * @param error the error to be reported
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void dynamicError(XPathException error) throws XPathException {
        super.dynamicError(error);
        // Swapping in a Sink-backed outputter makes later output through proxy go nowhere.
        proxy = new ComplexContentOutputter(new Sink(getPipelineConfiguration()));
    }

    /**
     * Start of the document.
     */

    public void startDocument(int properties) throws XPathException {
        // Unlike ComplexNodeEventFeed, these event methods forward straight to getNextOutputter()
        // without checking for failure.
        getNextOutputter().startDocument(properties);
    }

    /**
     * End of the document.
     */


    public void endDocument() throws XPathException {
        getNextOutputter().endDocument();
    }

    /**
     * Notify an unparsed entity URI.
     *
     * @throws net.sf.saxon.trans.XPathException
     *                     if an error occurs
     */


    public void setUnparsedEntity(String name, String uri, String publicId) throws XPathException {
        // Unparsed entity declarations are passed on unchanged, like the other events.
        getNextOutputter().setUnparsedEntity(name, uri, publicId);
    }

    /**
     * Notify the start of an element
     */


    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        getNextOutputter().startElement(elemName, typeCode, location, properties);
    }

    /**
     * Notify a namespace.
     */


    public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
        getNextOutputter().namespace(prefix, namespaceUri, properties);
    }

    /**
     * Notify an attribute.
     */

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        getNextOutputter().attribute(attName, typeCode, value, location, properties);
    }

    /**
     * Notify the start of the content of an element.
     */

    public void startContent() throws XPathException {
        getNextOutputter().startContent();
    }

    /**
     * End event.
     */

    public void endElement() throws XPathException {
        getNextOutputter().endElement();
    }


    /**
     * Characters
     */

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        getNextOutputter().characters(chars, location, properties);
    }

    /**
     * Processing Instruction
     */


    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        getNextOutputter().processingInstruction(target, data, location, properties);
    }

    /**
     * Comment
     */

    public void comment(CharSequence chars, Location location, int properties) throws XPathException {
        getNextOutputter().comment(chars, location, properties);
    }

    @Override
    public void startElement(
            NodeName elemName, SchemaType type,
            AttributeMap attributes, NamespaceMap namespaces,
            Location location, int properties) throws XPathException {
        getNextOutputter().startElement(elemName, type, attributes, namespaces, location, properties);
    }

    private class PendingCopyAction extends PendingItem {

        private TinyBuilder builder;
        private Receiver destination;
        private FleetingParentNode rootOfCopy;

        public PendingCopyAction(int sequence, FleetingParentNode node) {
            super(sequence);
            rootOfCopy = node;
            PipelineConfiguration pipe = getPipelineConfiguration();
            // Events may go straight downstream only if no earlier values are queued in
            // valuesReadyToBeOutput, which keeps the output order, and the result feed accepts
            // events directly.
            boolean canOutputDirectly = valuesReadyToBeOutput.isEmpty() && (
                    getResult() instanceof DecomposingFeed ||
                            getResult() instanceof ComplexNodeEventFeed);

            if (canOutputDirectly) {
                Outputter r = getNextOutputter();
                // open and close are made no-ops so that the copy pipeline cannot open or close
                // the shared downstream outputter.
                destination = new ProxyOutputter(r) {
                    @Override
                    public void open() {
                    }
                    @Override
                    public void close() {
                    }
                };
            } else {
                // temporary copy
                builder = new TinyBuilder(pipe);
                builder.setStatistics(pipe.getConfiguration().getTreeStatistics().TEMPORARY_TREE_STATISTICS);
                destination = builder;
                if (copyAccumulators) {
                    // The builder is passed as both the next receiver and the source of completed
                    // elements; accumulator values are copied only on this temporary-tree path.
                    destination = new AccumulatorCopier(watchManager, builder, builder);
                }
            }

        }

        @Override
        public Receiver getGatherer() throws XPathException {
            // The chain is built from the inside out: destination first, then the namespace
            // filter, then the validator, with CatchingReceiver outermost.
            Receiver copier = destination;
            if (!copyNamespaces) {
                copier = new ProxyReceiver(copier) {
                    @Override
                    public void startElement(NodeName elemName, SchemaType type,
                                             AttributeMap attributes, NamespaceMap namespaces,
                                             Location location, int properties) throws XPathException {
                        // Only the element's own namespace and its attributes' namespaces are
                        // declared. Example: element p:a in namespace U with attribute q:b in
                        // namespace V and an extra in-scope r binding gives {p=U, q=V}, and r is
                        // dropped.
                        NamespaceMap map = NamespaceMap.emptyMap();
                        if (!elemName.getURI().isEmpty()) {
                            map = map.put(elemName.getPrefix(), elemName.getURI());
                        }
                        for (AttributeInfo att : attributes) {
                            NodeName name = att.getNodeName();
                            if (!name.getURI().isEmpty()) {
                                map = map.put(name.getPrefix(), name.getURI());
                            }
                        }
                        super.startElement(elemName, type, attributes, map, location, properties);
                    }
                };
            }

            if (validation != Validation.PRESERVE || type != null) {
                ParseOptions validationOptions = new ParseOptions();
                validationOptions.setSchemaValidationMode(validation);
                validationOptions.setTopLevelType(type);
                Configuration config = getPipelineConfiguration().getConfiguration();
                // Falls back to Loc.NONE when no expression is attached.
                Location loc = getExpression() == null ? Loc.NONE : getExpression().getLocation();
                if (rootOfCopy.getNodeKind() == Type.DOCUMENT) {
                    copier = new ComplexContentOutputter(config.getDocumentValidator(copier, rootOfCopy.getBaseURI(), validationOptions, loc));
                } else {
                    validationOptions.setTopLevelElement(NameOfNode.makeName(rootOfCopy).getStructuredQName());
                    try {
                        // If the element validator cannot be created, the error is reported and
                        // getGatherer returns null.
                        copier = new ComplexContentOutputter(config.getElementValidator(copier, validationOptions, loc));
                    } catch (XPathException e) {
                        dynamicError(e);
                        return null;
                    }
                }
                // A separate pipeline configuration gets its own error reporter, so validation
                // errors from this copy are captured here.
                PipelineConfiguration newPipe = new PipelineConfiguration(getPipelineConfiguration());
                newPipe.setErrorReporter(new ErrorReporter() {
                    private int errorCount = 0;
                    @Override
                    public void report(XmlProcessingError error) {
                        // Warnings are ignored; errorCount++ == 0 is true only for the first real
                        // error, so only that error is stored and reported.
                        if (!error.isWarning() && errorCount++ == 0) {
                            validationError = XPathException.fromXmlProcessingError(error);
                            try {
                                // The exception is swallowed because the error is kept and
                                // rethrown later by deliver or close.
                                dynamicError(validationError);
                            } catch (XPathException e) {
                                // the error is kept in validationError
                            }
                        }
                    }
                });
                copier.setPipelineConfiguration(newPipe);
                // CatchingReceiver wraps the whole chain and uses the same reporter.
                copier = new CatchingReceiver(copier, newPipe.getErrorReporter());
            }
            return copier;
        }

        @Override
        public void rollback() {
            // No-op.
        }

        @Override
        public Sequence deliver() throws XPathException {
            // On failure, the stored validation error is thrown, or a generic one if none was
            // stored.
            if (hasFailed()) {
                if (validationError != null) {
                    throw validationError;
                } else {
                    throw new XPathException("Streamed copy-of has failed. Perhaps a validation error?");
                }
            } else if (builder != null) {
                // The root of the temporary tree is the copied node.
                return builder.getCurrentRoot();
            }
            // Direct output has already written the content downstream, so there is nothing left
            // to return.
            return EmptySequence.getInstance();
        }

    }

    /**
     * Copy accumulator data to the destination tree being built
     */

    public static class AccumulatorCopier extends ProxyReceiver {

        /**
         * Records each accumulator's values for every element as the copy is built, then registers
         * them for the new tree on close.
         */
        private WatchManager watchManager;
        private TinyBuilder builder;
        private Map<Accumulator, CopiedAccumulatorData> dataMap = new HashMap<>();

        public AccumulatorCopier(WatchManager watchManager, Receiver next, TinyBuilder builder) {
            super(next);
            this.builder = builder;
            this.watchManager = watchManager;
            // One CopiedAccumulatorData is created for each accumulator being watched at
            // construction; if there is no MultiAccumulatorWatch, the map stays empty.
            MultiAccumulatorWatch multiAccumulatorWatch = watchManager.getMultiAccumulatorWatch();
            if (multiAccumulatorWatch != null) {
                Map<Accumulator, AccumulatorWatch> accumulators = multiAccumulatorWatch.getAccumulatorMap();
                for (AccumulatorWatch watch : accumulators.values()) {
                    dataMap.put(watch.getAccumulator(), new CopiedAccumulatorData(watch.getAccumulator()));
                }
            }
        }

        /**
         * Set to the watch manager's depth at each start tag and decreased at each end tag; it
         * selects which pre-descent value belongs to the element just finished.
         */
        int depth = 0;

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                                 Location location, int properties) throws XPathException {
            super.startElement(elemName, type, attributes, namespaces, location, properties);
            // Depth is read after the event is forwarded. Example: if the manager reports 3 at a
            // leaf's start tag, its end tag looks up the pre-descent value at depth 2.
            depth = watchManager.getDepth();
        }

        @Override
        public void endElement() throws XPathException {
            super.endElement();
            depth--;
            // The element just completed in the built tree; its node number becomes the key for
            // the stored values.
            TinyNodeImpl newNode = builder.getLastCompletedElement();
            MultiAccumulatorWatch multiAccumulatorWatch = watchManager.getMultiAccumulatorWatch();
            if (multiAccumulatorWatch != null) {
                Map<Accumulator, AccumulatorWatch> accumulators = multiAccumulatorWatch.getAccumulatorMap();
                for (AccumulatorWatch watch : accumulators.values()) {
                    Accumulator acc = watch.getAccumulator();
                    CopiedAccumulatorData data = dataMap.get(acc);
                    // The pre-descent value comes from the computed depth; the post-descent value
                    // is the watch's current value, read with a null argument.
                    data.addValues(newNode, watch.getPreDescentValueAtDepth(depth), watch.getPostDescentValue(null));
                }
            }
        }


        @Override
        public void close() throws XPathException {
            // Accumulator data is registered only when running under an XsltController.
            Controller controller = watchManager.getPipelineConfiguration().getController();
            if (controller instanceof XsltController) {
                AccumulatorManager manager = ((XsltController) controller).getAccumulatorManager();
                TreeInfo tree = builder.getTree();
                MultiAccumulatorWatch multiAccumulatorWatch = watchManager.getMultiAccumulatorWatch();
                if (multiAccumulatorWatch != null) {
                    Map<Accumulator, AccumulatorWatch> accumulatorWatchMap = multiAccumulatorWatch.getAccumulatorMap();
                    // Each accumulator in the current watch map is registered for the new tree,
                    // and the next loop registers every dataMap entry again under its own
                    // accumulator.
                    for (Accumulator acc : accumulatorWatchMap.keySet()) {
                        manager.addAccumulatorData(tree, acc, dataMap.get(acc));
                    }
                }
                for (CopiedAccumulatorData data : dataMap.values()) {
                    manager.addAccumulatorData(tree, data.getAccumulator(), data);
                }
            }
            // The downstream receiver is closed only after the data has been registered.
            super.close();
        }
    }

    /**
     * Holds the accumulator values of a copied tree, keyed by tiny-tree node number, for lookup
     * through IAccumulatorData.
     */
    private static class CopiedAccumulatorData implements IAccumulatorData {
        private Accumulator accumulator;
        private IntHashMap<Sequence> preDescentValues = new IntHashMap<>();
        private IntHashMap<Sequence> postDescentValues = new IntHashMap<>();

        public CopiedAccumulatorData(Accumulator acc) {
            this.accumulator = acc;
        }

        public void addValues(TinyNodeImpl node, Sequence preDescent, Sequence postDescent) {
            // Both maps are keyed by the same node number, so a later write for the same node
            // replaces both values.
            preDescentValues.put(node.getNodeNumber(), preDescent);
            postDescentValues.put(node.getNodeNumber(), postDescent);
        }

        @Override
        public Accumulator getAccumulator() {
            return accumulator;
        }

        @Override
        public Sequence getValue(NodeInfo node, boolean postDescent) {
            // The node must be a TinyNodeImpl from the copied tree, since values are keyed by its
            // node number.
            int nodeNr = ((TinyNodeImpl) node).getNodeNumber();
            return postDescent ? postDescentValues.get(nodeNr) : preDescentValues.get(nodeNr);
        }
    }
}
