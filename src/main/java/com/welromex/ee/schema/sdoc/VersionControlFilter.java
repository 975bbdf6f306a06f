package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BigDecimalValue;

/**
 * This ProxyReceiver implements conditional inclusion based on the vc:* schema versioning attributes
 * (vc:minVersion, vc:maxVersion, vc:typeAvailable, vc:typeUnavailable, vc:facetAvailable and
 * vc:facetUnavailable). An element whose test fails is dropped together with its content; an xs:schema
 * element whose test fails is kept, but its content is dropped.
 */

public class VersionControlFilter extends ProxyReceiver {

    /**
     * Used only to report warnings and errors found in vc:* attribute values; those errors do not
     * stop the filter.
     */
    private SchemaCompiler compiler;

    /**
     * How deeply nested we are inside a "hole" whose content is being dropped, relative to the
     * element that started the hole. Always zero when not in a hole.
     */

    private int depthOfHole = 0;

    /**
     * Set when an xs:schema element failed a version test: the schema element itself is kept,
     * but all of its content is dropped.
     */

    private boolean emptySchemaElement = false;

    /**
     * Either 1.0 or 1.1, fixed from the compiler's language version when the filter is built;
     * compared against vc:minVersion and vc:maxVersion.
     */
    private BigDecimalValue thisVersion;
    private boolean isXSD11;
    /**
     * Set when any vc:* attribute value fails to parse; reported as a single exception only at
     * endDocument, so every bad value is reported first.
     */
    private boolean foundErrors;

    /**
     * Create a VersionControlFilter.
     *
     * @param compiler the schema compiler
     * @param next the next receiver in the pipeline
     */

    public VersionControlFilter(SchemaCompiler compiler, Receiver next) {
        super(next);
        this.compiler = compiler;
        int xsdVersion = compiler.getLanguageVersion();
        // A language version of 10 gives 1.0 and any other value gives 1.1; isXSD11 is only true
        // for exactly 11.
        thisVersion = new BigDecimalValue(new BigDecimal(
                xsdVersion == Configuration.XSD10 ? "1.0" : "1.1"));
        isXSD11 = xsdVersion == Configuration.XSD11;
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    /**
     * Handle an element start event
     * @param elemName   The element name
     * @param type       The element's schemaType information
     * @param attributes The element's attributes
     * @param namespaces The in-scope namespaces on the element
     * @param location   Location of the element in the source
     * @param properties Node properties such as "nilled"
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {

        // Once a failing xs:schema element has been passed through, every descendant starts a
        // hole, so only the schema element's own start and end tags get through.
        if (emptySchemaElement) {
            // ignored schema element; filter all its contents
            depthOfHole++;
            return;
        }

        // The vc:* attributes are only evaluated outside a hole; inside one, nested elements just
        // raise the depth so that endElement stays balanced.
        if (depthOfHole == 0) {

            // Evaluate any vc:* attributes. If a test fails, the element and its content are
            // dropped, except that a failing xs:schema element is kept with its content dropped.

            boolean ignore = false;
            // The label lets any single failing test stop the loop at once. One failing attribute
            // is enough to drop the element, whatever the order of the attributes.
            attributes:
            for (AttributeInfo att : attributes) {
                NodeName attName = att.getNodeName();
                if (!attName.hasURI(NamespaceConstant.VERSIONING)) {
                    continue;
                }
                String localName = attName.getLocalPart();
                try {
                    switch (localName) {
                        case "minVersion": {
                            BigDecimalValue dv = parseDecimalValue(att.getValue());
                            // minVersion is inclusive: minVersion="1.1" keeps the element under
                            // 1.1 and drops it under 1.0.
                            if (thisVersion.compareTo(dv) < 0) {
                                ignore = true;
                                break attributes;
                            }
                            break;
                        }
                        case "maxVersion": {
                            BigDecimalValue dv = parseDecimalValue(att.getValue());
                            // maxVersion is exclusive: maxVersion="1.1" drops the element under
                            // 1.1 and keeps it under 1.0.
                            if (thisVersion.compareTo(dv) >= 0) {
                                ignore = true;
                                break attributes;
                            }
                            break;
                        }
                        case "typeAvailable": {
                            Set<StructuredQName> typesAvailable = parseListOfQNames(att.getValue(), namespaces);
                            for (StructuredQName name : typesAvailable) {
                                // Every listed type must be known, or the element is dropped. An
                                // empty list drops nothing.
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    ignore = true;
                                    break attributes;
                                }
                            }
                            break;
                        }
                        case "typeUnavailable": {
                            Set<StructuredQName> typesUnavailable = parseListOfQNames(att.getValue(), namespaces);
                            // Here the logic is reversed: the element is dropped only if every
                            // listed type is known. A single unknown type keeps it, and an empty
                            // list drops it.
                            ignore = true;
                            for (StructuredQName name : typesUnavailable) {
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    ignore = false;
                                    break;
                                }
                            }
                            if (ignore) {
                                break attributes;
                            }
                            break;
                        }
                        case "facetAvailable": {
                            Set<StructuredQName> facetsAvailable = parseListOfQNames(att.getValue(), namespaces);
                            for (StructuredQName name : facetsAvailable) {
                                // Every listed facet must be known, or the element is dropped.
                                if (!isKnownFacetName(name)) {
                                    ignore = true;
                                    break attributes;
                                }
                            }
                            break;
                        }
                        case "facetUnavailable": {
                            Set<StructuredQName> facetsUnavailable = parseListOfQNames(att.getValue(), namespaces);
                            // Dropped only if every listed facet is known; an empty list drops it.
                            ignore = true;
                            for (StructuredQName name : facetsUnavailable) {
                                if (!isKnownFacetName(name)) {
                                    ignore = false;
                                    break;
                                }
                            }
                            if (ignore) {
                                break attributes;
                            }
                            break;
                        }
                        default:
                            compiler.warning("Unrecognized attribute name " + attName, location);
                    }
                } catch (XPathException e) {
                    // A value that will not parse is reported, and the attribute does not count as
                    // a failing test, so the element is kept; the whole run still fails at
                    // endDocument.
                    compiler.error("Invalid value for attribute " + attName + ": " + e.getMessage(), location);
                    foundErrors = true;
                }
            }
            if (ignore) {
                if (!elemName.equals(XS_SCHEMA)) {
                    // The depth starts at 1 for the dropped element itself, so its matching
                    // endElement brings it back to 0 without forwarding.
                    depthOfHole = 1;
                    return;
                } else {
                    // copy the schema element but omit its contents
                    emptySchemaElement = true;
                }
            }
            // A failing xs:schema element reaches this point with emptySchemaElement set; its
            // start tag is forwarded, but its content is not.
            nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
        } else {
            depthOfHole++;
        }
    }

    /**
     * Compared with the element name through equals(); the fingerprint is given directly, not
     * looked up.
     */
    static private FingerprintedQName XS_SCHEMA =
            new FingerprintedQName("xs", NamespaceConstant.SCHEMA, "schema", 617);

    /**
     * End element
     */

    @Override
    public void endElement() throws XPathException {
        // The end tag of each dropped element, including the one that opened the hole, is
        // swallowed here. The schema element's end tag arrives at depth 0 and is forwarded.
        if (depthOfHole > 0) {
            depthOfHole--;
        } else {
            nextReceiver.endElement();
        }
    }

    /**
     * Character data
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    /**
     * Processing Instruction
     */

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties) {
        // processing instructions are discarded
    }

