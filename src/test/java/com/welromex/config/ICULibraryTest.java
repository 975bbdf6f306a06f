package com.welromex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;
import org.junit.jupiter.api.Test;

class ICULibraryTest {

    private final Configuration config = new Configuration();

    /** fallback=no takes German, English and French, which ICU serves from its root collation; "xx" it refuses. */
    @Test
    void fallbackNoAcceptsTheLanguagesICUHas() throws Exception {
        for (String lang : new String[]{"de", "en", "fr"}) {
            ICULibrary.ICUCollator c = (ICULibrary.ICUCollator) ICULibrary.makeICUCollator(
                    "http://www.w3.org/2013/collation/UCA?lang=" + lang + ";fallback=no;strength=primary", config);
            // At primary strength case and the umlaut are both ignored, so "Äpfel" equals "apfel"
            // for each of the three languages.
            assertTrue(c.comparesEqual("Äpfel", "apfel"));
        }
        // FOCH0002 is the unsupported-collation error; the language is rejected when the collator
        // is made, before any comparison.
        assertEquals("FOCH0002", assertThrows(XPathException.class, () -> ICULibrary.makeICUCollator(
                "http://www.w3.org/2013/collation/UCA?lang=xx;fallback=no", config)).getErrorCodeLocalPart());
    }
}
