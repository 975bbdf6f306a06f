package com.welromex.serialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
  * Sort output attributes into the requested order
  */
public class AttributeSorter extends ProxyReceiver {

    /**
     * Rank of each attribute named in attribute-order, keyed by URI and local part. Attributes not
     * in the map rank as MIDDLE_GROUND.
     */
    private Map<NodeName, Integer> knownAttributes;
    protected List<AttributeInfo> attributes;
    /**
     * Rank given to every attribute not listed, and the step added for each "*". Listed names
     * before a "*" sort ahead of unlisted ones, and names after it sort behind them.
     */
    private static final int MIDDLE_GROUND = 10000000;

    public AttributeSorter(Receiver next) {
        super(next);
    }

    /**
     * Set properties for the object.
     *
     * @param details the serialization properties
     */

    public void setOutputProperties(Properties details) {
        // Canonical output ignores attribute-order. Every attribute then falls to the
        // URI-then-local-name ordering in startElement.
        String attOrder;
        if("yes".equals(details.get("{http://saxon.sf.net/}canonical"))) {
            attOrder = "";
        } else {
            attOrder = details.getProperty("{http://saxon.sf.net/}attribute-order");
            if (attOrder == null) {
                attOrder = "";
            }
        }
        knownAttributes = new HashMap<>();
        // With "a * b": a gets 0, the "*" lifts pos to 10000001, and b gets that value. Unlisted
        // attributes rank 10000000, so they sort between a and b. Without a "*", unlisted
        // attributes follow every listed one.
        int pos = 0;
        StringTokenizer tokenizer = new StringTokenizer(attOrder, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String expandedName = tokenizer.nextToken();
            if (expandedName.equals("*")) {
                pos += MIDDLE_GROUND;
                if (pos == MIDDLE_GROUND) {
                    pos++;
                }
                continue;
            }

            StructuredQName structuredName = StructuredQName.fromClarkName(expandedName);
            // The key is built with an empty prefix, so only the namespace URI and local name from
            // the Clark name take part.
            knownAttributes.put(new FingerprintedQName("", structuredName.getURI(),
                                                      structuredName.getLocalPart()), pos++);
        }
    }


    /**
     * Notify the start of an element. If there is more than one attribute, the attributes
     * are sorted into the requested order before being passed on
     * @param elemName  the name of the element
     * @param type the type annotation of the element
     * @param attributesIn the attributes of the element
     * @param nsCodes the namespace declarations for this element
     * @param location the location of the element node
     * @param properties bit-fields of properties for the element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type,
      AttributeMap attributesIn, NamespaceMap nsCodes, Location location, int properties)
            throws XPathException {
        // Reset on every element, so the list never holds the previous element's attributes when
        // no sort happens.
        attributes = Collections.emptyList();
        // Zero or one attribute needs no ordering and is passed on unchanged.
        if (attributesIn.size() <= 1) {
            // Nothing to sort
            nextReceiver.startElement(elemName, type, attributesIn, nsCodes, location, properties);
        } else {
            // We're going to sort them
            attributes = new ArrayList<>(attributesIn.size());
            attributesIn.forEach(attributes::add);

            // List.sort is stable, but no two attributes of one element share a name, so every
            // pair gets a definite order.
            attributes.sort((a, b) -> {
                NodeName name0 = a.getNodeName();
                NodeName name1 = b.getNodeName();
                Integer rank0 = knownAttributes.get(name0);
                Integer rank1 = knownAttributes.get(name1);
                if (rank0 != null) {
                    if (rank1 == null) {
                        return rank0.compareTo(MIDDLE_GROUND);
                    } else {
                        return rank0.compareTo(rank1);
                    }
                } else {
                    if (rank1 != null) {
                        return Integer.compare(MIDDLE_GROUND, rank1);
                    } else {
                        // Unranked attributes are ordered by namespace URI first, then by local
                        // name, using plain String comparison.
                        int x = name0.getURI().compareTo(name1.getURI());
                        if (x == 0) {
                            x = name0.getLocalPart().compareTo(name1.getLocalPart());
                        }
                        return x;
                    }
                }
            });
            // The sorted order is handed on as a new map. The incoming map is left as it was.
            AttributeMap sorted = AttributeMap.fromList(attributes);
            nextReceiver.startElement(elemName, type, sorted, nsCodes, location, properties);
        }
    }
}
