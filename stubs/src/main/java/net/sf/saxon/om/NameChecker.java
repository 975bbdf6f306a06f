// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public abstract class NameChecker {

    private static boolean isNCNameStartChar(int c) {
        return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
                || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
                || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
                || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
                || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    private static boolean isNCNameChar(int c) {
        return isNCNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
                || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    public static boolean isValidNCName(CharSequence name) {
        String s = name.toString();
        if (s.isEmpty() || !isNCNameStartChar(s.codePointAt(0))) {
            return false;
        }
        return s.codePoints().skip(1).allMatch(NameChecker::isNCNameChar);
    }

    public static boolean isValidNmtoken(CharSequence token) {
        String s = token.toString();
        return !s.isEmpty() && s.codePoints().allMatch(c -> c == ':' || isNCNameChar(c));
    }

    public static String[] getQNameParts(CharSequence qname) throws QNameException {
        String s = qname.toString();
        int colon = s.indexOf(':');
        if (colon < 0) {
            if (!isValidNCName(s)) {
                throw new QNameException("Invalid QName {" + s + "}");
            }
            return new String[]{"", s};
        }
        String prefix = s.substring(0, colon);
        String local = s.substring(colon + 1);
        if (!isValidNCName(prefix) || !isValidNCName(local)) {
            throw new QNameException("Invalid QName {" + s + "}");
        }
        return new String[]{prefix, local};
    }
}
