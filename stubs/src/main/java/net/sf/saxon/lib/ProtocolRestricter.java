// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Makes a test on URIs from a JAXP access-external value: "all", "" (none), or a comma-separated
 * list of protocols (a protocol such as "jar:file" names the outer and inner schemes).
 */
public final class ProtocolRestricter {

    private ProtocolRestricter() {
    }

    public static Predicate<URI> make(String value) {
        String v = value.trim();
        if (v.equals("all")) {
            return uri -> true;
        }
        List<String> allowed = new ArrayList<>();
        for (String token : v.split(",")) {
            String t = token.trim().toLowerCase();
            if (!t.isEmpty()) {
                allowed.add(t);
            }
        }
        return uri -> {
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            scheme = scheme.toLowerCase();
            if (scheme.equals("jar")) {
                String inner = uri.getSchemeSpecificPart();
                int colon = inner.indexOf(':');
                if (colon > 0 && allowed.contains("jar:" + inner.substring(0, colon).toLowerCase())) {
                    return true;
                }
            }
            return allowed.contains(scheme);
        };
    }
}
