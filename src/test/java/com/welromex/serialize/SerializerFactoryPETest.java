package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import com.welromex.config.ProfessionalConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class SerializerFactoryPETest {

    private final SerializerFactoryPE factory = new SerializerFactoryPE(new ProfessionalConfiguration());

    @Test
    void checksSaxonPropertiesAgainstTheLicence() throws Exception {
        // A Saxon property this configuration is licensed for: the value comes back unchanged.
        assertEquals("yes", factory.checkOutputProperty("{http://saxon.sf.net/}unfailing", "yes"));
        // A known Saxon property this configuration is not licensed for raises a LicenseException.
        assertThrows(LicenseException.class, () -> factory.checkOutputProperty("{http://saxon.sf.net/}indent-spaces", "2"));
        // An unknown name in the Saxon namespace is error XQST0109, even with a null value.
        XPathException e = assertThrows(XPathException.class, () -> factory.checkOutputProperty("{http://saxon.sf.net/}bogus", null));
        assertEquals("XQST0109", e.getErrorCodeLocalPart());
    }

    @Test
    void sortsPropertiesWithUnlistedOnesAtTheStar() {
        List<AtomicValue> keys = new ArrayList<>();
        for (String k : new String[]{"indent", "x", "method", "a"}) {
            keys.add(new StringValue(k));
        }
        // The star marks where names not in the list go.
        keys.sort(factory.getPropertySorter("method * indent"));
        List<String> sorted = new ArrayList<>();
        keys.forEach(k -> sorted.add(k.getStringValue()));
        // Listed names keep their listed order; a and x take the place of the star, ordered
        // alphabetically, although x came first in the input.
        assertEquals(List.of("method", "a", "x", "indent"), sorted);
    }

    /** With "* b", b follows the unlisted attributes. */
    @Test
    void sortsAttributeListedAfterALeadingStarLast() throws Exception {
        StringWriter w = new StringWriter();
        XMLEmitter emitter = new XMLEmitter();
        emitter.setStreamResult(new StreamResult(w));
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        // Only b is listed, after the star, so every other attribute comes before it.
        props.setProperty("{http://saxon.sf.net/}attribute-order", "* b");
        emitter.setOutputProperties(props);
        ProxyReceiver sorter = factory.newAttributeSorter(emitter, props);
        sorter.startElement(new NoNamespaceName("e"), null, EmptyAttributeMap.getInstance()
                        .put(new AttributeInfo(new FingerprintedQName("", "", "b"), null, "2", null, 0))
                        .put(new AttributeInfo(new FingerprintedQName("", "", "a"), null, "1", null, 0)),
                NamespaceMap.emptyMap(), null, 0);
        sorter.endElement();
        sorter.close();
        // b was given first but is written after the unlisted a.
        assertEquals("<e a=\"1\" b=\"2\"/>", w.toString());
    }
}
