package com.welromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationExampleTest {

    @Test
    void startsTheLayerAndMeetsTheLicenceRefusal(@TempDir Path dir) throws Exception {
        Path xsd = Files.writeString(dir.resolve("order.xsd"),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='order'/></xs:schema>");
        Path xml = Files.writeString(dir.resolve("order.xml"), "<order/>");
        // With no licence file the schema step is refused, and the output reports the
        // configuration, the licence state and the exception.
        assertEquals("Configuration: com.welromex.config.EnterpriseConfiguration\n"
                + "Schema processing licensed: false\n"
                + "LicenseException: No license file found. A license is needed to use schema processing\n", run(xsd.toString(), xml.toString()));
        Path missing = dir.resolve("missing.xsd");
        String output = run(missing.toString(), xml.toString());
        // A missing schema file must surface as a SchemaException wrapping FileNotFoundException.
        assertTrue(output.contains("\nSchemaException: java.io.FileNotFoundException: " + missing), output);
    }

    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ValidationExample.main(args);
        } finally {
            // Standard output is restored even if main throws.
            System.setOut(out);
        }
        // Platform line separators become \n so the expected strings match on any system.
        return buffer.toString().replace(System.lineSeparator(), "\n");
    }
}
