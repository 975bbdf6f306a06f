package com.welromex.config;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.LocalizerFactory;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.trans.XPathException;

/**
 * A LocalizerFactory that supplies the numberer for a language from a Java class registered for
 * that language (or for a language and country, such as fr-BE).
 */
public class JavaLocalizerFactory extends LocalizerFactory {

    private final Configuration config;

    /**
     * Class names of the numberers, keyed by language code or by language-COUNTRY
     */
    private final Map<String, String> localizationClasses = new HashMap<>();

    public JavaLocalizerFactory(Configuration config) {
        this.config = config;
    }

    /**
     * Register the Numberer class for a language
     *
     * @param language  the language code, optionally followed by "-" and a country code
     * @param className the name of a class implementing Numberer, with a public no-argument constructor
     */

    public void setLocalizationClass(String language, String className) {
        localizationClasses.put(language, className);
    }

    /**
     * Get a Numberer for a language: the class registered for language-country if there is one,
     * else the class registered for the language
     *
     * @param language the language code
     * @param country  the country code, or null
     * @return a new Numberer, or null if no class is registered or it cannot be instantiated
     */

    public Numberer getNumberer(String language, String country) {
        String className = null;
        if (country != null) {
            className = localizationClasses.get(language + "-" + country);
        }
        if (className == null) {
            className = localizationClasses.get(language);
        }
        if (className == null) {
            return null;
        }
        try {
            return (Numberer) config.getInstance(className, null);
        } catch (XPathException | ClassCastException e) {
            return null;
        }
    }
}
