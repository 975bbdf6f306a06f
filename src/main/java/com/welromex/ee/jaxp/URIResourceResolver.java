package com.welromex.ee.jaxp;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A JAXP URIResolver that resolves URIs by delegating to a DOM LSResourceResolver, as supplied
 * to the SchemaFactory by the application.
 */

public class URIResourceResolver implements URIResolver {

    private final LSResourceResolver resolver;

    public URIResourceResolver(LSResourceResolver resolver) {
        this.resolver = resolver;
    }

    public LSResourceResolver getLSResourceResolver() {
        return resolver;
    }

    /**
     * Resolve a URI through the LSResourceResolver
     *
     * @param href the relative URI
     * @param base the base URI
     * @return a Source for the resource, or null if the LSResourceResolver does not resolve it
     */

    @Override
    public Source resolve(String href, String base) {
        // The type argument is the XML type URI. A URIResolver has no namespace or public id to
        // offer, so both are passed as null.
        LSInput input = resolver.resolveResource("http://www.w3.org/TR/REC-xml", null, null, href, base);
        if (input == null) {
            return null;
        }
        StreamSource source = new StreamSource();
        // A character stream takes precedence over a byte stream, and a byte stream over string
        // data. If none is set, the source carries only a system id and the resource is read from
        // that.
        if (input.getCharacterStream() != null) {
            source.setReader(input.getCharacterStream());
        } else if (input.getByteStream() != null) {
            source.setInputStream(input.getByteStream());
        } else if (input.getStringData() != null) {
            source.setReader(new StringReader(input.getStringData()));
        }
        source.setPublicId(input.getPublicId());
        // When the input has no system id, href is used as given, without resolving it against
        // base.
        source.setSystemId(input.getSystemId() != null ? input.getSystemId() : href);
        return source;
    }
}
