package com.welromex.ee.trans;

import com.welromex.ee.xtupdate.SaxonChange;
import com.welromex.ee.xtupdate.SaxonInsert;
import com.welromex.ee.xtupdate.SaxonRename;
import com.welromex.ee.xtupdate.SaxonUpdate;
import com.welromex.xsltextn.style.SaxonElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * The factory for extension instructions in the Saxon namespace under an EnterpriseConfiguration:
 * the update instructions saxon:modify, saxon:change, saxon:insert and saxon:rename, and the
 * instructions of the professional edition.
 */

public class SaxonElementFactoryEE extends SaxonElementFactory {

    @Override
    public Class<? extends StyleElement> getExtensionClass(String localname) {
        // These four names are resolved first, so they take precedence over any mapping of the
        // same name in the parent factory. Every other name is passed on unchanged.
        switch (localname) {
            case "modify":
                return SaxonUpdate.class;
            case "change":
                return SaxonChange.class;
            case "insert":
                return SaxonInsert.class;
            case "rename":
                return SaxonRename.class;
            default:
                return super.getExtensionClass(localname);
        }
    }
}
