package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.config.StandardSchemaResolver;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A SchemaURIResolver that locates schema documents (for xs:include, xs:import, xs:redefine and
 * xs:override) by calling a DOM LSResourceResolver, as supplied by the application to the JAXP
 * SchemaFactory. A location that the LSResourceResolver does not resolve is resolved in the
 * standard way.
 */

public class LSSchemaResolver implements SchemaURIResolver {

    private final LSResourceResolver resolver;
    private EnterpriseConfiguration config;

    public LSSchemaResolver(LSResourceResolver resolver, EnterpriseConfiguration config) {
        this.resolver = resolver;
        this.config = config;
    }

    @Override
    public void setConfiguration(Configuration config) {
        this.config = (EnterpriseConfiguration) config;
    }

    @Override
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        // The result has one entry per location, in the same order. An entry is null when neither
        // resolver finds the location.
        Source[] sources = new Source[locations.length];
        for (int i = 0; i < locations.length; i++) {
            // The resource type is the XML Schema namespace URI. No public id is passed; the
            // location is passed as the system id.
            LSInput input = resolver.resolveResource(NamespaceConstant.SCHEMA, targetNamespace, null, locations[i], baseURI);
            if (input == null) {
                // A new standard resolver is made for each location the LSResourceResolver leaves
                // unresolved, and asked for that one location only.
                Source[] standard = new StandardSchemaResolver(config).resolve(targetNamespace, baseURI, new String[]{locations[i]});
                sources[i] = standard == null || standard.length == 0 ? null : standard[0];
            } else {
                StreamSource source = new StreamSource();
                // The character stream takes precedence over the byte stream, and the byte stream
                // over the string data. If none is set, the source carries only its system id.
                if (input.getCharacterStream() != null) {
                    source.setReader(input.getCharacterStream());
                } else if (input.getByteStream() != null) {
                    source.setInputStream(input.getByteStream());
                } else if (input.getStringData() != null) {
                    source.setReader(new StringReader(input.getStringData()));
                }
                source.setPublicId(input.getPublicId());
                // Falls back to the requested location, so the document still has a system id to
                // serve as its base URI.
                source.setSystemId(input.getSystemId() != null ? input.getSystemId() : locations[i]);
                sources[i] = source;
            }
        }
        return sources;
    }
}
