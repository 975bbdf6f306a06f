// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Predicate;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;

/**
 * Resolves a URI against a base URI and returns a StreamSource for the result.
 */
public class StandardURIResolver implements URIResolver {

    private final Configuration config;
    private Predicate<URI> allowedUriTest = uri -> true;

    public StandardURIResolver(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setAllowedUriTest(Predicate<URI> test) {
        this.allowedUriTest = test;
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        URI absolute;
        try {
            URI relative = new URI(href);
            absolute = (base == null || base.isEmpty() || relative.isAbsolute()) ? relative : new URI(base).resolve(relative);
        } catch (URISyntaxException e) {
            throw new TransformerException("Invalid URI " + href + ": " + e.getMessage());
        }
        if (!allowedUriTest.test(absolute)) {
            throw new TransformerException("URI scheme '" + absolute.getScheme() + "' has been disallowed");
        }
        return new StreamSource(absolute.toString());
    }
}
