package com.welromex.ee.stream;

import net.sf.saxon.om.Item;
import net.sf.saxon.regex.RegexIterator;

/**
 * A copy of the state of a regex iterator of xsl:analyze-string at one moment (whether the
 * current substring matched, and the captured groups), for use by the body of the instruction
 * when it is evaluated in another thread, where regex-group() must still give the values that it
 * gives in the thread that is iterating. The copy does not iterate any further.
 */
public class ManualRegexIterator implements RegexIterator {

    private final boolean matching;
    private final String[] groups;

    public ManualRegexIterator(RegexIterator base) {
        matching = base.isMatching();
        // When there is no match, n is 0: groups has a single null slot, and getNumberOfGroups()
        // gives 0.
        int n = matching ? base.getNumberOfGroups() : 0;
        groups = new String[n + 1];
        for (int i = 0; i <= n && matching; i++) {
            groups[i] = base.getRegexGroup(i);
        }
    }

    @Override
    public Item next() {
        // The copy is always at its end.
        return null;
    }

    @Override
    public boolean isMatching() {
        return matching;
    }

    @Override
    public int getNumberOfGroups() {
        return groups.length - 1;
    }

    @Override
    public String getRegexGroup(int number) {
        // A group number outside 0..getNumberOfGroups() gives null, not an exception.
        return number >= 0 && number < groups.length ? groups[number] : null;
    }
}
