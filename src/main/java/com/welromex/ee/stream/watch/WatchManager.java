package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;

public class WatchManager extends SequenceReceiver implements NamespaceResolver {

    private static final boolean TRACING = false;

    private void trace(String message) {
    }


    private boolean startDocumentPending;
    private int startDocumentProperties;
    private FleetingDocumentNode documentNode;
    private FleetingParentNode[] elementStack = new FleetingParentNode[20];
    private int[] receiverCountStack = new int[20];        // the number of receivers opened at each nesting level
    protected int elementStackTop = 0;
    private Stack<NamespaceMap> namespaceStack = new Stack<NamespaceMap>();
    protected List<Watch> watchList = new ArrayList<Watch>(10);
    protected Stack<List<ClosedownAction>> activeWatchStack = new Stack<List<ClosedownAction>>();
    private Stack<Receiver> activeReceiverStack = new Stack<Receiver>();
    private Location lastLocationId = Loc.NONE;
    private XPathContext context;
    private Outputter outputter;
    private MultiAccumulatorWatch multiAccumulatorWatch;

    public static class GroupingScope {
        public boolean isActive = true;
        public List<Watch> watches = new ArrayList<Watch>();

        private void addWatch(Watch watch) {
            if(isActive) watches.add(watch);
        }
    }

    private List<GroupingScope> capturingScopes = new ArrayList<GroupingScope>();


    /**
     * The manager registers itself as a pipeline component under its class name, so other pipeline
     * stages can find it. Each manager gets its own streamed document number.
     */
    public WatchManager(PipelineConfiguration pipe) {
        super(pipe);
        Configuration config = pipe.getConfiguration();
        context = config.getConversionContext();
        long docNr = config.getDocumentNumberAllocator().allocateStreamedDocumentNumber();
        documentNode = new FleetingDocumentNode(docNr);
        documentNode.setConfiguration(config);    // TODO: avoid this later on
        pipe.setComponent(WatchManager.class.getName(), this);
    }

    /**
     * Set the XPath evaluation context. This is the context that can be used by registered watches and their actions
     *
     * @param context the dynamic context to be used
     */

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    /**
     * Set a default output destination.
     *
     * @param outputter the default output destination. It is generally advisable to place a filter in
     *                  front of the actual output destination to instantiate the streaming behaviour required by the Watch.
     */

    public void setOutputter(Outputter outputter) {
        // The outputter takes this manager's pipeline configuration before it is stored.
        outputter.setPipelineConfiguration(getPipelineConfiguration());
        this.outputter = outputter;
    }

    public Outputter getOutputter() {
        return outputter;
    }

