// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.io.InputStream;

import net.sf.saxon.Configuration;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves well-known entities to copies held as resources on the class path, if present.
 */
public class StandardEntityResolver implements EntityResolver {

    private final Configuration config;

    public StandardEntityResolver(Configuration config) {
        this.config = config;
    }

    /**
     * Look for a class-path resource named by the last segment of the system ID; null if there is none.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        if (systemId == null) {
            return null;
        }
        // Any system ID is tried here by its last segment; Saxon's resolver looks only in a table
        // of known IDs.
        String name = systemId.substring(systemId.lastIndexOf('/') + 1);
        InputSource is = fetch(name, config);
        if (is != null) {
            is.setPublicId(publicId);
        }
        return is;
    }

    /**
     * Get a resource from the class path as an InputSource, or null if it is not there.
     */
    public static InputSource fetch(String resourceName, Configuration config) {
        ClassLoader loader = StandardEntityResolver.class.getClassLoader();
        InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resourceName)
                : loader.getResourceAsStream(resourceName);
        if (in == null) {
            return null;
        }
        InputSource is = new InputSource(in);
        java.net.URL url = loader == null ? ClassLoader.getSystemResource(resourceName) : loader.getResource(resourceName);
        if (url != null) {
            is.setSystemId(url.toString());
        }
        return is;
    }
}
