// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import java.util.ArrayDeque;
import java.util.Deque;

/** Removes whitespace-only text nodes, except inside elements with xml:space="preserve". */
public class Stripper extends ProxyReceiver {

    private final SpaceStrippingRule rule;
    private final Deque<Boolean> preserve = new ArrayDeque<>();

    public Stripper(SpaceStrippingRule rule, Receiver next) {
        super(next);
        this.rule = rule;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return rule;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // Any rule other than NoElementsSpaceStrippingRule strips in every element here; Saxon
        // asks the rule about each element's name.
        boolean p = preserve.isEmpty() ? rule instanceof NoElementsSpaceStrippingRule : preserve.peek();
        String space = attributes.getValue("http://www.w3.org/XML/1998/namespace", "space");
        if ("preserve".equals(space)) {
            p = true;
        } else if ("default".equals(space)) {
            p = rule instanceof NoElementsSpaceStrippingRule;
        }
        preserve.push(p);
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        preserve.pop();
        super.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (!preserve.isEmpty() && !preserve.peek() && chars.toString().trim().isEmpty()) {
            return;
        }
        super.characters(chars, location, properties);
    }
}
