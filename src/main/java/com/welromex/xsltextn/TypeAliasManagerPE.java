package com.welromex.xsltextn;

import net.sf.saxon.trans.TypeAliasManager;

/**
 * The Professional Edition (PE) type alias manager. The licensed configuration uses it to hold
 * the type aliases declared with saxon:item-type (XSLT) and "declare type" (XQuery), so that
 * later references to an alias name resolve to the declared item type.
 */
public class TypeAliasManagerPE extends TypeAliasManager {

    /**
     * Create an empty type alias manager
     */

    public TypeAliasManagerPE() {
    }
}
