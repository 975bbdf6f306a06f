// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon;

import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XsltController;

import java.util.HashMap;
import java.util.Map;

/** A compiled stylesheet, ready to be run by an XsltController. */
public class PreparedStylesheet extends Executable {

    private final Map<String, PreparedStylesheet> nextStylesheetCache = new HashMap<>();
    private SerializationProperties declaredSerializationProperties = new SerializationProperties();

    public PreparedStylesheet(Configuration config, StylesheetPackage topLevelPackage) {
        super(config);
        setTopLevelPackage(topLevelPackage);
    }

    @Override
    public StylesheetPackage getTopLevelPackage() {
        return (StylesheetPackage) super.getTopLevelPackage();
    }

    public XsltController newController() {
        return new XsltController(getConfiguration(), this);
    }

    public SerializationProperties getDeclaredSerializationProperties() {
        return declaredSerializationProperties;
    }

    /**
     * Keyed here on the two strings as given, while Saxon resolves href against baseURI and keys
     * on that absolute URI.
     */
    public PreparedStylesheet getCachedStylesheet(String href, String baseURI) {
        return nextStylesheetCache.get(baseURI + "#" + href);
    }

    public void putCachedStylesheet(String href, String baseURI, PreparedStylesheet pss) {
        nextStylesheetCache.put(baseURI + "#" + href, pss);
    }
}
