// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.io.File;

public class DocumentKey {
    public static String normalizeURI(String uri) {
        if (uri == null) {
            return null;
        }
        if (uri.startsWith("FILE:")) {
            uri = "file:" + uri.substring(5);
        }
        if (uri.startsWith("file:")) {
            if (uri.startsWith("file:///")) {
                uri = "file:/" + uri.substring(8);
            }
            if (File.separatorChar == '\\') {
                uri = uri.toLowerCase().replace('\\', '/');
            }
        }
        return uri;
    }
}
