package com.welromex.xsltextn;

import net.sf.saxon.style.StyleElement;

/**
 * Interface ExtensionElementFactory. A class that implements this interface supplies the
 * extension instructions for one namespace: it is registered with the configuration against
 * the namespace URI, and the stylesheet tree builder asks it for the class of each element
 * in that namespace.
 */
public interface ExtensionElementFactory {

    /**
     * Identify the class to be used for stylesheet elements with a given local name.
     * The returned class must extend {@link StyleElement} and have a public no-argument
     * constructor.
     *
     * @param localname the local name of the element
     * @return the class implementing the extension instruction, or null if this factory has
     *         no element of that name
     */
    Class<? extends StyleElement> getExtensionClass(String localname);
}
