package com.welromex.ee.trans;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.StringValue;

/**
 * Receives the element tree of an exported stylesheet from an ExpressionPresenter and writes it
 * as JSON. Each element becomes a map holding its name under the key "N", its attributes under
 * their own names, any text under the key "T", and its child elements, in order, in an array
 * under the key "C".
 */

public class ExpressionPresenterToJson extends SequenceReceiver {

    private final JSONEmitter emitter;

    /**
     * One entry per open element: true once the array of its children has been started
     */
    private final Deque<Boolean> childrenStarted = new ArrayDeque<>();

    public ExpressionPresenterToJson(JSONEmitter emitter, PipelineConfiguration pipe) {
        super(pipe);
        this.emitter = emitter;
    }

    /**
     * Document events produce nothing: the output is the single map of the outermost element.
     */
    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // On the first child of an open element, key "C" and its array are written once, and the
        // parent's flag becomes true. For example, <a><b/><c/></a> gives
        // {"N":"a","C":[{"N":"b"},{"N":"c"}]}.
        if (!childrenStarted.isEmpty() && !childrenStarted.peek()) {
            childrenStarted.pop();
            childrenStarted.push(true);
            emitter.writeKey("C");
            emitter.startArray();
        }
        emitter.startMap();
        emitter.writeKey("N");
        emitter.writeAtomicValue(new StringValue(elemName.getLocalPart()));
        for (AttributeInfo att : attributes) {
            emitter.writeKey(att.getNodeName().getLocalPart());
            emitter.writeAtomicValue(new StringValue(att.getValue()));
        }
        // A new element starts with no child array, so an element with no children has no "C" key.
        childrenStarted.push(false);
    }

    @Override
    public void endElement() throws XPathException {
        // This pop matches the push in startElement; the array is closed only if one was opened.
        if (childrenStarted.pop()) {
            emitter.endArray();
        }
        emitter.endMap();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        // Text outside any element, and whitespace-only text, is dropped. Text that is kept is
        // written untrimmed.
        if (!childrenStarted.isEmpty() && !chars.toString().trim().isEmpty()) {
            emitter.writeKey("T");
            emitter.writeAtomicValue(new StringValue(chars));
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) {
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) {
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        // An appended item is written as its string value, under the same rules as text.
        characters(item.getStringValueCS(), location, properties);
    }

    @Override
    public void close() throws XPathException {
        emitter.close();
    }
}
