/*
 * Splits a string argument into a lazily produced sequence of one-character strings, iterating
 * over its Unicode code points and rebuilding each one as one or two UTF-16 units.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.serialize.charcode.UTF16CharacterSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

/**
 * This extension function returns a sequence containing all the characters in a String,
 * one string per character, keeping UTF-16 surrogate pairs together as required.
 */
public class CharactersFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue in = (StringValue) arguments[0].head();
        // The iterator yields each code point as an Int64Value, with surrogate pairs already
        // combined into one value.
        SequenceIterator iter = new StringValue.CharacterIterator(in.getStringValueCS());
        ItemMappingIterator mapper = new ItemMappingIterator(iter, code -> {
            FastStringBuffer buff = new FastStringBuffer(2);
            final int ch = (int) ((Int64Value) code).longValue();
            // Code points above 65535 need two UTF-16 units; for 0x1F600 this gives a high unit of
            // 0xD83D and a low unit of 0xDE00.
            if (ch > 65535) {
                buff.cat(UTF16CharacterSet.highSurrogate(ch)).cat(UTF16CharacterSet.lowSurrogate(ch));
            } else {
                buff.cat((char) ch);
            }
            return new StringValue(buff);
        });
        // The mapping runs only as the caller reads items, not all at once here.
        return new LazySequence(mapper);
    }

}
