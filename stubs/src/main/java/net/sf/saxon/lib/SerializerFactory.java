// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.util.Comparator;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.HTML50Emitter;
import net.sf.saxon.serialize.HTMLIndenter;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.TEXTEmitter;
import net.sf.saxon.serialize.XHTML1Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.serialize.XMLIndenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Makes the serialization pipeline for a given set of serialization properties: an emitter for
 * the output method, with the filters that the properties ask for. The stand-in writes to a
 * StreamResult only.
 */
public class SerializerFactory {

    private static final Set<String> YES_NO_PROPERTIES = Set.of(
            "allow-duplicate-names", "byte-order-mark", "escape-uri-attributes", "include-content-type",
            "indent", "omit-xml-declaration", "undeclare-prefixes");

    private final Configuration config;

    public SerializerFactory(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get a receiver that serializes the events it is sent to the given result.
     */
    public Receiver getReceiver(Result result, SerializationProperties params, PipelineConfiguration pipe) throws XPathException {
        if (!(result instanceof StreamResult)) {
            // Only a StreamResult is accepted here; Saxon's SerializerFactory also serializes to
            // SAXResult, DOMResult and Receiver destinations.
            throw new UnsupportedOperationException("not in the stand-in: serialization to " + result.getClass().getName());
        }
        StreamResult streamResult = (StreamResult) result;
        Properties props = params.getProperties();
        String method = props.getProperty("method", "xml");
        boolean indent = "yes".equals(props.getProperty("indent"));
        Receiver target;
        switch (method) {
            case "xml": {
                Emitter emitter = newXMLEmitter(props);
                initEmitter(emitter, pipe, streamResult, props);
                target = emitter instanceof XMLEmitter ? createXMLSerializer((XMLEmitter) emitter, params) : emitter;
                break;
            }
            case "html": {
                Emitter emitter = newHTMLEmitter(props);
                initEmitter(emitter, pipe, streamResult, props);
                target = indent ? newHTMLIndenter(emitter, props) : emitter;
                break;
            }
            case "xhtml": {
                Emitter emitter = newXHTMLEmitter(props);
                initEmitter(emitter, pipe, streamResult, props);
                target = indent ? newXHTMLIndenter(emitter, props) : emitter;
                break;
            }
            case "text": {
                Emitter emitter = new TEXTEmitter();
                initEmitter(emitter, pipe, streamResult, props);
                target = addTextOutputFilter(emitter, props);
                break;
            }
            case "json":
            case "adaptive":
                // Saxon supports the json and adaptive output methods; this stub throws for both.
                throw new UnsupportedOperationException("not in the stand-in: method=" + method);
            default:
                target = createSaxonSerializationMethod(method, params, pipe, null, null, streamResult);
                break;
        }
        if (props.getProperty("{http://saxon.sf.net/}attribute-order") != null) {
            target = newAttributeSorter(target, props);
        }
        return target;
    }

    private void initEmitter(Emitter emitter, PipelineConfiguration pipe, StreamResult result, Properties props) {
        emitter.setPipelineConfiguration(pipe);
        emitter.setStreamResult(result);
        emitter.setOutputProperties(props);
    }

    /**
     * The XML serializer: the emitter, behind an indenter if indent=yes.
     */
    protected SequenceReceiver createXMLSerializer(XMLEmitter emitter, SerializationProperties props) throws XPathException {
        if ("yes".equals(props.getProperties().getProperty("indent"))) {
            return newXMLIndenter(emitter, props.getProperties());
        }
        return emitter;
    }

    /**
     * A method with a vendor-specific name: none is known at this level.
     */
    protected SequenceReceiver createSaxonSerializationMethod(String method, SerializationProperties serializationProperties,
                                                              PipelineConfiguration pipe, CharacterMapExpander characterMapExpander,
                                                              ProxyReceiver normalizer, StreamResult result) throws XPathException {
        throw new XPathException("Unknown serialization method " + method, "SEPM0016");
    }

    protected Emitter newXMLEmitter(Properties properties) {
        return new XMLEmitter();
    }

    protected Emitter newHTMLEmitter(Properties properties) {
        return new HTML50Emitter();
    }

    protected Emitter newXHTMLEmitter(Properties properties) {
        return new XHTML1Emitter();
    }

    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        XMLIndenter r = new XMLIndenter(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {
        HTMLIndenter r = new HTMLIndenter(next, "html");
        r.setOutputProperties(outputProperties);
        return r;
    }

    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {
        HTMLIndenter r = new HTMLIndenter(next, "xhtml");
        r.setOutputProperties(outputProperties);
        return r;
    }

    /**
     * The stand-in does not sort attributes: the events pass through unchanged.
     */
    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties) {
        return new ProxyReceiver(next);
    }

    protected Receiver newNamespaceSorter(Receiver next, Properties outputProperties) {
        return next;
    }

    public Receiver addTextOutputFilter(Receiver next, Properties properties) throws XPathException {
        return next;
    }

    public SequenceReceiver prepareNextStylesheet(PipelineConfiguration pipe, String href, String baseURI, Result result)
            throws XPathException {
        throw new XPathException("Chaining of stylesheets (next-in-chain) is not available in this configuration");
    }

    public SequenceWrapper newSequenceWrapper(Receiver destination) {
        return new SequenceWrapper(destination);
    }

    /**
     * Check the value of a serialization property, returning it in normalized form.
     */
    public String checkOutputProperty(String key, String value) throws XPathException {
        if (value != null && YES_NO_PROPERTIES.contains(key)) {
            return checkYesOrNo(key, value);
        }
        if (value != null && key.startsWith("{") && !key.startsWith("{http://saxon.sf.net/}")) {
            return value;
        }
        if (value != null && key.startsWith("{http://saxon.sf.net/}")) {
            checkExtensions(key);
        }
        return value;
    }

    /**
     * Vendor serialization properties need a licensed edition; none is available at this level.
     */
    protected void checkExtensions(String key) throws XPathException {
        throw new XPathException("Serialization property " + key + " is not available in this configuration");
    }

    protected String checkYesOrNo(String key, String value) throws XPathException {
        switch (value.trim()) {
            case "yes":
            case "true":
            case "1":
                return "yes";
            case "no":
            case "false":
            case "0":
                return "no";
            default:
                throw new XPathException("Serialization parameter " + key + " must have the value yes or no", "SEPM0016");
        }
    }

    protected void checkNonNegativeInteger(String key, String value) throws XPathException {
        try {
            if (Integer.parseInt(value.trim()) >= 0) {
                return;
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        throw new XPathException("Serialization parameter " + key + " must be a non-negative integer", "SEPM0016");
    }

    protected void checkListOfEQNames(String key, String value) throws XPathException {
        for (String token : value.trim().split("\\s+")) {
            if (!token.isEmpty() && !isEQName(token)) {
                throw new XPathException("Serialization parameter " + key + ": invalid name " + token, "SEPM0016");
            }
        }
    }

    protected String checkListOfEQNamesAllowingStar(String key, String value) throws XPathException {
        for (String token : value.trim().split("\\s+")) {
            if (!token.isEmpty() && !token.equals("*") && !isEQName(token)) {
                throw new XPathException("Serialization parameter " + key + ": invalid name " + token, "SEPM0016");
            }
        }
        return value;
    }

    private static boolean isEQName(String token) {
        String local = token;
        if (token.startsWith("Q{")) {
            int close = token.indexOf('}');
            if (close < 0) {
                return false;
            }
            local = token.substring(close + 1);
        }
        return local.matches("[\\p{L}_][\\p{L}\\p{N}._\\-]*");
    }

    /**
     * The order of the properties of a map in the output: by default, alphabetical by key.
     */
    protected Comparator<AtomicValue> getPropertySorter(String propertyOrder) {
        return Comparator.comparing(AtomicValue::getStringValue);
    }
}
