package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * An edge (transition) of the finite state automaton. The edge is labelled with a term (an element
 * declaration or a wildcard, or the pseudo-term used when a counter reaches its maximum), it
 * remembers the particle from which it was derived, and it leads to a target state.
 */

public class Edge {

    /**
     * The pseudo-term labelling the transition to be taken when an occurrence counter reaches
     * its maximum.
     */

    public static final class MaxOccursTerm implements Term {
        /**
         * There is one shared instance, so the pseudo-term can be recognized by identity or by
         * class.
         */
        private static final MaxOccursTerm THE_INSTANCE = new MaxOccursTerm();

        public static MaxOccursTerm getInstance() {
            return THE_INSTANCE;
        }

        private MaxOccursTerm() {}
    }

    /**
     * The particle paired with the MaxOccursTerm in the alphabet of the automaton
     */

    public static final Particle MAX_OCCURS_PARTICLE = new ElementParticle(null, null);

    private Term term;
    private Particle particle;
    private AutomatonState targetState;

    public Term getTerm() {
        return term;
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    public Particle getParticle() {
        return particle;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    public AutomatonState getTargetState() {
        return targetState;
    }

    public void setTargetState(AutomatonState targetState) {
        this.targetState = targetState;
    }

    /**
     * Follow this edge from a given state, taking account of occurrence counters
     * @param from the state from which the edge is followed
     * @return the new state
     * @throws ValidationException if an occurrence limit is violated
     */

    public State makeTransition(State from) throws ValidationException {
        if (from instanceof CountingState) {
            CountingState cs = (CountingState) from;
            if (cs.getState() == targetState) {
                // another repetition of the counted term
                return cs.advance(cs.getCount() + 1);
            }
            // Leaving a counted state for another state requires that its minimum has been met.
            cs.checkMinimum();
        }
        // A counted target starts at one occurrence, because this transition is its first match.
        if (targetState.requiresCounter()) {
            return new CountingState(targetState, 0).advance(1);
        }
        return targetState;
    }

    /**
     * Test whether an edge of a restricted type (the derived edge) is allowed by this edge of the
     * base type
     * @param derived the edge in the automaton of the derived type
     * @param compiler the schema compiler
     * @return null if the derived edge is allowed; otherwise a reason: "No match", or an
     * explanation of the difference
     * @throws MissingComponentException if a type of an element declaration cannot be found
     */

    public String matches(Edge derived, SchemaCompiler compiler) throws MissingComponentException {
        // whether the content may end after the edge is checked on the pairs of states reached
        Term dt = derived.getTerm();
        if (term instanceof ElementDecl) {
            if (!(dt instanceof ElementDecl)) {
                return "No match";
            }
            ElementDecl base = (ElementDecl) term;
            ElementDecl sub = (ElementDecl) dt;
            // Identical declarations always match, which skips the name, nillable and type checks.
            if (base == sub) {
                return null;
            }
            if (base.getFingerprint() != sub.getFingerprint()) {
                return "No match";
            }
            if (sub.isNillable() && !base.isNillable()) {
                return "Element " + Err.wrap(sub.getDisplayName(), Err.ELEMENT) + " is nillable in the derived type but not in the base type";
            }
            SchemaType bt = base.getType();
            SchemaType st = sub.getType();
            // The type of the derived element must be the same type as the base element's type, or
            // have it as an ancestor. The base-type chain is walked until it reaches that type or
            // runs out.
            if (bt != st && !st.isSameType(bt)) {
                SchemaType t = st.getBaseType();
                while (t != null && t != bt) {
                    t = t.getBaseType();
                }
                if (t == null) {
                    return "The type " + st.getDescription() + " is not derived from the type " + bt.getDescription();
                }
            }
            return null;
        } else if (term instanceof Wildcard) {
            Wildcard base = (Wildcard) term;
            if (dt instanceof ElementDecl) {
                ElementDecl sub = (ElementDecl) dt;
                // A base wildcard accepts an element only if the wildcard allows the element's
                // name.
                return base.matches(sub.getComponentName(), true, compiler.getConfiguration(), null) ? null : "No match";
            } else if (dt instanceof Wildcard) {
                Wildcard sub = (Wildcard) dt;
                if (!sub.isSubset(base, compiler.getConfiguration().getNamePool())) {
                    return "The wildcard in the derived type allows names that the wildcard in the base type does not";
                }
                // The derived wildcard must allow a subset of the names, and its processContents
                // must be no weaker.
                if (!Wildcard.isNotStronger(base.getProcessContents(), sub.getProcessContents())) {
                    return "The processContents of the wildcard in the derived type is weaker than in the base type";
                }
                return null;
            }
        }
        // Any other pairing does not match, including a derived wildcard against a base element
        // declaration.
        return "No match";
    }

    /**
     * Serialize the edge as XML
     * @param serializer the schema model serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("edge");
        serializer.emitAttribute("term", serializer.getId((SchemaComponent) term, false));
        serializer.emitAttribute("to", targetState.getStateNumber() + "");
        serializer.endElement();
    }

    /**
     * Every occurrence error carries the same constraint reference, cvc-complex-type clause 2.4.
     */
    static ValidationException occurrenceError(String message) {
        ValidationFailure failure = new ValidationFailure(message);
        failure.setConstraintReference(1, "cvc-complex-type", "2.4");
        return new ValidationException(failure);
    }
}
