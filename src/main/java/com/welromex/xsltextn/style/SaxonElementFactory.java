package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * The factory for extension instructions in the Saxon namespace http://saxon.sf.net/:
 * saxon:assign, saxon:deep-update, saxon:do and saxon:while.
 */
public class SaxonElementFactory implements ExtensionElementFactory {

    @Override
    public Class<? extends StyleElement> getExtensionClass(String localname) {
        // Names are matched exactly, case included.
        switch (localname) {
            case "assign":
                return SaxonAssign.class;
            case "deep-update":
                return SaxonDeepUpdate.class;
            case "do":
                return SaxonDo.class;
            case "while":
                return SaxonWhile.class;
            // An unknown local name gives null, so no extension class is found for it.
            default:
                return null;
        }
    }
}
