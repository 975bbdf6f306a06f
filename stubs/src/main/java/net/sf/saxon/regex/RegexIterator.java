// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.regex;

import net.sf.saxon.om.SequenceIterator;

public interface RegexIterator extends SequenceIterator {

    /** True if the current item is a substring that matched the regex, false if it did not match. */
    boolean isMatching();

    /** The number of captured groups in the current match. */
    int getNumberOfGroups();

    /** The value of a captured group (0 for the whole match) in the current match, or null. */
    String getRegexGroup(int number);
}
