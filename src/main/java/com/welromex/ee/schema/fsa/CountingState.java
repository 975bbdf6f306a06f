package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.UserComplexType;

import java.util.Iterator;

import net.sf.saxon.type.ValidationException;

/**
 * A transient state used during validation: an {@link AutomatonState} that has occurrence limits,
 * together with the number of times its counted term has been matched so far.
 */

public final class CountingState implements State {

    private final AutomatonState state;
    private final int count;

    public CountingState(AutomatonState state, int count) {
        this.state = state;
        this.count = count;
    }

    public AutomatonState getState() {
        return state;
    }

    public int getCount() {
        return count;
    }

    /**
     * Get the state reached when the counter of this state takes a new value
     * @param newCount the new number of occurrences
     * @return the new state: a counting state for the same automaton state, or the state after
     * the maximum once it is reached
     * @throws ValidationException if the maximum is exceeded
     */

    State advance(int newCount) throws ValidationException {
        int max = state.getMaxOccurs();
        // Exceeding a finite maximum fails at once. For example, with maxOccurs 3 the fourth match
        // throws.
        if (max != Particle.UNBOUNDED && newCount > max) {
            throw Edge.occurrenceError("Too many repetitions: the content model allows at most " + max);
        }
        // With minOccurs 2 and no maximum, the counts run 1, 2, 2, 2, and so on. This keeps the
        // number of distinct counting states finite.
        if (max == Particle.UNBOUNDED && newCount > state.getMinOccurs()) {
            // with no upper limit, occurrences beyond the minimum need not be told apart
            newCount = Math.max(state.getMinOccurs(), count);
        }
        // Reaching the maximum leaves through the max transition. Without one, the count stays at
        // the maximum and a further match fails.
        if (max != Particle.UNBOUNDED && newCount == max && state.getMaxTransition() != null) {
            AutomatonState next = state.getMaxTransition().getTargetState();
            return next.requiresCounter() ? new CountingState(next, 0) : next;
        }
        return new CountingState(state, newCount);
    }

    /**
     * Check that the minimum number of occurrences has been reached before leaving this state
     * @throws ValidationException if it has not
     */

    void checkMinimum() throws ValidationException {
        if (count < state.getMinOccurs()) {
            throw Edge.occurrenceError("Too few repetitions: the content model requires at least " + state.getMinOccurs());
        }
    }

    @Override
    public Edge getTransition(int token, UserComplexType type) {
        return state.getTransition(token, type);
    }

    @Override
    public boolean isFinalState() {
        // The content may end here only once the minimum has been met.
        return state.isConditionallyFinalState() && count >= state.getMinOccurs();
    }

    @Override
    public CharSequence listAllowedElements() {
        return state.listAllowedElements();
    }

    @Override
    public Edge[] getWildcardEdges() {
        return state.getWildcardEdges();
    }

    @Override
    public Iterator<Edge> getEdges() {
        return state.getEdges();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality means the same automaton state, compared by identity, with the same count, so
        // equal counting states are recognized in hashed collections.
        return obj instanceof CountingState && ((CountingState) obj).state == state && ((CountingState) obj).count == count;
    }

    @Override
    public int hashCode() {
        return state.hashCode() ^ count;
    }
}
