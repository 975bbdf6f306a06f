// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration feature: a name (a URI), an integer code, and the type T of its value.
 */
public class Feature<T> {

    private static final String PREFIX = "http://saxon.sf.net/feature/";
    private static final Map<String, Feature<?>> BY_NAME = new HashMap<>();

    public final String name;
    public final int code;

    private Feature(String localName, int code) {
        this.name = PREFIX + localName;
        this.code = code;
        BY_NAME.put(this.name, this);
    }

    public static final Feature<Boolean> ALLOW_EXTERNAL_FUNCTIONS = new Feature<>("allow-external-functions", 1);
    public static final Feature<Boolean> ALLOW_MULTITHREADING = new Feature<>("allow-multithreading", 2);
    public static final Feature<Boolean> ALLOW_OLD_JAVA_URI_FORMAT = new Feature<>("allow-old-java-uri-format", 3);
    public static final Feature<Boolean> ALLOW_UNRESOLVED_SCHEMA_COMPONENTS = new Feature<>("allow-unresolved-schema-components", 4);
    public static final Feature<Boolean> ASSERTIONS_CAN_SEE_COMMENTS = new Feature<>("assertions-can-see-comments", 5);
    public static final Feature<Boolean> DEBUG_BYTE_CODE = new Feature<>("debug-byte-code", 6);
    public static final Feature<String> DEBUG_BYTE_CODE_DIR = new Feature<>("debug-byte-code-dir", 16);
    public static final Feature<Boolean> DISABLE_XSL_EVALUATE = new Feature<>("disable-xsl-evaluate", 7);
    public static final Feature<Boolean> DISPLAY_BYTE_CODE = new Feature<>("display-byte-code", 8);
    public static final Feature<Boolean> GENERATE_BYTE_CODE = new Feature<>("generate-byte-code", 33);
    public static final Feature<Boolean> IGNORE_SAX_SOURCE_PARSER = new Feature<>("ignore-sax-source-parser", 9);
    public static final Feature<Boolean> IMPLICIT_SCHEMA_IMPORTS = new Feature<>("implicit-schema-imports", 10);
    public static final Feature<String> LICENSE_FILE_LOCATION = new Feature<>("license-file-location", 11);
    public static final Feature<Integer> MAX_COMPILED_CLASSES = new Feature<>("max-compiled-classes", 40);
    public static final Feature<Boolean> MONITOR_HOT_SPOT_BYTE_CODE = new Feature<>("monitor-hot-spot-byte-code", 12);
    public static final Feature<Boolean> MULTIPLE_SCHEMA_IMPORTS = new Feature<>("multiple-schema-imports", 13);
    public static final Feature<String> OCCURRENCE_LIMITS = new Feature<>("occurrenceLimits", 47);
    public static final Feature<SchemaURIResolver> SCHEMA_URI_RESOLVER = new Feature<>("schema-uri-resolver", 58);
    public static final Feature<String> STREAMABILITY = new Feature<>("streamability", 68);
    public static final Feature<Boolean> STREAMING_FALLBACK = new Feature<>("streaming-fallback", 14);
    public static final Feature<Boolean> STRICT_STREAMABILITY = new Feature<>("strict-streamability", 15);
    public static final Feature<Integer> THRESHOLD_FOR_COMPILING_TYPES = new Feature<>("threshold-for-compiling-types", 76);
    public static final Feature<Integer> THRESHOLD_FOR_FUNCTION_INLINING = new Feature<>("threshold-for-function-inlining", 122);
    public static final Feature<Boolean> TRACE_OPTIMIZER_DECISIONS = new Feature<>("trace-optimizer-decisions", 17);
    public static final Feature<Integer> XPATH_VERSION_FOR_XSD = new Feature<>("xpath-version-for-xsd", 18);
    public static final Feature<String> XSD_VERSION = new Feature<>("xsd-version", 19);

    /**
     * Get the feature with the given name (a URI), or null if there is none.
     */
    public static Feature<?> byName(String name) {
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
