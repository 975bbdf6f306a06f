package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import com.welromex.config.ProfessionalConfiguration;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class SerializerFactoryPETest {

    private final SerializerFactoryPE factory = new SerializerFactoryPE(new ProfessionalConfiguration());

    @Test
    void checksSaxonPropertiesAgainstTheLicence() throws Exception {
        assertEquals("yes", factory.checkOutputProperty("{http://saxon.sf.net/}unfailing", "yes"));
        assertThrows(LicenseException.class, () -> factory.checkOutputProperty("{http://saxon.sf.net/}indent-spaces", "2"));
        XPathException e = assertThrows(XPathException.class, () -> factory.checkOutputProperty("{http://saxon.sf.net/}bogus", null));
        assertEquals("XQST0109", e.getErrorCodeLocalPart());
    }

    @Test
    void sortsPropertiesWithUnlistedOnesAtTheStar() {
        List<AtomicValue> keys = new ArrayList<>();
        for (String k : new String[]{"indent", "x", "method", "a"}) {
            keys.add(new StringValue(k));
        }
        keys.sort(factory.getPropertySorter("method * indent"));
        List<String> sorted = new ArrayList<>();
        keys.forEach(k -> sorted.add(k.getStringValue()));
        assertEquals(List.of("method", "a", "x", "indent"), sorted);
    }
}
