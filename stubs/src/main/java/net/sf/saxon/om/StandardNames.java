// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.lib.NamespaceConstant;

// The fingerprints of the standard names are the numbers that the project's own code relies on
// (several of its classes compare fingerprints with these literal values).
public abstract class StandardNames {

    private static final String XML_NS = NamespaceConstant.XML;
    private static final String XS_NS = NamespaceConstant.SCHEMA;
    private static final String XSI_NS = NamespaceConstant.SCHEMA_INSTANCE;
    private static final String SAXON_NS = NamespaceConstant.SAXON;

    public static final int XSD_ALL = 576;
    public static final int XSD_ANNOTATION = 578;
    public static final int XSD_ANY = 579;
    public static final int XSD_ANY_ATTRIBUTE = 580;
    public static final int XSD_ASSERT = 582;
    public static final int XSD_ATTRIBUTE = 584;
    public static final int XSD_ATTRIBUTE_GROUP = 585;
    public static final int XSD_CHOICE = 586;
    public static final int XSD_COMPLEX_CONTENT = 587;
    public static final int XSD_ELEMENT = 591;
    public static final int XSD_GROUP = 596;
    public static final int XSD_OPEN_CONTENT = 612;
    public static final int XSD_SEQUENCE = 619;
    public static final int XSD_SIMPLE_CONTENT = 620;

    public static final int XS_ANNOTATION = XSD_ANNOTATION;
    public static final int XS_ATTRIBUTE = XSD_ATTRIBUTE;
    public static final int XS_ATTRIBUTE_GROUP = XSD_ATTRIBUTE_GROUP;
    public static final int XS_COMPLEX_TYPE = 588;
    public static final int XS_ELEMENT = XSD_ELEMENT;
    public static final int XS_GROUP = XSD_GROUP;
    public static final int XS_SIMPLE_TYPE = 621;

    public static final int XS_STRING = 513;
    public static final int XS_BOOLEAN = 514;
    public static final int XS_FLOAT = 516;
    public static final int XS_DOUBLE = 517;
    public static final int XS_NOTATION = 531;
    public static final int XS_INTEGER = 533;
    public static final int XS_ID = 560;
    public static final int XS_DECIMAL = 515;
    public static final int XS_DURATION = 518;
    public static final int XS_DATE_TIME = 519;
    public static final int XS_TIME = 520;
    public static final int XS_DATE = 521;
    public static final int XS_HEX_BINARY = 527;
    public static final int XS_BASE64_BINARY = 528;
    public static final int XS_ANY_URI = 529;
    public static final int XS_QNAME = 530;
    public static final int XS_NON_NEGATIVE_INTEGER = 540;
    public static final int XS_POSITIVE_INTEGER = 541;
    public static final int XS_NORMALIZED_STRING = 553;
    public static final int XS_TOKEN = 554;
    public static final int XS_NAME = 558;
    public static final int XS_NCNAME = 559;
    public static final int XS_IDREF = 561;
    public static final int XS_ENTITY = 563;
    public static final int XS_ANY_TYPE = 572;
    public static final int XS_ANY_SIMPLE_TYPE = 573;
    public static final int XS_ERROR = 575;
    public static final int XS_UNTYPED_ATOMIC = 631;
    public static final int XS_UNTYPED = 630;
    public static final int XS_ANY_URIS = 635;
    public static final int XS_ANY_ATOMIC_TYPE = 632;

    public static final int XSI_TYPE = 641;
    public static final int XSI_NIL = 642;
    public static final int XSI_SCHEMA_LOCATION = 643;
    public static final int XSI_NO_NAMESPACE_SCHEMA_LOCATION = 644;

    public static final StructuredQName SQ_XS_INVALID_NAME = new StructuredQName("xs", XS_NS, "invalid-name");

    private static final String[] localNames = new String[1024];
    private static final String[] uris = new String[1024];
    private static final String[] prefixes = new String[1024];
    private static final Map<String, Integer> lookup = new HashMap<>();

    private static void bind(String prefix, String uri, int first, String... names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                int fp = first + i;
                localNames[fp] = names[i];
                uris[fp] = uri;
                prefixes[fp] = prefix;
                lookup.put("{" + uri + "}" + names[i], fp);
            }
        }
    }

    static {
        // Only the names bound below are standard here. Saxon's own table holds more, such as the
        // XSLT names, so such a name gets a standard fingerprint under Saxon but one of 1024 or
        // more from NamePool here.
        bind("saxon", SAXON_NS, 277, "preprocess", "distinct", "order");
        bind("xml", XML_NS, 385, "base", "space", "lang", "id");
        bind("xs", XS_NS, 513, "string", "boolean", "decimal", "float", "double", "duration",
                "dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth",
                "hexBinary", "base64Binary", "anyURI", "QName", "NOTATION", null, "integer",
                "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
                "nonNegativeInteger", "positiveInteger", "unsignedLong", "unsignedInt",
                "unsignedShort", "unsignedByte");
        bind("xs", XS_NS, 553, "normalizedString", "token", "language", "NMTOKEN", "NMTOKENS",
                "Name", "NCName", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "dateTimeStamp");
        bind("xs", XS_NS, 572, "anyType", "anySimpleType", null, "error");
        bind("xs", XS_NS, 576, "all", "alternative", "annotation", "any", "anyAttribute", "appinfo",
                "assert", "assertion", "attribute", "attributeGroup", "choice", "complexContent",
                "complexType", "defaultOpenContent", "documentation", "element", "enumeration",
                "extension", "field", "fractionDigits", "group", "import", "include", "key", "keyref",
                "length", "list", "maxExclusive", "maxInclusive", "maxLength", "maxScale",
                "minExclusive", "minInclusive", "minLength", "minScale", "notation", "openContent",
                "override", "pattern", "redefine", "restriction", "schema", "selector", "sequence",
                "simpleContent", "simpleType", "totalDigits", "explicitTimezone", "union", "unique",
                "whiteSpace");
        bind("xs", XS_NS, 630, "untyped", "untypedAtomic", "anyAtomicType", "yearMonthDuration",
                "dayTimeDuration");
        bind("xs", XS_NS, 635, "anyURIs");
        bind("xsi", XSI_NS, 641, "type", "nil", "schemaLocation", "noNamespaceSchemaLocation");
    }

    public static int getFingerprint(String uri, String localName) {
        Integer fp = lookup.get("{" + uri + "}" + localName);
        return fp == null ? -1 : fp;
    }

    public static String getLocalName(int fingerprint) {
        return localNames[fingerprint];
    }

    public static String getURI(int fingerprint) {
        return uris[fingerprint];
    }

    public static String getPrefix(int fingerprint) {
        return prefixes[fingerprint];
    }

    static String getPrefixForURI(String uri) {
        switch (uri) {
            case XML_NS:
                return "xml";
            case XS_NS:
                return "xs";
            case XSI_NS:
                return "xsi";
            case SAXON_NS:
                return "saxon";
            default:
                return null;
        }
    }
}
