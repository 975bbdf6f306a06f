package com.welromex.ee.validate;

import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * Subclass of ProxyReceiver that brings inheritable attributes to elements where they have not been explicitly
 * specified
 */
public class AttributeInheritor extends ProxyReceiver {
    /**
     * Attributes of the most recent start tag, kept so a skeleton node can be built later for this
     * element.
     */
    private AttributeMap bufferedAttributes;
    /**
     * One entry per open element, parallel to the name and namespace stacks; each holds the
     * inheritable attributes notified while that element is current.
     */
    private Stack<AttributeMap> inheritedAttributeStack = new Stack<>();
    private Stack<NodeName> elementNameStack = new Stack<>();
    private Stack<NamespaceMap> namespaceMapStack = new Stack<>();
    /**
     * Set once any inheritable attribute is notified and never reset, so it only says whether
     * inheritance might apply.
     */
    private boolean empty = true;
    /**
     * Cached skeleton for the current element; cleared on every start tag so a stale node is never
     * reused for a different element.
     */
    private NodeInfo elementNode;

    /**
     * Create an AttributeInheritor
     * @param next the next receiver in the pipeline
     */
    public AttributeInheritor(Receiver next) {
        super(next);
    }

    /**
     * Output an element start tag.
     *
     * @param elemName    the name of the element
     * @param type        the type annotation of the element
     * @param attributes  the attributes. Must not be null.
     * @param namespaces  the in-scope namespaces
     * @param location    the location of the original element
     * @param properties  bit-significant properties of the element node
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        // Buffered before the stacks are pushed so that createSkeletonElementNode sees the
        // attributes of this element and not its parent.
        bufferedAttributes = attributes;
        // A fresh empty entry, so notifications made during this element's validation are recorded
        // against this element and discarded at its end tag.
        inheritedAttributeStack.push(EmptyAttributeMap.getInstance());
        elementNameStack.push(elemName);
        namespaceMapStack.push(namespaces);
        elementNode = null;
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    /**
     * Output an element end tag.
     */

    @Override
    public void endElement() throws XPathException {
        // Pops exactly the three entries pushed by startElement; the stacks stay the same depth as
        // the element nesting.
        inheritedAttributeStack.pop();
        elementNameStack.pop();
        namespaceMapStack.pop();
        super.endElement();
    }

    /**
     * Notify an inheritable attribute (one that is to be added to all descendant elements with no explicit
     * value of the attribute). The attribute is recorded against the current element.
     *
     * @param nameCode   the name of the attribute
     * @param value      the string value of the attribute
     * @param location   the location of the attribute
     * @param properties any special properties (such as read-only)
     */

    public void notifyInheritableAttribute(NodeName nameCode,
                                           String value,
                                           Location location,
                                           int properties) {
        // Replaces the top entry because AttributeMap.put returns a new map rather than changing
        // the one on the stack.
        AttributeMap atts = inheritedAttributeStack.pop();
        atts = atts.put(new AttributeInfo(nameCode, BuiltInAtomicType.UNTYPED_ATOMIC, value, location, properties));
        inheritedAttributeStack.push(atts);
        empty = false;
    }

    /**
     * Construct a set of inherited attributes to be added to an element
     *
     * @param initialAtts - attributes explicitly present on this element (taking precedence over inherited
     *                    attributes)
     * @return the attributes to be added to the element
     */
    public AttributeMap gatherInheritedAttributes(AttributeMap initialAtts) {
        // The loop includes the current element's own entry at the top, so attributes it notified
        // are merged too.
        for (int i = inheritedAttributeStack.size() - 1; i >= 0; i--) {
            // work from the top of the stack (nearest ancestors first, so that their attributes take precedence)
            AttributeMap inheritedAtts = inheritedAttributeStack.get(i);
            for (AttributeInfo att : inheritedAtts) {
                NodeName nodeName = att.getNodeName();
                // An attribute already present, whether explicit or added from a nearer ancestor,
                // is never overwritten; the first value found wins.
                if (initialAtts.get(nodeName) == null) {
                    // Rebuilt as untypedAtomic, so the inherited copy carries no type annotation
                    // from the ancestor.
                    AttributeInfo newAtt = new AttributeInfo(nodeName,
                            BuiltInAtomicType.UNTYPED_ATOMIC,
                            att.getValue(),
                            att.getLocation(),
                            att.getProperties());
                    initialAtts = initialAtts.put(newAtt);
                }
            }
        }
        return initialAtts;
    }

    /**
     * Ask whether any inheritable attributes have been notified
     *
     * @return true if there are any inherited attributes that need to be combined with the explicit ones
     */
    public boolean hasInheritedAttributes() {
        return !empty;  // we ignore the possibility that an inherited attribute value has been overwritten by
        // an explicit one.
    }

    /**
     * Create a "skeletal" representation of the current element node, that is, an element node containing
     * its attributes (including inherited ones) and namespaces, but with no child nodes. The node is built
     * once per element and then reused.
     *
     * @return the skeletal element node
     * @throws XPathException if any failure occurs
     */
    NodeInfo createSkeletonElementNode() throws XPathException {
        // Built at most once per element; later calls return the same node until the next start
        // tag clears it.
        if (elementNode == null) {
            int len = bufferedAttributes.size();
            TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
            builder.setSystemId(systemId);
            // Sizing hints for the tree: two nodes (document and element) and room for len
            // attributes plus two.
            Statistics stats =
                    new Statistics(2, len + 2, 20, 16);
            builder.setStatistics(stats);
            builder.open();
            AttributeMap allAttributes = bufferedAttributes;
            // Skips the merge entirely when no inheritable attribute has ever been notified.
            if (hasInheritedAttributes()) {
                allAttributes = gatherInheritedAttributes(allAttributes);
            }
            // Uses the top of the name and namespace stacks, so this must be called between the
            // start tag and end tag of the element it describes.
            builder.startElement(elementNameStack.peek(), Untyped.getInstance(),
                    allAttributes,
                    namespaceMapStack.peek(),
                    Loc.NONE, ReceiverOption.NONE);
            builder.endElement();
            elementNode = builder.getCurrentRoot();
            return elementNode;
        } else {
            return elementNode;
        }
    }

}
