package com.welromex.ee.schema.fsa;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * A state of a deterministic automaton. During determinization the state remembers its provenance:
 * the set of numbers of the states of the non-deterministic automaton that it stands for.
 */

public class DeterminizedState extends AutomatonState {

    /**
     * This is non-null only while determinizing, and reachableStates needs it to be set.
     */
    private IntSet provenance;

    public DeterminizedState(FiniteStateMachine fsm) {
        super(fsm);
    }

    /**
     * Set the states of the non-deterministic automaton that this state represents
     * @param provenance the set of state numbers, or null once determinization is finished
     */

    public void setProvenance(IntSet provenance) {
        this.provenance = provenance;
    }

    public IntSet getProvenance() {
        return provenance;
    }

    /**
     * Get the states of the non-deterministic automaton reachable from the states in the provenance
     * of this state by a transition on a given term within a given particle
     * @param pair the term and particle
     * @param nfsa the non-deterministic automaton
     * @return the set of states reached (empty if there are none)
     */

    Set<AutomatonState> reachableStates(FiniteStateMachine.TermParticlePair pair, FiniteStateMachine nfsa) {
        Set<AutomatonState> result = new HashSet<>();
        for (IntIterator it = provenance.iterator(); it.hasNext(); ) {
            AutomatonState s = nfsa.getState(it.next());
            // The max-occurs pseudo-term follows the max transition of each state, whatever the
            // particle.
            if (pair.term instanceof Edge.MaxOccursTerm) {
                if (s.getMaxTransition() != null) {
                    result.add(s.getMaxTransition().getTargetState());
                }
            } else {
                Edge e = s.getEdge(pair.term);
                // An edge on the same term but from a different particle does not count.
                if (e != null && e.getParticle() == pair.particle) {
                    result.add(e.getTargetState());
                }
            }
        }
        return result;
    }
}
