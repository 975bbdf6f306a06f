package com.welromex.xsltextn.pedigree;

/**
 * A map or array that knows where it sits in a tree of maps and arrays: a pedigree value is a
 * view of an ordinary map or array which remembers the map or array that contains it. Maps and
 * arrays reached through a pedigree value are themselves delivered as pedigree values, so the
 * path back to the root of the tree can always be followed.
 */
public interface PedigreeValue {

    /**
     * Get the map or array that contains this one
     *
     * @return the containing map or array, or null if this is the root of the tree
     */
    PedigreeValue getContainer();
}
