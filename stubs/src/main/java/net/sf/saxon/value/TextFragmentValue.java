// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;

/**
 * A document node holding a single text node.
 */
public class TextFragmentValue {

    private TextFragmentValue() {
    }

    public static NodeInfo makeTextFragment(Configuration config, CharSequence value, String baseURI) {
        // Always throws, unlike Saxon, which builds the document node.
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
