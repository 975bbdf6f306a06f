package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

import java.util.Collections;
import java.util.Iterator;

/**
 * The state entered once an element has matched a suffix open content wildcard: from then on only
 * further elements matching the open content wildcard are allowed, and the content may end.
 */

public final class SuffixState implements State {

    /**
     * One shared instance serves every automaton, since this state holds no data of its own.
     */
    private static final SuffixState THE_INSTANCE = new SuffixState();

    public static SuffixState getInstance() {
        return THE_INSTANCE;
    }

    private SuffixState() {}

    @Override
    public Edge getTransition(int token, UserComplexType type) {
        // No content-model element may follow suffix open content.
        return null;
    }

    @Override
    public boolean isFinalState() {
        return true;
    }

    @Override
    public CharSequence listAllowedElements() {
        return "Only elements matching the open content wildcard are allowed at this position";
    }

    @Override
    public Edge[] getWildcardEdges() {
        return AutomatonState.EMPTY_EDGE_ARRAY;
    }

    @Override
    public Iterator<Edge> getEdges() {
        return Collections.emptyIterator();
    }
}
