package com.welromex.config.pe;

import com.welromex.xsltextn.style.Saxon6ElementFactory;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.sf.saxon.lib.DynamicLoader;
import net.sf.saxon.trans.XPathException;

/**
 * The DynamicLoader of a ProfessionalConfiguration. The classes of this product that the
 * configuration instantiates by name (the extension element factories) are made directly;
 * any other class is loaded by reflection as before.
 */

public class DynamicLoaderPE extends DynamicLoader {

    /**
     * Constructors of the known classes, keyed by class name
     */
    protected final Map<String, Supplier<Object>> knownClasses = new HashMap<>();

    public DynamicLoaderPE() {
        // The keys come from the classes' own names, so the map stays in step if a factory class
        // is renamed or moved.
        knownClasses.put(SaxonElementFactory.class.getName(), SaxonElementFactory::new);
        knownClasses.put(Saxon6ElementFactory.class.getName(), Saxon6ElementFactory::new);
    }

    @Override
    public Object getInstance(String className, ClassLoader classLoader) throws XPathException {
        Supplier<Object> known = knownClasses.get(className);
        // A name found here always gets a fresh instance from its constructor, and the class
        // loader argument is ignored; any other name falls through to reflective loading with that
        // loader.
        if (known != null) {
            return known.get();
        }
        return super.getInstance(className, classLoader);
    }
}
