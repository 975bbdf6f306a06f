// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.util.Set;

import net.sf.saxon.event.Receiver;

/**
 * Indentation for the html and xhtml methods: inline elements are treated like text, and the
 * content of pre, script, style and textarea is left as it stands.
 */
public class HTMLIndenter extends XMLIndenter {

    private static final Set<String> INLINE = Set.of(
            "a", "abbr", "acronym", "b", "bdo", "big", "br", "button", "cite", "code", "dfn", "em", "font",
            "i", "img", "input", "kbd", "label", "q", "s", "samp", "select", "small", "span", "strike",
            "strong", "sub", "sup", "textarea", "tt", "u", "var");

    private static final Set<String> FORMATTED = Set.of("pre", "script", "style", "textarea", "title", "xmp");

    private final String method;

    public HTMLIndenter(Receiver next, String method) {
        super(next);
        this.method = method;
    }

    private String caseFold(String localName) {
        return "html".equals(method) ? localName.toLowerCase() : localName;
    }

    @Override
    protected boolean isInline(String localName) {
        return INLINE.contains(caseFold(localName));
    }

    @Override
    protected boolean isFormatted(String localName) {
        return FORMATTED.contains(caseFold(localName));
    }
}
