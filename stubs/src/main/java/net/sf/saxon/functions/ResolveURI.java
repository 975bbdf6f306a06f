// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import java.net.URI;
import java.net.URISyntaxException;

// fn:resolve-uri; only the static helper is used here.
public class ResolveURI {

    // Resolves a relative URI against a base (the relative URI unchanged if there is no base).
    public static URI makeAbsolute(String relativeURI, String base) throws URISyntaxException {
        URI relative = new URI(relativeURI.trim().replace(" ", "%20"));
        if (base == null || relative.isAbsolute()) {
            return relative;
        }
        URI baseURI = new URI(base.replace(" ", "%20"));
        if (baseURI.isOpaque()) {
            throw new URISyntaxException(base, "Base URI is not hierarchical");
        }
        return baseURI.resolve(relative);
    }
}
