package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.SequenceModelGroup;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.lib.Logger;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.jiter.MonoIterator;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntRangeSet;
import net.sf.saxon.z.IntSet;

/**
 * The FiniteStateMachine object comprises a set of states and transitions, together
 * with an initial state
 */

public class FiniteStateMachine {

    private int statesUsed = 0;
    private AutomatonState initialState;
    private AutomatonState[] states = new AutomatonState[20];
    private Set<TermParticlePair> alphabet = new HashSet<TermParticlePair>(20);
    private Wildcard openContentWildcard = null;
    private boolean openContentInterleaved = false;
    private UserComplexType complexType;

    protected static class TermParticlePair {
        public Term term;
        public Particle particle;

        TermParticlePair(Term t, Particle p) {
            term = t;
            particle = p;
        }

        @Override
        public boolean equals(Object obj) {
            // Identity comparison: two pairs are equal only when they hold the same Term and
            // Particle objects, so the alphabet keeps one entry for each distinct pair.
            return obj instanceof TermParticlePair &&
                    term == ((TermParticlePair) obj).term &&
                    particle == ((TermParticlePair) obj).particle;
        }

        @Override
        public int hashCode() {
            return term.hashCode() ^ particle.hashCode();
        }
    }

     /**
     * Create a FiniteStateMachine
     *
     * @param type the type whose content model this represents
     * @param determinized "true" if the state machine will be determinized, else "false" if it will be
     * evaluated in parallel
     */

    public FiniteStateMachine(UserComplexType type, boolean determinized) {
        complexType = type;
        if (determinized) {
            initialState = new DeterminizedState(this);
        } else {
            initialState = new NonDeterminizedState(this);
        }
    }

    /**
     * Allocate a state number to a state
     *
     * @param state the state to which the state number is allocated
     */

    void allocateStateNumber(AutomatonState state) {
        // Grows by doubling once the array is full. statesUsed is at least the current length
        // here, never zero, so the new array is always larger.
        if (statesUsed > states.length - 1) {
            states = Arrays.copyOf(states, statesUsed * 2);
        }
        states[statesUsed] = state;
        // A state's number is its index in states, and numbers are given in creation order.
        state.stateNumber = statesUsed++;
    }

    public UserComplexType getComplexType() {
        return complexType;
    }

    /**
     * Get the number of states in the state machine
     *
     * @return the number of states
     */

    public int getNumberOfStates() {
        return statesUsed;
    }

    /**
     * Get the initial state
     *
     * @return the initial state
     */

    public AutomatonState getInitialState() {
        return initialState;
    }

    /**
     * Set the initial state.
     *
     * @param initialState the new initial state
     */

    public void setInitialState(AutomatonState initialState) {
        this.initialState = initialState;
    }

    /**
     * Get a state, by number
     *
     * @param number the state number
     * @return the state whose number is given
     */

    public AutomatonState getState(int number) {
        return states[number];
    }

    /**
     * Set open content wildcard.
     *
     * @param wildcard    the wildcard for use for unmatched parts of the input
     * @param interleaved if true, input content not matched by the FSA is allowed anywhere in the input;
     *                    if false, unmatched content is allowed only at the start or end.
     */

    public void setOpenContentWildcard(Wildcard wildcard, boolean interleaved) {
        openContentWildcard = wildcard;
        openContentInterleaved = interleaved;
    }

    /**
     * Compile a particle
     *
     * @param compiler     the schema compiler
     * @param particle     the particle to compile
     * @param endState     the state following reading the particle
     * @param subjectType  complex type used for registering element declarations
     * @param machine      for which the compilation is
     * @return the startstate for the particle
     * @throws SchemaException
     *                 if the particle is not correct
     */

