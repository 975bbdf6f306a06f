package com.welromex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welromex.functions.extfn.VendorFunctionSetPE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class JavaPlatformPETest {

    /**
     * Key for a one-argument function named exists in the given namespace, the form the binder
     * looks up.
     */
    private static SymbolicName.F exists(String uri) {
        return new SymbolicName.F(new StructuredQName("", uri, "exists"), 1);
    }

    /** A new configuration gets the platform's "java" binder; its declared namespaces stay behind the licence. */
    @Test
    void newConfigurationHasTheJavaExtensionBinder() throws Exception {
        FunctionLibrary binder = new EnterpriseConfiguration().getExtensionBinder("java");
        assertInstanceOf(JavaExtensionLibrary.class, binder);
        // The EXPath file namespace is one the binder declares, so asking for it needs a licence a
        // new configuration lacks; an undeclared namespace gives null, not an error.
        assertThrows(LicenseException.class, () -> binder.getFunctionItem(exists("http://expath.org/ns/file"), null));
        assertNull(binder.getFunctionItem(exists("http://example.com/none"), null));
    }

    /**
     * Makes the vendor function by name with one argument, gives it a static context whose default
     * collation is the one passed, calls it on input and collects the string values in order.
     */
    private static List<String> call(EnterpriseConfiguration config, String name, String collation, Sequence input) throws Exception {
        SystemFunction f = new VendorFunctionSetPE(config).makeFunction(name, 1);
        f.setRetainedStaticContext(new RetainedStaticContext(config, null, null, null, collation, false));
        List<String> out = new ArrayList<>();
        SequenceIterator it = f.call(new XPathContextMajor(new Controller(config)), new Sequence[]{input}).iterate();
        for (Item item; (item = it.next()) != null; ) {
            out.add(item.getStringValue());
        }
        return out;
    }

    /** Under a German UCA collation "ä" sorts before "b" and "z"; at primary strength "Straße" ties with "STRASSE". */
    @Test
    void highestAndLowestFollowAUcaCollation() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        Sequence input = SequenceExtent.makeSequenceExtent(Arrays.asList(
                new StringValue("b"), new StringValue("ä"), new StringValue("z")));
        String de = "http://www.w3.org/2013/collation/UCA?lang=de";
        assertEquals(List.of("z"), call(config, "highest", de, input));
        assertEquals(List.of("ä"), call(config, "lowest", de, input));
        Sequence streets = SequenceExtent.makeSequenceExtent(Arrays.asList(
                new StringValue("Straße"), new StringValue("Ring"), new StringValue("STRASSE")));
        // Both tie at primary strength, so highest returns every item of the top value, in input
        // order.
        assertEquals(List.of("Straße", "STRASSE"), call(config, "highest", de + ";strength=primary", streets));
    }
}