    /**
     * Handle a comment
     *
     * @param chars      The content of the comment
     * @param locationId The location of the comment in the source document
     */
    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        // comments are discarded
    }

    @Override
    public void endDocument() throws XPathException {
        // The downstream document is completed before any error is reported.
        super.endDocument();
        if (foundErrors) {
            throw new XPathException("One or more errors were found in the content of schema versioning attributes");
        }
    }

    private BigDecimalValue parseDecimalValue(String value) throws ValidationException {
        // Any lexical error comes out as a ValidationException, which startElement catches as an
        // XPathException.
        return (BigDecimalValue) BigDecimalValue.makeDecimalValue(value, true).asAtomic();
    }

    private Set<StructuredQName> parseListOfQNames(String value, NamespaceResolver resolver) throws XPathException {
        // Duplicate names collapse into one entry. Whitespace-only input gives an empty set, which
        // the Available and Unavailable tests treat differently.
        Set<StructuredQName> result = new HashSet<>(4);
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            // Prefixes are resolved against the element's in-scope namespaces. An undeclared
            // prefix throws, and the caller reports it as an invalid value.
            StructuredQName val = StructuredQName.fromLexicalQName(tok, true, false, resolver);
            result.add(val);
        }
        return result;
    }

    private boolean isKnownFacetName(StructuredQName name) {
        String localName = name.getLocalPart();
        // The saxon:preprocess name is accepted as a known facet under either language version.
        return name.hasURI(NamespaceConstant.SCHEMA) && Facet.isFacetName(localName, isXSD11 ? Configuration.XSD11 : Configuration.XSD10) ||
                name.hasURI(NamespaceConstant.SAXON) && localName.equals("preprocess");
    }

    private boolean isAutomaticallyKnownTypeName(StructuredQName name) {
        // A fingerprint of -1 means the name is not a standard name; such a type is never
        // automatically known.
        int fp = StandardNames.getFingerprint(name.getURI(), name.getLocalPart());
        // xs:error is only known under XSD 1.1
        return fp != -1 && BuiltInType.getSchemaType(fp) != null && (isXSD11 || fp != StandardNames.XS_ERROR);
    }

}
