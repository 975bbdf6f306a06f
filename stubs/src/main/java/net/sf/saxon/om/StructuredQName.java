// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class StructuredQName {

    private final String prefix;
    private final String uri;
    private final String localName;

    public StructuredQName(String prefix, String uri, String localName) {
        this.prefix = prefix == null ? "" : prefix;
        this.uri = uri == null ? "" : uri;
        this.localName = localName;
    }

    public static StructuredQName fromClarkName(String expandedName) {
        if (expandedName.startsWith("{")) {
            // A '{' without a matching '}' ends in StringIndexOutOfBoundsException in this stub,
            // where the engine throws IllegalArgumentException.
            int end = expandedName.indexOf('}');
            return new StructuredQName("", expandedName.substring(1, end), expandedName.substring(end + 1));
        }
        return new StructuredQName("", "", expandedName);
    }

    public static StructuredQName fromEQName(CharSequence eqName) {
        String s = eqName.toString().trim();
        if (s.startsWith("Q{")) {
            int end = s.indexOf('}');
            return new StructuredQName("", s.substring(2, end), s.substring(end + 1));
        }
        return fromClarkName(s);
    }

    public static StructuredQName fromLexicalQName(CharSequence lexicalName, boolean useDefault,
                                                   boolean allowEQName, NamespaceResolver resolver)
            throws XPathException {
        String s = lexicalName.toString().trim();
        if (allowEQName && s.startsWith("Q{")) {
            return fromEQName(s);
        }
        String[] parts;
        try {
            parts = NameChecker.getQNameParts(s);
        } catch (QNameException e) {
            throw new XPathException(e.getMessage(), "FOCA0002");
        }
        String uri = resolver.getURIForPrefix(parts[0], useDefault);
        if (uri == null) {
            throw new XPathException("Namespace prefix '" + parts[0] + "' has not been declared", "FONS0004");
        }
        return new StructuredQName(parts[0], uri, parts[1]);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }

    public StructuredQName getStructuredQName() {
        return this;
    }

    public boolean hasURI(String uri) {
        return this.uri.equals(uri);
    }

    public String getDisplayName() {
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    public String getClarkName() {
        return uri.isEmpty() ? localName : "{" + uri + "}" + localName;
    }

    public String getEQName() {
        return "Q{" + uri + "}" + localName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StructuredQName
                && localName.equals(((StructuredQName) other).localName)
                && uri.equals(((StructuredQName) other).uri);
    }

    @Override
    public int hashCode() {
        return localName.hashCode() ^ uri.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
