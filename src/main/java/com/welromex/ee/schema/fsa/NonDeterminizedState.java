package com.welromex.ee.schema.fsa;

import java.util.ArrayList;
import java.util.List;

/**
 * A state of a non-deterministic automaton, as built from a content model before determinization.
 * In addition to the edges of an {@link AutomatonState}, it can have lambda (empty) transitions
 * to other states.
 */

public class NonDeterminizedState extends AutomatonState {

    /**
     * The list is created lazily and stays null for a state with no lambda transitions.
     */
    private List<AutomatonState> lambdaTransitions = null;

    public NonDeterminizedState(FiniteStateMachine fsm) {
        super(fsm);
    }

    /**
     * Add a lambda transition (one that consumes no input) to another state
     * @param target the state reached by the lambda transition
     */

    public void addLambdaTransition(AutomatonState target) {
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList<>(4);
        }
        // A target is added at most once, so repeated calls leave a single transition.
        if (!lambdaTransitions.contains(target)) {
            lambdaTransitions.add(target);
        }
    }

    /**
     * Get the lambda transitions from this state
     * @return the list of states reachable by a lambda transition, or null if there are none
     */

    public List<AutomatonState> getLambdaTransitions() {
        return lambdaTransitions;
    }

    @Override
    public void displayLambdaTransitions() {
        // This is diagnostic output to standard error only.
        if (lambdaTransitions != null) {
            for (AutomatonState s : lambdaTransitions) {
                System.err.println("    lambda -> " + s.getStateNumber());
            }
        }
    }
}
