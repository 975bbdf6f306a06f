package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.PedigreeValue;

import net.sf.saxon.om.Item;

/**
 * Extension functions in the vendor namespace http://saxon.sf.net/ that are implemented as
 * static methods and called through the Java extension binding, alongside the functions of the
 * vendor function set.
 */
public class Extensions {

    /**
     * Implement saxon:pedigree(): get the map or array that contains a map or array found by a
     * search of a tree of maps and arrays (such as saxon:map-search()), so that the path from the
     * item back to the root of the tree can be followed.
     *
     * @param value a map or array
     * @return the containing map or array, or null (the empty sequence) if the value is the root
     *         of the tree or was not obtained by such a search
     */
    public static Item pedigree(Item value) {
        // Only a value produced by such a search carries a container. Any other item yields null,
        // which the extension binding returns as the empty sequence.
        if (value instanceof PedigreeValue) {
            return (Item) ((PedigreeValue) value).getContainer();
        }
        return null;
    }
}
