// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.regex;

import net.sf.saxon.om.SequenceIterator;

public interface RegexIterator extends SequenceIterator {
}