    public static NonDeterminizedState compileParticle(
            SchemaCompiler compiler,
            final Particle particle,
            final NonDeterminizedState endState,
            final UserComplexType subjectType,
            final FiniteStateMachine machine)
            throws SchemaException, MissingComponentException {

        NonDeterminizedState n = endState;
        int max = particle.getMaxOccurs();
        int min = particle.getMinOccurs();
        // Counting is used only for an element or wildcard term with a real repetition; every
        // other case expands the particle into one copy of the term per occurrence. A vulnerable
        // particle with min != max also expands, since one counter could not tell which repetition
        // an element belongs to.
        if (!(particle.getTerm() instanceof ElementDecl) && !(particle.getTerm() instanceof Wildcard) ||
                (min <= 1 && max <= 1 ||
                        (min != max && particle.isVulnerable()))) {

            // limits[0] caps minOccurs and limits[1] caps maxOccurs; beyond limits[1] the particle
            // becomes unbounded, which accepts a superset of the declared content.
            int[] limits = compiler.getOccurrenceLimits();
            if (max > limits[1]) {
                compiler.warning("maxOccurs value of " + max + " treated as unbounded", subjectType);
                max = Particle.UNBOUNDED;
            }
            if (min > limits[0]) {
                compiler.warning("minOccurs value of " + min + " treated as " + limits[0], subjectType);
                min = limits[0];
            }

            // Unbounded: t is a loop state that returns to b by lambda, and b also leaves to n,
            // giving zero or more copies. The min loop below then prefixes the mandatory copies,
            // so min=2, max=-1 yields term, term, then the loop.
            if (max == Particle.UNBOUNDED) {
                NonDeterminizedState t = new NonDeterminizedState(machine);
                NonDeterminizedState b = compileTerm(compiler, particle, t, subjectType, machine);
                b.addLambdaTransition(n);
                t.addLambdaTransition(b);
                n = b;
            } else if (!(particle.getTerm() instanceof AllModelGroup)) {
                // Optional copies are chained back from the end, each with a lambda exit to
                // endState. For min=1, max=3 this builds two optional copies, then one mandatory
                // copy in front of them.
                int count = max - min;
                for (int i = 0; i < count; i++) {
                    NonDeterminizedState b = compileTerm(compiler, particle, n, subjectType, machine);
                    b.addLambdaTransition(endState);
                    n = b;
                }
            }
            // Mandatory copies are prepended last so they precede the optional or looping part.
            // With min=0 and max=1 only the optional copy exists.
            for (int i = 0, count = min; i < count; i++) {
                n = compileTerm(compiler, particle, n, subjectType, machine);
            }
            return n;
        } else {
            // It is possible to use an occurrence counting transition here

            // We can't use it if there is ambiguity about the action to be taken for repeated instances of
            // the element.

            NonDeterminizedState t = new NonDeterminizedState(machine);

            compileCountingTerm(particle, t, min, max, subjectType, compiler, machine);

            // With min == max, leaving the counting state uses the special max-occurs transition,
            // so the exit is taken only when the count reaches its limit. The counting state
            // copies n's final flag because it stands in for n once the count is complete.
            if (min == max) {
                // Add a transition for the state after the last repetition of the term
                Edge leavingEdge = new Edge();
                leavingEdge.setTerm(Edge.MaxOccursTerm.getInstance());
                leavingEdge.setTargetState(n);
                t.setMaxTransition(leavingEdge);
                t.setFinalState(n.isFinalState());
                // The max-occurs pseudo term joins the alphabet so determinization also follows
                // the leaving transition.
                machine.alphabet.add(new TermParticlePair(Edge.MaxOccursTerm.getInstance(), Edge.MAX_OCCURS_PARTICLE));
            } else {
                // With min != max, t may be left at any time by lambda; the limits set on t still
                // constrain the count.
                t.addLambdaTransition(n);
            }

            NonDeterminizedState start = compileTerm(compiler, particle, t, subjectType, machine);
            // With min 0 the whole particle may be skipped by going straight to n.
            if (min == 0) {
                start.addLambdaTransition(n);
            }

            return start;
        }
    }

    /**
     * Compile a term
     *
     * @param compiler     the schema compiler
     * @param particle     the particle containing the term
     * @param endState     the state to be reached by transitions on the term
     * @param subjectType  for registering element declarations
     * @param machine      finite state machine being built
     * @return the state from which transitions on this term leave
     * @throws SchemaException
     *                 if there is a problem with the term
     */

