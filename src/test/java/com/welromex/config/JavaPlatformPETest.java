package com.welromex.config;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SymbolicName;
import org.junit.jupiter.api.Test;

class JavaPlatformPETest {

    private static SymbolicName.F exists(String uri) {
        return new SymbolicName.F(new StructuredQName("", uri, "exists"), 1);
    }

    /** A new configuration gets the platform's "java" binder; its declared namespaces stay behind the licence. */
    @Test
    void newConfigurationHasTheJavaExtensionBinder() throws Exception {
        FunctionLibrary binder = new EnterpriseConfiguration().getExtensionBinder("java");
        assertInstanceOf(JavaExtensionLibrary.class, binder);
        assertThrows(LicenseException.class, () -> binder.getFunctionItem(exists("http://expath.org/ns/file"), null));
        assertNull(binder.getFunctionItem(exists("http://example.com/none"), null));
    }
}
