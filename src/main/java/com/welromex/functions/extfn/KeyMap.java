/*
 * Exposes a range of a key index as a map. The key name is resolved to a key definition set, which
 * checkKeyDefinition requires to be a range key with codepoint collation and string-typed values.
 * The key manager then supplies the index for the given document's tree. The returned RangeKey is
 * built over the index's underlying sorted map together with the optional min and max strings. The
 * checks run before the index is obtained, so a bad definition fails without building an index.
 */
package com.welromex.functions.extfn;

import java.util.TreeMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.RangeKey;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyIndex;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.StringValue;

/**
 * Implement the key-map function
 */

public class KeyMap extends SystemFunction {

    @Override
    public MapItem call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue keyName = (StringValue)arguments[0].head();
        NodeInfo doc = (NodeInfo)arguments[1].head();
        StringValue min = (StringValue)arguments[2].head();
        StringValue max = (StringValue)arguments[3].head();

        TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
        String lex = keyName.getStringValue();
        // The lexical name is resolved against the namespaces of the retained static context, so a
        // prefixed key name needs that prefix in scope there.
        StructuredQName keyQName = StructuredQName.fromLexicalQName(lex, false, true, getRetainedStaticContext());
        KeyManager keyManager = getRetainedStaticContext().getPackageData().getKeyManager();
        KeyDefinitionSet kds = keyManager.getKeyDefinitionSet(keyQName);
        if (kds == null) {
            throw new XPathException("Key definition " + keyName.getStringValue() + " not found");
        }
        checkKeyDefinition(th, kds, keyName.getStringValue());
        // An empty min or max argument is passed on to RangeKey as null.
        String minS = min==null ? null : min.getStringValue();
        String maxS = max==null ? null : max.getStringValue();
        KeyIndex index = keyManager.obtainIndex(kds, doc.getTreeInfo(), context);
        // The underlying map is cast to TreeMap, so its keys are held in sorted order for the min
        // and max bounds to select from.
        return new RangeKey(minS, maxS, (TreeMap)index.getUnderlyingMap());
    }

    private static void checkKeyDefinition(TypeHierarchy th, KeyDefinitionSet kds, String keyName) throws XPathException {
        // A missing collation name or the codepoint collation URI is accepted; any other collation
        // is rejected.
        if (!(kds.getCollationName()==null || kds.getCollationName().equals("http://www.w3.org/2005/xpath-functions/collation/codepoint"))) {
            throw new XPathException("Key definition " + keyName + " does not use codepoint collation");
        }
        if (!kds.isRangeKey()) {
            throw new XPathException("Key definition " + keyName + " is not defined as a range key");
        }
        for (KeyDefinition def : kds.getKeyDefinitions()) {
            ItemType it = def.getUse().getItemType();
            // The use expression of every definition in the set must yield untyped atomic,
            // xs:string or a subtype of string. A definition whose values are, for example,
            // xs:integer fails here.
            if (!(it == BuiltInAtomicType.UNTYPED_ATOMIC || it == BuiltInAtomicType.STRING || th.isSubType(it, BuiltInAtomicType.STRING))) {
                throw new XPathException("Key definition " + keyName + " has non-string key values");
            }
        }
    }

}