    private static NonDeterminizedState compileTerm(SchemaCompiler compiler,
                                           Particle particle,
                                           NonDeterminizedState endState,
                                           UserComplexType subjectType,
                                           FiniteStateMachine machine
    )
            throws SchemaException, MissingComponentException {
        Term term = particle.getTerm();
        if (term instanceof Wildcard) {
            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(endState);
            b.addWildcardTransition(compiler, edge);
            return b;
        } else if (term instanceof ElementDecl) {
            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(endState);
            b.addSpecificTransition(edge, compiler);
            int fp = ((ElementDecl) term).getFingerprint();
            // If there are any entries in the substitution group that are not this element, add them to
            // the transition graph
            for (ElementDecl elem : ((ElementDecl) term).getSubstitutionGroupMembers()) {
                if (elem.getFingerprint() != fp) {
                    edge = new Edge();
                    edge.setTerm(elem);
                    machine.alphabet.add(new TermParticlePair(elem, particle));
                    edge.setParticle(particle);
                    edge.setTargetState(endState);
                    b.addSpecificTransition(edge, compiler);
                }
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
            return b;
        } else if (term instanceof ChoiceModelGroup || term instanceof AllModelGroup) {
            NonDeterminizedState b = new NonDeterminizedState(machine);
            for (Particle p : ((ModelGroup) term).getParticles()) {
                NonDeterminizedState c = compileParticle(compiler, p, endState, subjectType, machine);
                b.addLambdaTransition(c);
            }
            return b;
        } else if (term instanceof SequenceModelGroup || term instanceof ModelGroupDefinition) {
            NonDeterminizedState n = endState;
            List<Particle> reversedParticles = new ArrayList<Particle>(10);
            for (Particle p : ((ModelGroup) term).getParticles()) {
                reversedParticles.add(0, p);
            }
            for (Particle p : reversedParticles) {
                n = compileParticle(compiler, p, n, subjectType, machine);
            }
            return n;
        } else {
            // Only wildcards, element declarations and the four model group kinds are handled.
            throw new IllegalStateException("Unknown type of term " + term.getClass());
        }
    }

    /**
     * Compile a particle as a single transition to a state on which occurrence-counting is supported.
     * Used in cases where repetitions of the particle can be counted, rather than requiring a separate
     * transition for each occurrence. The term is either an element declaration (together with the
     * members of its substitution group) or a wildcard.
     *
     * @param particle     the particle containing the term
     * @param countingState the state supporting occurrence counting
     * @param min          the minimum number of repetitions
     * @param max          the maximum number of repetitions
     * @param subjectType  for registering element declarations
     * @param compiler     the schema compiler
     * @param machine      finite state machine being constructed
     * @throws SchemaException
     *          if there is a problem with the term
     */

    private static void compileCountingTerm(
            Particle particle,
            NonDeterminizedState countingState,
            int min,
            int max,
            UserComplexType subjectType,
            SchemaCompiler compiler,
            FiniteStateMachine machine) throws SchemaException, MissingComponentException {
        Term term = particle.getTerm();
        machine.alphabet.add(new TermParticlePair(term, particle));
        Edge edge = new Edge();
        edge.setTerm(term);
        edge.setParticle(particle);
        edge.setTargetState(countingState);

        // The limits are set on the counting state, which is also the target of its own edges, so
        // each repetition loops back to it.
        countingState.setLimits(min, max);
        if (term instanceof ElementDecl) {
            countingState.addSpecificTransition(edge, compiler);
            int fp = ((ElementDecl) term).getFingerprint();
            // If there are any entries in the substitution group that are not this element, add them to
            // the transition graph
            for (ElementDecl elem : ((ElementDecl) term).getSubstitutionGroupMembers()) {
                if (elem.getFingerprint() != fp) {
                    machine.alphabet.add(new TermParticlePair(elem, particle));
                    edge = new Edge();
                    edge.setParticle(particle);
                    edge.setTerm(elem);
                    edge.setTargetState(countingState);
                    countingState.addSpecificTransition(edge, compiler);
                }
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
        } else {
            countingState.addWildcardTransition(compiler, edge);
        }

    }

    /**
     * Output debugging information
     *
     * @param err the logger to use for the output
     */

    public void display(Logger err) {
        err.info("Initial state: " + initialState.stateNumber);
        // Lists states from the highest number down.
        for (int i = statesUsed - 1; i >= 0; i--) {
            states[i].displayState(err);
        }
    }

    /**
     * Construct a cartesian product machine from a pair of NDFAs to determine whether one contains all the words
     * in another
     *
     * @param base    the finite state machine for the base type
     * @param sub     the machine for the derived type
     * @param compiler for testing matches/overlaps
     * @return null if sub is a valid restriction of base, otherwise a message explaining why this is not the case
     */

    public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine sub, SchemaCompiler compiler) {
        List<State[]> unprocessed = new ArrayList<State[]>(30);
        List<State[]> processed = new ArrayList<State[]>(30);
        Set<State> finalDerivedStates = new HashSet<State>(30);

        // Handle the case where the initial state of the derived machine is a final state: empty
        // content is then only acceptable if the initial state of the base machine is also final.

        if (sub.getInitialState().isFinalState() && sub.getInitialState().getMinOccurs() <= 0) {
            finalDerivedStates.add(sub.getInitialState());
            if (base.getInitialState().isFinalState() && sub.getInitialState().getMinOccurs() <= 0) {
                // no action
            } else {
                return "The derived type permits empty content, but the base type does not";
            }
        }

        // Explores pairs (base state, derived state) reachable on the same input, breadth first. A
        // pair is queued only if it is not already waiting or processed, which makes the loop
        // finish.
        State[] initialPair = new State[]{base.getInitialState(), sub.getInitialState()};
        unprocessed.add(initialPair);
        while (!unprocessed.isEmpty()) {
            State[] p = unprocessed.get(0);
            State baseState = p[0];
            State derivedState = p[1];
            Iterator<Edge> derivedEdges = derivedState.getEdges();
            while (derivedEdges.hasNext()) {
                final Edge derivedEdge = derivedEdges.next();
                State newDerivedState;
                try {
                    newDerivedState = derivedEdge.makeTransition(derivedState);
                } catch (ValidationException e) {
                    // Shouldn't happen
                    throw new AssertionError("Invalid derived transition");
                }
                if (newDerivedState.isFinalState()) {
                    finalDerivedStates.add(newDerivedState);
                }
                Edge baseEdge = null;
                // An element edge must match the base transition for the same fingerprint. A
                // wildcard edge needs only one base wildcard edge that matches it.
                if (derivedEdge.getTerm() instanceof ElementDecl) {
                    baseEdge = baseState.getTransition(((ElementDecl) derivedEdge.getTerm()).getFingerprint(),
                            base.complexType);
                    // "No match" is used both as the default and as a result from matches; either
                    // way it reports that the base type lacks the element.
                    String s = "No match";
                    if (baseEdge != null) {
                        try {
                            s = baseEdge.matches(derivedEdge, compiler);
                        } catch (MissingComponentException e) {
                            return "Cannot prove the restriction is valid, because there are missing schema components. " + e.getMessage();
                        }
                    }
                    if (s != null) {
                        // Try and give an informative error message.
                        switch (s) {
                            case "No match":
                                return "The restricted type allows element " + ((ElementDecl) derivedEdge.getTerm()).getDisplayName() + " where the base type does not";
                            case "Not final":
                                return "The restricted type allows the content to finish after element " + ((ElementDecl) derivedEdge.getTerm()).getDisplayName() + " where the base type does not";
                            default:
                                return "The definition of element " + ((ElementDecl) derivedEdge.getTerm()).getDisplayName() + " differs between the restricted type and the base type. " + s;
                        }
                    }
                } else {
                    Edge[] baseEdges = baseState.getWildcardEdges();
                    boolean foundWildcard = false;
                    String s = null;
                    for (Edge edge : baseEdges) {
                        baseEdge = edge;
                        try {
                            s = baseEdge.matches(derivedEdge, compiler);
                        } catch (MissingComponentException e) {
                            return "Cannot prove the restriction is valid, because there are missing schema components. " + e.getMessage();
                        }
                        if (s == null) {
                            foundWildcard = true;
                            break;
                        }
                    }
                    // When the base state has no wildcard edges, s stays null and the message
                    // carries "null" at the end.
                    if (!foundWildcard) {
                        return "The restricted type allows xs:any content that is not allowed by the base type. " + s;
                    }
                }
                boolean foundExistingPair = false;

                State[] end;
                try {
                    // If the base edge cannot be taken, for instance because its counter is
                    // exhausted, the derived type allows more repetitions than the base type does.
                    end = new State[]{baseEdge.makeTransition(baseState), newDerivedState};
                } catch (ValidationException e) {
                    return "Occurrence limits on the restricted type exceed those on base type";
                }
                for (State[] anUnprocessed : unprocessed) {
                    if (anUnprocessed[0].equals(end[0]) && anUnprocessed[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                for (State[] aProcessed : processed) {
                    if (aProcessed[0].equals(end[0]) && aProcessed[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                if (!foundExistingPair) {
                    unprocessed.add(end);
                }
            }
            unprocessed.remove(0);
            processed.add(p);
        }
        // Check that every final state in the derived type machine maps to a final state of the base type
        // machine

        for (State e : finalDerivedStates) {
            Iterator<State[]> processedPairIterator = processed.iterator();
            boolean unfound = false;
            while (processedPairIterator.hasNext()) {
                State[] pair = processedPairIterator.next();
                if (pair[1].equals(e)) {
                    if (!pair[0].isFinalState()) {
                        unfound = true;
                        break;
                    }
                }
            }
            if (unfound) {
                return "The restricted type allows a final state that is not allowed by the base type";
            }
        }

        return null;
    }

    /**
     * Construct a deterministic finite state automaton from a non deterministic finite state automaton
     *
     * @param compiler for reporting warnings/errors
     * @param nfsa       the NFSA
     * @throws SchemaException if there is a problem preparing the determinised FSA
     * @return the determinised FSA.
     */

    public static FiniteStateMachine determinize(
            SchemaCompiler compiler,
            FiniteStateMachine nfsa)
            throws SchemaException {

        FiniteStateMachine dfsa = new FiniteStateMachine(nfsa.complexType, true);
        dfsa.setOpenContentWildcard(nfsa.openContentWildcard, nfsa.openContentInterleaved);
        Set<AutomatonState> unmarkedStatesOfD = new HashSet<AutomatonState>(20);
        HashMap<IntSet, AutomatonState> statesOfD= new HashMap<>(20);

        DeterminizedState initialD = (DeterminizedState) dfsa.getInitialState();
        // A state of the deterministic machine is keyed by the set of NFA state numbers in its
        // lambda closure. An equal set reuses the existing state, which keeps the subset
        // construction finite.
        IntSet key = lambdaClosure(new MonoIterator<AutomatonState>(nfsa.getInitialState()));
        initialD.setProvenance(key);
        initialD.setFinalState(containsFinalState(nfsa, key));
        // The initial state takes its occurrence limits directly from the NFA initial state. Every
        // later state takes the limits of the first member of its set that has them.
        initialD.setLimits(nfsa.getInitialState().getMinOccurs(), nfsa.getInitialState().getMaxOccurs());
        unmarkedStatesOfD.add(initialD);
        statesOfD.put(key, initialD);

        while(!unmarkedStatesOfD.isEmpty()) {
            DeterminizedState x = (DeterminizedState)(unmarkedStatesOfD.iterator().next());
            unmarkedStatesOfD.remove(x);
            // Every term and particle pair is tried from each state; a pair from which no state
            // can be reached adds no edge.
            for (TermParticlePair pair : nfsa.alphabet) {
                Particle particle = pair.particle;
                Term term = pair.term;
                Set<AutomatonState> T = x.reachableStates(pair, nfsa);
                if (!T.isEmpty()) {
                    key = lambdaClosure(T.iterator());
                    DeterminizedState dy = (DeterminizedState)statesOfD.get(key);
                    if(dy == null) {
                        dy = new DeterminizedState(dfsa);
                        dy.setProvenance(key);
                        dy.setFinalState(containsFinalState(nfsa, key));
                        int[] limits = getOccurrenceLimits(nfsa, key);
                        dy.setLimits(limits[0], limits[1]);
                        unmarkedStatesOfD.add(dy);
                        statesOfD.put(key, dy);
                    }
                    x.addEdge(compiler, term, particle, dy);
                }
            }
        }

        // Provenance sets are needed only during construction and are cleared once the machine is
        // built.
        for (int i = dfsa.getNumberOfStates() - 1; i >= 0; i--) {
            ((DeterminizedState) dfsa.getState(i)).setProvenance(null);
        }

        return dfsa;
    }

    /**
     * Determine whether a set of states contains a final state
     *
     * @param machine the finite state machine
     * @param states  the states
     * @return true if the states contain a final state, else false
     */

    private static boolean containsFinalState(FiniteStateMachine machine, IntSet states) {
        for (IntIterator i = states.iterator(); i.hasNext();) {
            int state = i.next();
            // Conditionally final states count as final, so a subset containing one is treated as
            // accepting.
            if (machine.getState(state).isConditionallyFinalState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether a set of states contains a state with occurrence limits, and if so return them
     *
     * @param machine the finite state machine
     * @param states  the states
     * @return the minOccurs and maxOccurs of the first state that has occurrence limits,
     *         or {-1, -1} if there is none
     */

    private static int[] getOccurrenceLimits(FiniteStateMachine machine, IntSet states) {
        for (IntIterator i = states.iterator(); i.hasNext();) {
            int state = i.next();
            AutomatonState aState = machine.getState(state);
            // A minOccurs of -1 marks a state that has no occurrence limits. The first limited
            // state in the set wins; the others are ignored.
            if (aState.getMinOccurs() != -1) {
                return new int[]{aState.getMinOccurs(), aState.getMaxOccurs()};
            }
        }
        return new int[]{-1, -1};
    }

    /**
     * Get the open content wildcard which is allowed at any point in the content
     *
     * @return the open content wildcard
     */

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    public boolean isOpenContentInterleaved() {
        return openContentInterleaved;
    }

    /**
     * Compute the epsilon closure of a subset T of the states of this automaton; that is, the set of all
     * states that can be reached from T following zero or more lambda-transitions
     *
     * @param T_iter Iterator over the set T of states
     * @return the epsilon closure of T
     */

    private static IntSet lambdaClosure(Iterator<AutomatonState> T_iter) {
        Stack<AutomatonState> stack = new Stack<AutomatonState>();
        IntRangeSet result = new IntRangeSet();
        while (T_iter.hasNext()) {
            // The casts assume this runs only on non-determinized machines.
            NonDeterminizedState state = (NonDeterminizedState) T_iter.next();
            result.add(state.stateNumber);
            stack.push(state);
        }
        while (!stack.isEmpty()) {
            NonDeterminizedState s = (NonDeterminizedState) stack.pop();
            List<AutomatonState> transitions = s.getLambdaTransitions();
            if (transitions != null) {
                for (AutomatonState t : transitions) {
                    // add returns false for a state already in the set, so each state is pushed at
                    // most once even when lambda edges form a cycle.
                    if (result.add(t.stateNumber)) {
                        stack.push(t);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Output the state machine to a schema model serializer
     *
     * @param serializer the serializer to which the result should be written
     * @throws XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("finiteStateMachine");
        serializer.emitAttribute("initialState", initialState.getStateNumber() + "");
        for (int s = 0; s < statesUsed; s++) {
            states[s].serialize(serializer);
        }
        serializer.endElement();
    }

}
