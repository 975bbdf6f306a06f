// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.util.Set;

public final class NamespaceConstant {

    public static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String XSLT = "http://www.w3.org/1999/XSL/Transform";
    public static final String JAVA_TYPE = "http://saxon.sf.net/java-type";
    public static final String SCHEMA = "http://www.w3.org/2001/XMLSchema";
    public static final String SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String VERSIONING = "http://www.w3.org/2007/XMLSchema-versioning";
    public static final String XPATH_FUNCTIONS = "http://www.w3.org/2005/xpath-functions";
    public static final String SAXON = "http://saxon.sf.net/";

    private static final String MATH = "http://www.w3.org/2005/xpath-functions/math";
    private static final String MAP_FUNCTIONS = "http://www.w3.org/2005/xpath-functions/map";
    private static final String ARRAY_FUNCTIONS = "http://www.w3.org/2005/xpath-functions/array";
    private static final String ERR = "http://www.w3.org/2005/xqt-errors";
    private static final String XQUERY = "http://www.w3.org/2012/xquery";

    private static final Set<String> RESERVED =
            Set.of(XSLT, XPATH_FUNCTIONS, XML, SCHEMA, SCHEMA_INSTANCE, MATH, MAP_FUNCTIONS, ARRAY_FUNCTIONS, ERR);

    private static final Set<String> RESERVED_IN_QUERY_31 =
            Set.of(XML, SCHEMA, SCHEMA_INSTANCE, XPATH_FUNCTIONS, MATH, MAP_FUNCTIONS, ARRAY_FUNCTIONS, XQUERY);

    private NamespaceConstant() {
    }

    /**
     * The namespaces reserved by the XSLT 3.0 specification.
     */
    public static boolean isReserved(String uri) {
        return uri != null && RESERVED.contains(uri);
    }

    /**
     * The namespaces reserved by the XQuery 3.1 specification.
     */
    public static boolean isReservedInQuery31(String uri) {
        return uri != null && RESERVED_IN_QUERY_31.contains(uri);
    }
}
