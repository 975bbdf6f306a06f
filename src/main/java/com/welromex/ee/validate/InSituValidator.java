/*
 * Validates an existing mutable tree in place. The root is copied as events into a schema
 * validator, and the validated events are matched back to the original nodes to set their type
 * annotations and attributes and to add default text. NodeCounter and NodeUpdater share a 16-slot
 * ring buffer: each copied element is stored under a counter, and that counter travels to the
 * updater as the line number of the element's location. The events end in a Sink, so no new tree
 * is built.
 */
package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

public class InSituValidator {

    /**
     * Slot counter % 16 holds the element copied with that counter, and it is overwritten once 16
     * more elements have been copied. The mapping therefore holds only while the validator emits
     * each start tag before that happens.
     */
    private MutableNodeInfo[] nodeBuffer = new MutableNodeInfo[16];

    private MutableNodeInfo root;
    private int validationMode;

    public InSituValidator(MutableNodeInfo root, int validationMode) {
        this.root = root;
        this.validationMode = validationMode;
    }

    public void validate() throws XPathException {
        Configuration config = root.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        SequenceReceiver endPoint = new NodeUpdater(pipe);
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(validationMode);
        options.setSpaceStrippingRule(null);
        Receiver validator;
        // A document root gets a document validator. An element root gets an element validator
        // with the root's own name as the required top-level element.
        if (root.getNodeKind() == Type.DOCUMENT) {
            validator = config.getDocumentValidator(endPoint, root.getSystemId(), options, null);
        } else {
            options.setTopLevelElement(NameOfNode.makeName(root).getStructuredQName());
            validator = config.getElementValidator(endPoint, options, Loc.NONE);
        }
        // The informee is registered on the pipeline before copying, so each element is counted as
        // it is sent.
        pipe.setComponent(CopyInformee.class.getName(), new NodeCounter());
        root.copy(validator, CopyOptions.ALL_NAMESPACES, Loc.NONE);

    }

    /**
     * CopyInformee that counts element nodes as they are copied, so that the line number
     * of each downstream element event identifies the node it came from.
     */

    private class NodeCounter implements CopyInformee<Location> {

        int counter = 0;

        public NodeCounter(){
        }

        public Location notifyElementNode(NodeInfo element) {
            // The counter is returned as the line number and then incremented, so numbering starts
            // at 0. The 17th element copied has counter 16 and replaces the first one in slot 0.
            nodeBuffer[counter % 16] = (MutableNodeInfo) element;
            return new Loc(element.getSystemId(), counter++, 998877);
        }
    }

    /**
     * Receiver to update the type annotations of element nodes and add text nodes for default values
     */

    private class NodeUpdater extends ProxyReceiver {

        private MutableNodeInfo currentElement;

        public NodeUpdater(PipelineConfiguration pipe) {
            super(new Sink(pipe));
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
            // The line number recovers the ring-buffer slot filled by NodeCounter, and the
            // validator's annotated attributes replace the node's own. This start tag is not
            // forwarded to the Sink.
            MutableNodeInfo node = nodeBuffer[location .getLineNumber() % 16];
            node.setTypeAnnotation(type);
            currentElement = node;
            node.setAttributes(attributes);
        }

        public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
            // option 8 marks content supplied as a schema default
            if (ReceiverOption.contains(properties, 8)) {
                // add the text node as a child
                Orphan child = new Orphan(getConfiguration());
                // Content flagged as a schema default becomes a new text node inserted as a child
                // of the element whose start tag was seen last.
                child.setNodeKind(Type.TEXT);
                child.setStringValue(chars.toString());
                currentElement.insertChildren(new NodeInfo[]{child}, true, true);
            }
            super.characters(chars, locationId, properties);
        }

        /**
         * Returning true asks the upstream validator to supply type annotations rather than
         * untyped nodes.
         */
        public boolean usesTypeAnnotations() {
            return true;
        }
    }

}
