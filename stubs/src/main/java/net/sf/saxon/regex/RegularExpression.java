// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.regex;

import java.util.function.Function;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.StringValue;

public interface RegularExpression {

    boolean matches(CharSequence input);

    AtomicIterator<StringValue> tokenize(CharSequence input);

    CharSequence replaceWith(CharSequence input, Function<CharSequence, CharSequence> replacement) throws XPathException;
}
