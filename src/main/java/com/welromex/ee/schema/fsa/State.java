package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

import java.util.Iterator;

/**
 * A state of the finite state automaton used to validate element content: either a state of the
 * machine itself (an {@link AutomatonState}), or a transient state used during validation such as
 * a {@link CountingState} or the {@link SuffixState}.
 */

public interface State {

    /**
     * Get the transition for an element name
     * @param token the fingerprint of the element name
     * @param type the complex type whose content is being validated
     * @return the edge to follow, or null if the element is not allowed here
     */

    Edge getTransition(int token, UserComplexType type);

    /**
     * Ask whether the content may end in this state
     * @return true if this is a final state
     */

    boolean isFinalState();

    /**
     * List the elements allowed in this state, for use in error messages
     * @return a description of the allowed elements
     */

    CharSequence listAllowedElements();

    /**
     * Get the edges whose term is a wildcard
     * @return the wildcard edges (possibly an empty array)
     */

    Edge[] getWildcardEdges();

    /**
     * Get all the edges leaving this state
     * @return an iterator over the edges
     */

    Iterator<Edge> getEdges();
}
