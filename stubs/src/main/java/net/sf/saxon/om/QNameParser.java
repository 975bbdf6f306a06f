// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class QNameParser {

    private final NamespaceResolver resolver;

    public QNameParser(NamespaceResolver resolver) {
        this.resolver = resolver;
    }

    public StructuredQName parse(CharSequence lexicalName, String defaultNS) throws XPathException {
        String s = lexicalName.toString().trim();
        if (s.startsWith("Q{")) {
            return StructuredQName.fromEQName(s);
        }
        String[] parts;
        try {
            parts = NameChecker.getQNameParts(s);
        } catch (QNameException e) {
            // Saxon lets a caller change these error codes; here they are fixed.
            throw new XPathException(e.getMessage(), "XPST0003");
        }
        if (parts[0].isEmpty()) {
            return new StructuredQName("", defaultNS, parts[1]);
        }
        String uri = resolver.getURIForPrefix(parts[0], false);
        if (uri == null) {
            throw new XPathException("Namespace prefix '" + parts[0] + "' has not been declared", "XPST0081");
        }
        return new StructuredQName(parts[0], uri, parts[1]);
    }
}