    /**
     * Append an arbitrary item (node or atomic value) to the output. Not supported by this class.
     *
     * @param item       the item to be appended
     * @param locationId the location of the item for diagnostics
     * @param copyNamespaces if the item is an element node, this indicates whether its namespaces
     *                 need to be copied. Values are {@link ReceiverOption#ALL_NAMESPACES} or
     *                 {@link ReceiverOption#LOCAL_NAMESPACES_ONLY}; the latter means that only namespaces
     *                 parented by the element being copied should be considered
     * @throws UnsupportedOperationException always
     */

    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        // Only event-level input is accepted; composed items cannot be appended.
        throw new UnsupportedOperationException("WatchManager does not implement append()");
    }

    @Override
    public void close() throws XPathException {
    }

    @Override
    /**
     * Notify the start of a document node
     */

    public void startDocument(int properties) throws XPathException {
        // The document start is deferred until the first element arrives, so that comments and
        // processing instructions before the root can be captured on the document node first. A
        // nested startDocument, when elementStackTop is not zero, is ignored.
        if (elementStackTop == 0) {
            startDocumentPending = true;
            startDocumentProperties = properties;
            // A fresh namespace stack per document ensures that endElement calls made while
            // unwinding a quit stop at this document's elements.
            namespaceStack = new Stack<NamespaceMap>();
        }
    }

    private void deferredStartDocument() throws XPathException {
        // Initialise the document node
        documentNode.setSystemId(getSystemId());
        documentNode.setMultiAccumulatorWatch(multiAccumulatorWatch);
        elementStack[elementStackTop] = documentNode;
        receiverCountStack[elementStackTop] = 0;
        elementStackTop++;
        List<ClosedownAction> activeWatchList = new ArrayList<ClosedownAction>(4);
        activeWatchStack.push(activeWatchList);

        for (int i = 0; i < watchList.size(); i++) {
            Watch watch = watchList.get(i);
            boolean matches = watch.matchesNode(documentNode, context);
            if (matches) {
                ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                activeWatchList.add(action);
                Receiver out = watch.startSelectedParentNode(documentNode, Loc.NONE);
                if (out != null) {
                    out.open();
                    activeReceiverStack.push(out);
                    receiverCountStack[elementStackTop - 1]++;
                }
            }
        }

        // All active receivers get the document start, including any opened by an enclosing use.
        // Unparsed entities are sent first so they are available before the document content.
        for (Receiver out : activeReceiverStack) {
            copyUnparsedEntities(out);
            out.startDocument(startDocumentProperties);
        }
        // This replays comments and processing instructions captured before the root element back
        // through this manager, so watches and receivers see them after the document start.
        // startDocumentPending must already be false at this point, otherwise they would be
        // captured again.
        documentNode.copyInitialCommentsAndProcessingInstructions(this);
    }

    private void copyUnparsedEntities(Receiver out) throws XPathException {
        if (documentNode != null) {
            Iterator<String> names = documentNode.getUnparsedEntityNames();
            while (names.hasNext()) {
                String name = names.next();
                String[] entity = documentNode.getUnparsedEntity(name);
                out.setUnparsedEntity(name, entity[0], entity[1]);
            }
        }
    }

    /**
     * Notify the start of an element
     *
     * @param elementName the name of the element
     * @param typeCode    the type annotation of the element
     * @param attributes  the attributes of the element
     * @param namespaces  the in-scope namespaces of the element
     * @param location    provides information such as line number and system ID.
     * @param properties  Bit-significant properties of the element node. If there are no relevant
     *                    properties, zero is supplied. The definitions of the bits are in class {@link ReceiverOption}
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void startElement(NodeName elementName, SchemaType typeCode, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        try {
            // The flag is cleared before the deferred start runs, so the replayed comments and
            // processing instructions go to watches instead of being captured a second time.
            if (startDocumentPending) {
                startDocumentPending = false;
                deferredStartDocument();
            }

            ValidationException ve = null;
            ensureStackSpace();
            FleetingElementNode element = new FleetingElementNode(elementName, typeCode);
            // elementStackTop is at least 1 after the deferred document start, so the parent here
            // is normally the top of the stack. documentNode is only a fallback.
            FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
            element.setParent(parent);
            element.setNamespaceMap(namespaces);
            element.setAttributes(attributes);
            element.setHasChildren(ReceiverOption.contains(properties, 262144));
            elementStack[elementStackTop] = element;
            receiverCountStack[elementStackTop] = 0;
            namespaceStack.push(namespaces);
            elementStackTop++;

            List<ClosedownAction> activeWatchList = new ArrayList<ClosedownAction>(4);
            activeWatchStack.push(activeWatchList);
            
            // Prearranged watches are added after the new element is pushed, so they anchor on the
            // new element and their closedown actions go into this element's list.
            addPrearrangedWatches();

            for (int i = 0; i < watchList.size(); i++) {
                Watch watch = watchList.get(i);
                boolean matches = watch.matchesNode(element, context);
                if (matches) {
                    ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                    activeWatchList.add(action);
                    Receiver out = watch.startSelectedParentNode(element, location);
                    if (out != null) {
                        out.open();
                        activeReceiverStack.push(out);
                        receiverCountStack[elementStackTop - 1]++;
                    }
                }
            }

            // A ValidationException from one receiver does not stop the others from receiving the
            // start tag. The last one raised is rethrown after all receivers have been notified.
            for (Receiver out : activeReceiverStack) {
                try {
                    out.startElement(elementName, typeCode, attributes, namespaces, location, properties);
                } catch (ValidationException err) {
                    ve = err;
                }
            }
            if (ve != null) {
                throw ve;
            }

            // The saved location is used for closedown events and restarted elements, which have
            // no location of their own.
            lastLocationId = location.saveLocation();
        } catch (QuitParsingException quit) {
            // Close out all the watches in progress
            while (!namespaceStack.isEmpty()) {
                endElement();
            }
            endDocument();
            warning(quit);
            throw quit;
        }
        // Attributes are processed only after the element is fully set up and outside the quit
        // handler, because processAttributes handles its own quits.
        processAttributes(attributes);
    }

    /**
     * Restart the selection of an element that was previously selected and cancelled
     *
     * @param watch the watch to be tested against the current element
     * @throws net.sf.saxon.trans.XPathException
     */
    public void restartElement(Watch watch) throws XPathException {
        try {
            if (startDocumentPending) {
                startDocumentPending = false;
                deferredStartDocument();
            }

            ValidationException ve = null;
            ensureStackSpace();
            // This assumes the current top of the stack is an element, not the document node. The
            // element itself is passed as the location, and properties are 0 because the original
            // start-tag flags are not kept.
            FleetingElementNode element = (FleetingElementNode) elementStack[elementStackTop - 1];
            List<ClosedownAction> activeWatchList = activeWatchStack.peek();
            boolean matches = watch.matchesNode(element, context);
            if (matches) {
                ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                activeWatchList.add(action);
                Receiver out = watch.startSelectedParentNode(element, element);
                if (out != null) {
                    out.open();
                    try {
                        out.startElement(element.getNodeName(), element.getSchemaType(),
                                element.getAttributes(), element.getAllNamespaces(), lastLocationId, ReceiverOption.NONE);
                    } catch (ValidationException err) {
                        ve = err;
                    }
                    // The receiver is pushed after its own startElement call, so it is not sent
                    // the event twice. It is counted at the current depth so that endElement
                    // closes it.
                    activeReceiverStack.push(out);
                    receiverCountStack[elementStackTop - 1]++;
                }
            }

            if (ve != null) {
                throw ve;
            }
        } catch (QuitParsingException quit) {
            // Close out all the watches in progress
            while (!namespaceStack.isEmpty()) {
                endElement();
            }
            endDocument();
            warning(quit);
            throw quit;
        }
    }

    /**
     * Process all the attributes of a newly-delivered element
     *
     * @param attributes the attribute map
     * @throws XPathException
     */

    private void processAttributes(AttributeMap attributes) throws XPathException {
        for (AttributeInfo attribute : attributes) {
            try {
                FleetingNode att = null;
                NodeName nameCode = attribute.getNodeName();
                for (Watch watch : watchList) {
                    if (watch.matchesNodesOfKind(UType.ATTRIBUTE)) {
                        // At most one attribute node is built per attribute, lazily, and shared by
                        // every watch that handles attributes. No node is created if no watch
                        // handles attributes.
                        if (att == null) {
                            att = new FleetingNode();
                            att.setNodeKind(Type.ATTRIBUTE);
                            att.setNodeName(nameCode);
                            att.setTypeAnnotation(attribute.getType());
                            att.setParent(elementStack[elementStackTop - 1]);
                            att.setStringValue(attribute.getValue());
                        }
                        boolean matches = watch.matchesNode(att, context);
                        if (matches) {
                            watch.processItem(att);
                        }
                    }
                }
                lastLocationId = attribute.getLocation();
            } catch (QuitParsingException quit) {
                // Close out all the watches in progress
                while (!namespaceStack.isEmpty()) {
                    endElement();
                }
                endDocument();
                warning(quit);
                throw quit;
            }
        }
    }

    public int getDepth() {
        return elementStackTop;
    }

    /**
     * Ensure that there is space in the stack for another entry
     */

    private void ensureStackSpace() {
        if (elementStackTop + 1 > elementStack.length) {
            // Both stacks grow together to double their size. This relies on elementStackTop being
            // at least 1 when growth is needed: the initial capacity is 20, so it is only reached
            // at depth 20 or more.
            elementStack = Arrays.copyOf(elementStack, elementStackTop * 2);
            receiverCountStack = Arrays.copyOf(receiverCountStack, elementStackTop * 2);
        }
    }

    /**
     * Get the node currently being processed. This will normally be an element node, but it may
     * also be the document node.
     *
     * @return the current node
     */

    public FleetingParentNode getCurrentNode() {
        return elementStack[elementStackTop - 1];
    }

    /**
     * Add the watches that need to be set up in advance when a new element is found. The default
     * implementation is a no-op, this method can be overridden in a subclass
     * @throws XPathException
     */

    protected void addPrearrangedWatches() throws XPathException {
    }

    /**
     * Character data
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        try {
            ensureStackSpace();
            FleetingNode node = null;
            FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
            for (Watch watch : watchList) {
                if (watch.matchesNodesOfKind(UType.TEXT)) {
                    // One text node is shared across all watches for this chunk of characters, and
                    // it is created only if some watch handles text nodes.
                    if (node == null) {
                        node = new FleetingNode(); // TODO: reuse these nodes to avoid creating garbage
                        node.setNodeKind(Type.TEXT);
                        node.setParent(parent);
                        node.setStringValue(chars.toString());
                        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
                    }
                    boolean matches = watch.matchesNode(node, context);
                    if (matches) {
                        watch.processItem(node);
                    }
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.characters(chars, locationId, properties);
            }
            lastLocationId = locationId;
        } catch (QuitParsingException quit) {
            // Close out all the watches in progress
            while (!namespaceStack.isEmpty()) {
                endElement();
            }
            endDocument();
            warning(quit);
            throw quit;
        }
    }

    private void warning(QuitParsingException exception) {
        XmlProcessingException err = new XmlProcessingException(exception);
        err.setWarning(true);
        getPipelineConfiguration().getErrorReporter().report(err);
    }


    @Override
    public void endElement() throws XPathException {

        // End-element events go to all active receivers, including those about to be dropped, so
        // each receiver sees a balanced end tag for the element whose start it received.
        for (Receiver out : activeReceiverStack) {
            out.endElement();
        }
        elementStackTop--;
        if (!namespaceStack.isEmpty()) {
            namespaceStack.pop();
        }
        // Only the receivers opened at this depth are popped and closed. Receivers opened by
        // ancestors stay on the stack until their own element ends. This depends on receivers
        // being pushed in the same order that elements are nested.
        int drop = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        for (int i = 0; i < drop; i++) {
            Receiver out = activeReceiverStack.pop();
            out.close();
        }
        
        List<ClosedownAction> activeWatchList = activeWatchStack.pop();
        QuitParsingException quit = null;
        
        // Decide in what order to do the phase-1 closedown actions. We want the default action to be called last,
        // so that the consuming instructions (xsl:result-document etc) are triggered before the default action
        // is called to switch the outputter from closed-result-document to open-result-document. But we want
        // accumulator training to be done before the default action so it's ready to be consumed.

        int[] doItWhen = new int[activeWatchList.size()];
        // Each action is classified once into pass 0, 1 or 2 before any of them runs, so an action
        // that alters the watch list cannot change the ordering decided for this element.
        for (int i=0; i<activeWatchList.size(); i++) {
            ClosedownAction action = activeWatchList.get(i);
            if (action.watch instanceof Trigger && ((Trigger)action.watch).getAction() instanceof SnapshotFeed) {
                doItWhen[i] = 0;
            } else if (action.watch instanceof MultiAccumulatorWatch) {
                doItWhen[i] = 1;
            } else {
                doItWhen[i] = 2;
            }
        }
        // Closedown runs in three passes: snapshot-feed triggers first, then the accumulator
        // watch, then everything else. Within each pass actions run in reverse order of
        // registration, so watches opened later on this element are ended before those opened
        // earlier.
        for (int phase = 0; phase <= 2; phase ++) {
            for (int i = activeWatchList.size() - 1; i >= 0; i--) {
                ClosedownAction action = activeWatchList.get(i);
                if (doItWhen[i] == phase) {
                    if (action.action == ClosedownAction.DEACTIVATE) {
                        // A QuitParsingException from one watch is held back rather than thrown,
                        // so the remaining watches on this element still get their closedown call.
                        // Only the last one caught is rethrown.
                        try {
                            action.watch.endSelectedParentNode(lastLocationId);
                        } catch (QuitParsingException q) {
                            quit = q;
                        }
                    } else {
                        try {
                            action.watch.close();
                        } catch (QuitParsingException q) {
                            quit = q;
                        }
                        // Only CLOSE actions remove the watch from the watch list. DEACTIVATE
                        // actions leave the watch registered so it can match again on later
                        // elements.
                        watchList.remove(action.watch);
                    }
                }
            }
        }
        // After all closedown actions have run, a pending quit unwinds every remaining open
        // element and the document, then reports a warning and rethrows. Each recursive endElement
        // pops one namespace map, so the loop ends.
        if (quit != null) {
            // Close out all the watches in progress
            while (!namespaceStack.isEmpty()) {
                endElement();
            }
            endDocument();
            warning(quit);
            throw quit;
        }
    }

    @Override
    public void endDocument() throws XPathException {
        // endDocument is also reached while unwinding a quit. Receivers and closedown actions are
        // processed only when the stack returns exactly to depth 0; unlike endElement, a quit
        // raised here is not caught.
        elementStackTop--;
        if (elementStackTop == 0) {
            for (Receiver out : activeReceiverStack) {
                out.endDocument();
            }
            int drop = receiverCountStack[elementStackTop];
            receiverCountStack[elementStackTop] = 0;
            for (int i = 0; i < drop; i++) {
                Receiver out = activeReceiverStack.pop();
                out.close();
            }
            List<ClosedownAction> activeWatchList = activeWatchStack.pop();
            for (int i = activeWatchList.size() - 1; i >= 0; i--) {
                ClosedownAction action = activeWatchList.get(i);
                if (action.action == ClosedownAction.DEACTIVATE) {
                    action.watch.endSelectedParentNode(lastLocationId);
                } else {
                    action.watch.close();
                    watchList.remove(action.watch);
                }
            }
        }

    }

    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {

        ensureStackSpace();
        FleetingNode node = new FleetingNode();
        FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
        node.setNodeKind(Type.COMMENT);
        node.setParent(parent);
        node.setStringValue(chars.toString());
        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
        // Comments and processing instructions before the root element are stored on the document
        // node rather than delivered, since no watch has yet been matched against the document.
        if (startDocumentPending) {
            documentNode.captureInitialCommentOrProcessingInstruction(node);
        } else {

            for (Watch watch : watchList) {
                boolean matches = watch.matchesNode(node, context);
                if (matches) {
                    watch.processItem(node);
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.comment(chars, locationId, properties);
            }
            lastLocationId = locationId;
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties) throws XPathException {
        ensureStackSpace();
        FleetingNode node = new FleetingNode();
        FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
        node.setNodeKind(Type.PROCESSING_INSTRUCTION);
        node.setParent(parent);
        NoNamespaceName nodeName = new NoNamespaceName(target);
        node.setNodeName(nodeName);
        node.setStringValue(data.toString());
        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
        if (startDocumentPending) {
            documentNode.captureInitialCommentOrProcessingInstruction(node);
        } else {
            for (Watch watch : watchList) {
                boolean matches = watch.matchesNode(node, context);
                if (matches) {
                    watch.processItem(node);
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.processingInstruction(target, data, locationId, properties);
            }
            lastLocationId = locationId;
        }

    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        if (documentNode != null) {
            documentNode.setUnparsedEntity(name, systemID, publicID);
        }
    }

    /**
     * Add a Watch to the WatchManager's watch list
     *
     * @param watch     a Watch object
     * @param autoClose Indicates whether the watch should be closed (with close() called on the action)
     *                  at the end of the current element or streamed document.
     *                  If this value is false these closedown actions are not called and another mechanism must
     *                  be used to cause them to happen.
     * @throws XPathException
     *
     */

    public void addWatch(Watch watch, boolean autoClose) throws XPathException {
        watchList.add(watch);
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);
        boolean foundGroupCapture = false;
        // A watch is recorded in every active capturing scope, so endGroupingScope will close it.
        // Watches captured this way are not given an autoClose action on the current element.
        if (!capturingScopes.isEmpty()) {
            for (GroupingScope scope : capturingScopes) {
                if (scope.isActive) {
                    scope.addWatch(watch);
                    watch.setAnchorNode(elementStack[elementStackTop - 1]);
                    foundGroupCapture = true;
                }
            }
        }

        // With no capturing scope and at least one open node, the watch is anchored on the current
        // node. If autoClose is set, a CLOSE action on that node's list closes it and removes it
        // when the node ends.
        if (!foundGroupCapture && elementStackTop > 0) {
            watch.setAnchorNode(elementStack[elementStackTop - 1]);
            if (autoClose) {
                activeWatchStack.peek().add(new ClosedownAction(watch, ClosedownAction.CLOSE));
            }
        }
        // open is called whenever autoClose is set, even when no closedown action was registered.
        if (autoClose) {
            watch.open(Terminator.getInstance());
        }
    }

    public void removeWatch(Watch watch) {
        watchList.remove(watch);
    }

    @Override
    public String getURIForPrefix(String prefix, boolean useDefault) {
        // With useDefault false, an empty prefix always maps to no namespace, without consulting
        // the stack. Other lookups need at least one element open, because the top of the
        // namespace stack is read.
        if (!useDefault && prefix.isEmpty()) {
            return "";
        }
        return namespaceStack.peek().getURIForPrefix(prefix, useDefault);
    }

    @Override
    public Iterator<String> iteratePrefixes() {
        return namespaceStack.peek().iteratePrefixes();
    }


    /**
     * Ask whether this Receiver (or the output destination associated with it) makes any use of the type annotations
     * supplied on element() and attribute() events.
     *
     * @return true if the Receiver makes any use of this information. If false, the caller
     *         may supply untyped nodes instead of supplying the type annotation
     */

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }


    public FleetingDocumentNode getDocumentNode() {
        return documentNode;
    }

    public MultiAccumulatorWatch getMultiAccumulatorWatch() {
        return multiAccumulatorWatch;
    }

    public void watchAccumulators(MultiAccumulatorWatch multiWatch) throws XPathException {
        // The accumulator watch is remembered so it can be attached to the document node at the
        // deferred document start. It is registered with autoClose set.
        multiAccumulatorWatch = multiWatch;
        addWatch(multiWatch, true);
    }

    /**
     * DEACTIVATE ends a watch's current selection but keeps it registered. CLOSE closes the watch
     * and removes it from the watch list.
     */
    private static class ClosedownAction {

        public static final int DEACTIVATE = 0;
        public static final int CLOSE = 1;

        public Watch watch;
        public int action;

        public ClosedownAction(Watch watch, int action) {
            this.watch = watch;
            this.action = action;
        }
    }

    public GroupingScope startGroupingScope() {
        return new GroupingScope();
    }

    /**
     * Every watch captured in the scope is closed and removed. The scope's own list is not
     * cleared.
     */
    public void endGroupingScope(GroupingScope current) throws XPathException {
        for (Watch watch : current.watches) {
            watch.close();
            removeWatch(watch);
        }
    }

    public void startCapturingGroupingWatches(GroupingScope scope) {
        capturingScopes.add(scope);
    }

    public void stopCapturingGroupingWatches(GroupingScope scope) {
        capturingScopes.remove(scope);
    }
}
