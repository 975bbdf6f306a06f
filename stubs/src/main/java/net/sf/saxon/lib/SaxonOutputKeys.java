// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.util.Properties;

public final class SaxonOutputKeys {

    private SaxonOutputKeys() {
    }

    /**
     * For the html method: html-version if set, else version, else 5.0.
     */
    public static boolean isHtmlVersion5(Properties properties) {
        String v = properties.getProperty("html-version");
        if (v == null) {
            v = properties.getProperty("version");
        }
        return v == null || v.trim().startsWith("5");
    }

    /**
     * For the xhtml method: only an html-version of 5 selects HTML5.
     */
    public static boolean isXhtmlHtmlVersion5(Properties properties) {
        String v = properties.getProperty("html-version");
        return v != null && v.trim().startsWith("5");
    }
}
