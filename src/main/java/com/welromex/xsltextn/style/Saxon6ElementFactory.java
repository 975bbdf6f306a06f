package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * The factory for extension instructions in the older namespace http://icl.com/saxon, kept so
 * that stylesheets written for it still run: saxon:assign and saxon:while, which behave as
 * their equivalents in the current Saxon namespace.
 */
public class Saxon6ElementFactory implements ExtensionElementFactory {

    @Override
    public Class<? extends StyleElement> getExtensionClass(String localname) {
        switch (localname) {
            case "assign":
                // The same classes serve both namespaces.
                return SaxonAssign.class;
            case "while":
                return SaxonWhile.class;
            // Any other name, including deep-update and do, gives null: this namespace has no such
            // instruction.
            default:
                return null;
        }
    }
}
