/*
 * Models one state of a finite state automaton that checks an element's child sequence against a
 * compiled content model. Edges are added during schema compilation through addEdge, which rejects
 * ambiguous models as it goes; at validation time getTransition maps an element fingerprint to the
 * edge to follow. Named-element edges are tried before wildcard edges. Optional min/max limits,
 * together with a separate edge taken once the maximum is reached, turn the state into a counting
 * state. The remaining methods list allowed elements for error messages, print the machine for
 * diagnostics, and serialize the state as XML.
 */
package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.jiter.MonoIterator;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashMap;

/**
 * Common abstract superclass for the states of a finite state automaton used to validate
 * element content against a content model. A state holds transitions for specific element
 * declarations, transitions for wildcards, and optionally occurrence limits together with
 * a transition to follow once the maximum is reached.
 */
 public abstract class AutomatonState implements State {

     /**
      * Package-private and never written by this class; the constructor hands the new state to the
      * machine's allocateStateNumber.
      */
     int stateNumber;
     /**
      * Storage grows with the number of edges: null, then a single Edge, then an ArrayList of up
      * to 8 edges, then an IntHashMap keyed by fingerprint from the ninth edge onward.
      */
     private Object specificTransitions = null;   // Edge, List<Edge>, or IntHashMap<Edge>
     /**
      * Null until the first wildcard edge is added; each addition then copies the array into one
      * that is one slot longer.
      */
     protected Edge[] wildcardEdges;
     private Edge maxTransition; // edge to follow on maxOccurs exceeded, for a numeric automaton
     private boolean isFinalState = false;
     /**
      * Both limits stay at -1 until setLimits is called; requiresCounter tests only min for that
      * sentinel.
      */
     private int min = -1;
     private int max = -1;

    public final static Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    public AutomatonState(FiniteStateMachine fsm) {
        // The machine receives the state before any subclass constructor body has run.
        fsm.allocateStateNumber(this);
    }


    @Override
    public boolean isFinalState() {
        // A counting state with min of 1 or more is only conditionally final: isFinalState()
        // returns false here, while isConditionallyFinalState still returns true. With min=2 and
        // the flag set, for example, this returns false.
        return isFinalState && min < 1;
    }

    public boolean isConditionallyFinalState() {
        return isFinalState;
    }

    public void setFinalState(boolean isFinal) {
        isFinalState = isFinal;
    }

    public int getStateNumber() {
        return stateNumber;
    }

    /**
     * The edge's term must be an ElementDecl, because the cast below assumes it; addEdge
     * guarantees this.
     */
    public void addSpecificTransition(Edge edge, SchemaCompiler comp) throws SchemaException {
        ElementDecl elem = (ElementDecl)edge.getTerm();
        int fingerprint = elem.getFingerprint();
        Edge other = getSpecificTransition(fingerprint);
        if (other != null) {
            // Two different declarations sharing one fingerprint would make the state
            // nondeterministic, so this is an error.
            if (other.getTerm() != elem) {
                throw new SchemaException("Ambiguous content model, element "
                        + Err.wrap(elem.getDisplayName(), Err.ELEMENT)
                        + " appears more than once");
            }
            // The same declaration reached through two distinct particles is also ambiguous. If
            // either particle is null, or both are the same particle, the edge is accepted. It is
            // then stored again below: the list form returns the earlier entry first, and the map
            // form replaces that entry.
            if (other.getParticle() != null && edge.getParticle() != null && other.getParticle() != edge.getParticle()) {
                // same element appears in two different particles: report how it is reached in each
                String termParticle1 = termParticleMessage(elem, other.getParticle());
                String termParticle2 = termParticleMessage(elem, edge.getParticle());

                String errmsg =
                        "Ambiguous content model: element particle "
                        + Err.wrap(elem.getDisplayName(), Err.ELEMENT)
                        + " appears in more than one place in the content model";
                // The two descriptions are added to the message only when they differ; identical
                // descriptions would add nothing.
                if (!termParticle1.equals(termParticle2)) {
                    errmsg += ", once " + termParticle1 + ", and once " + termParticle2;
                }
                throw new SchemaException(errmsg);
            }
            // Otherwise it is the same element declaration appearing twice in the same particle,
            // which is fine (the element declaration is used twice)
        }
        // The check runs only when wildcard edges already exist. addWildcardTransition makes the
        // mirror-image check, so either order of additions is caught.
        if (wildcardEdges != null && comp.getLanguageVersion() == Configuration.XSD10) {
            // In XSD 1.0 an element may not appear both as a named element and as a
            // match for a wildcard in the same state.
            String uri = elem.getTargetNamespace();
            for (Edge wedge : wildcardEdges) {
                Wildcard wild = (Wildcard)wedge.getTerm();
                if (wild.matches(uri)) {
                    throw new SchemaException("Ambiguous content model, element "
                                              + Err.wrap(elem.getDisplayName(), Err.ELEMENT)
                                              + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }
        if (specificTransitions == null) {
            specificTransitions = edge;
        } else if (specificTransitions instanceof Edge) {
            List<Edge> list = new ArrayList<>(4);
            list.add((Edge)specificTransitions);
            list.add(edge);
            specificTransitions = list;
        } else if (specificTransitions instanceof List<?>) {
            List<?> list = (List<?>)specificTransitions;
            // The list keeps linear search while it is small. When the ninth edge arrives, all
            // eight listed edges plus the new one are moved into the map.
            if (list.size() < 8) {
                //noinspection unchecked
                ((List<Edge>) list).add(edge);
            } else {
                IntHashMap<Edge> map = new IntHashMap<>(8);
                for (Object listed : list) {
                    Edge existing = (Edge) listed;
                    ElementDecl el = (ElementDecl) existing.getTerm();
                    map.put(el.getFingerprint(), existing);
                }
                map.put(fingerprint, edge);
                specificTransitions = map;
            }
        } else {
            //noinspection unchecked,RedundantCast
            ((IntHashMap<Edge>)specificTransitions).put(fingerprint, edge);
        }
    }

    /**
     * Describes how the element is reached through the particle. When the particle's term has the
     * element's own fingerprint, the element is named directly; otherwise it must be reached
     * through a substitution group headed by the particle's element.
     */
    private String termParticleMessage(ElementDecl term, Particle particle) {
        try {
            if (((ElementDecl)particle.getTerm()).getFingerprint() == term.getFingerprint()) {
                return "in its own right";
            } else {
                return "as a member of the substitution group of element " + Err.wrap(((ElementDecl)particle.getTerm()).getDisplayName(), Err.ELEMENT);
            }
        } catch (MissingComponentException err) {
            // An unresolved component still yields readable text, so the ambiguity error can
            // always be reported.
            return "indeterminably (" + err.getMessage() + ")";
        }
    }

    /**
     * The transition's term must be a Wildcard. Overlapping wildcards in one state are rejected in
     * every schema language version.
     */
    public void addWildcardTransition(SchemaCompiler comp, Edge transition) throws SchemaException {
        if (wildcardEdges == null) {
            // The first wildcard has nothing to overlap with, so the overlap loop is skipped; the
            // array is then extended from empty below.
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            Wildcard thiscard = (Wildcard)transition.getTerm();
            for (Edge other : wildcardEdges) {
                if (thiscard.overlaps((Wildcard)other.getTerm())) {
                    throw new SchemaException("Ambiguous content model, there are two <xs:any> wildcards that match overlapping sets of namespaces");
                }
            }
        }
        Wildcard thiscard = (Wildcard)transition.getTerm();
        // This XSD 1.0 check mirrors the one in addSpecificTransition. Here it runs when the
        // wildcard arrives after named elements are already present.
        if (specificTransitions != null && comp.getLanguageVersion() == Configuration.XSD10) {
            Iterator<Edge> iter2 = iterateSpecificTransitions();
            while (iter2.hasNext()) {
                Edge other = iter2.next();
                if (thiscard.matches(((ElementDecl)other.getTerm()).getTargetNamespace())) {
                    throw new SchemaException("Ambiguous content model, element "
                                              + Err.wrap(((ElementDecl)other.getTerm()).getDisplayName(), Err.ELEMENT)
                                              + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }
        wildcardEdges = Arrays.copyOf(wildcardEdges, wildcardEdges.length+1);
        wildcardEdges[wildcardEdges.length-1] = transition;
    }

    public void setLimits(int min, int max) {
        this.min = min;
        this.max = max;
    }

    int getMinOccurs() {
        return min;
    }

    int getMaxOccurs() {
        return max;
    }

    /**
     * Determine whether the state requires a counter, that is, whether occurrence limits
     * have been set for it.
     * @return true if occurrences of the term need to be counted
     */

    public boolean requiresCounter() {
        // setLimits is expected to pass a non-negative min whenever it is used, so that a counting
        // state is distinguished from the -1 default.
        return min != -1;
    }

    /**
     * Get the transition corresponding to a particular token
     * @param token the token (fingerprint) of an element to be matched
     * @param type the UserComplexType being matched
     * @return the transition, if a legitimate transition for this element exists, otherwise null.
    */
    /*@Nullable*/ @Override
    public Edge getTransition(int token, UserComplexType type) {
        // A named-element edge always takes precedence over a wildcard edge that would also match
        // the same token.
        Edge sedge = getSpecificTransition(token);
        if (sedge != null) {
            return sedge;
        }
        Configuration config = type.getConfiguration();
        if (wildcardEdges != null && wildcardEdges.length > 0) {
            // Wildcard matching needs a NodeName, so one is built from the fingerprint using the
            // configuration's name pool with an empty prefix.
            NodeName name = new CodedName(token, "", config.getNamePool());
            // Wildcards are tried in the order they were added. Overlap is rejected at compile
            // time, so at most one should match.
            for (Edge wedge : wildcardEdges) {
                Wildcard wild = (Wildcard)wedge.getTerm();
                if (wild.matches(name, true, config, type)) {
                    return wedge;
                }
            }
        }
        return null;   // validity error
    }

    /*@Nullable*/ private Edge getSpecificTransition(int token) {
        if (specificTransitions != null) {
            if (specificTransitions instanceof Edge) {
                // In the single-edge and list forms, lookup compares the fingerprint of each
                // stored declaration; the map form is keyed directly by fingerprint.
                if (((ElementDecl)((Edge) specificTransitions).getTerm()).getFingerprint() == token) {
                    return (Edge)specificTransitions;
                }
            } else if (specificTransitions instanceof List<?>) {
                List<?> list = (List<?>)specificTransitions;
                for (Object edge : list) {
                    if (((ElementDecl) ((Edge) edge).getTerm()).getFingerprint() == token) {
                        return (Edge) edge;
                    }
                }
            } else {
                //noinspection unchecked
                return ((IntHashMap<Edge>)specificTransitions).get(token);
            }
        }
        return null;
    }

    /*@Nullable*/ Edge getEdge(Term t) {
        // Matching is by identity of the term. A different ElementDecl with the same fingerprint
        // yields null even though an edge exists for that name.
        if (t instanceof ElementDecl && specificTransitions != null) {
            Edge e = getSpecificTransition(((ElementDecl)t).getFingerprint());
            if (e != null && e.getTerm() == t) {
                return e;
            } else {
                return null;
            }
        } else if (t instanceof Wildcard && wildcardEdges != null) {
            for (Edge wildcardEdge : wildcardEdges) {
                if (wildcardEdge.getTerm() == t) {
                    return wildcardEdge;
                }
            }
        }
        return null;
    }

    /**
     * Builds the edge and routes it by term kind. A MaxOccursTerm does not become an ordinary
     * edge: it replaces the state's max transition.
     */
    void addEdge(SchemaCompiler comp, Term t, Particle p, AutomatonState s) throws SchemaException {
        Edge e = new Edge();
        e.setTerm(t);
        e.setParticle(p);
        e.setTargetState(s);
        if (t instanceof ElementDecl) {
            addSpecificTransition(e, comp);
        } else if (t instanceof Wildcard) {
            addWildcardTransition(comp, e);
        } else if (t instanceof Edge.MaxOccursTerm) {
            setMaxTransition(e);
        } else {
            // The message names only the two ordinary term kinds, although a MaxOccursTerm is also
            // accepted above.
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }

    /*@NotNull*/ @Override
    public CharSequence listAllowedElements() {
        // Example: with allowed elements {u}a and {u}b the result is "Expected one of: {u}a,
        // {u}b"; with only {u}a it is "Expected: {u}a".
        List<String> allowed = new ArrayList<>(10);
        getAllowedElements(allowed);
        if (allowed.isEmpty()) {
            return ("No further elements are allowed at this position");
        }
        StringBuffer sb = new StringBuffer(allowed.size() * 30);
        sb.append("Expected");
        if (allowed.size() > 1) {
            sb.append(" one of");
        }
        sb.append(": ");
        Iterator iter = allowed.iterator();
        while (iter.hasNext()) {
            String s = (String)iter.next();
            sb.append(s);
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        return sb;
    }

    private void getAllowedElements(List<String> list) {
        if (specificTransitions != null) {
            Iterator iter = iterateSpecificTransitions();
            while (iter.hasNext()) {
                Edge edge = (Edge)iter.next();
                ElementDecl decl = (ElementDecl) edge.getTerm();
                // Clark notation ({uri}local) shows the namespace, so the message is unambiguous
                // when local names collide.
                String name = decl.getComponentName().getClarkName();
                list.add(name);
            }
        }
        if (wildcardEdges != null) {
            for (Edge wildcardEdge : wildcardEdges) {
                Wildcard w = (Wildcard) wildcardEdge.getTerm();
                list.add(w.toString());
            }
        }
    }

    /**
     * Lets callers walk the edges without knowing which of the four storage forms
     * specificTransitions currently has.
     */
    private Iterator<Edge> iterateSpecificTransitions() {
        if (specificTransitions == null) {
            List<Edge> le = Collections.emptyList();
            return le.iterator();
        } else if (specificTransitions instanceof Edge) {
            return new MonoIterator<>((Edge)specificTransitions);
        } else if (specificTransitions instanceof List<?>) {
            List<?> lo = (List<?>)specificTransitions;
            //noinspection unchecked,RedundantCast
            return ((List<Edge>)lo).iterator();
        } else {
            //noinspection unchecked
            return ((IntHashMap<Edge>)specificTransitions).valueIterator();
        }
    }

    /*@NotNull*/ @Override
    public Edge[] getWildcardEdges() {
        // Returns the stored array itself, not a copy, and never returns null.
        return wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges;
    }

    @Override
    public Iterator<Edge> getEdges() {
        // Specific edges come before wildcard edges, matching the precedence in getTransition.
        // EdgeIterator is used only when both kinds exist.
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                List<Edge> le = Collections.emptyList();
                return le.iterator();
            } else {
                return Arrays.asList(wildcardEdges).iterator();
            }
        } else if (wildcardEdges == null) {
            return iterateSpecificTransitions();
        } else {
            return new EdgeIterator(iterateSpecificTransitions(), Arrays.asList(wildcardEdges).iterator());
        }
    }

    /**
     * Diagnostic display of the automaton
     * @param map map containing entries for the states that have already been displayed
     */
    public void display(HashMap<AutomatonState, Integer> map) {
        // The map is empty only on the outermost call, so the banner is printed once for the whole
        // machine.
        if (map.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }
        // States are numbered in visiting order as the map's size at insertion. This is
        // independent of stateNumber.
        int key = map.size();
        map.put(this, key);
        for (Iterator iter = getEdges(); iter.hasNext();) {
            Edge edge = (Edge) iter.next();
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                symbol = decl.getDisplayName();
            } else {
                Wildcard card = (Wildcard) edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            Integer endKey = map.get(target);
            if (endKey == null) {
                // An unseen target will receive map.size() as its key when its own display call
                // inserts it, so the number printed here matches that later key.
                endKey = map.size();
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
                target.display(map);
            } else {
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
            }
        }
    }

    /**
     * "(F)" means final regardless of counting; "(F?)" means final only when the occurrence
     * minimum has been met.
     */
    private static String finalMarker(AutomatonState state) {
        String finalFlag = "";
        if (state.isFinalState()) {
            finalFlag = "(F)";
        } else if (state.isConditionallyFinalState()) {
            finalFlag = "(F?)";
        }
        return finalFlag;
    }

    /**
     * Display the automaton as a simple listing of the transitions
     * @param err the Logger to which output is sent
     */
    public void displayState(Logger err) {
        err.info("State " + stateNumber + finalMarker(this));
        displayLambdaTransitions();
        for (Iterator iter = getEdges(); iter.hasNext();) {
            Edge edge = (Edge) iter.next();
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                symbol = decl.getDisplayName();
            } else {
                Wildcard card = (Wildcard) edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            // The min/max annotation is shown only on self-loops of a counting state, because
            // those are the edges that repeat the counted term.
            String counting = requiresCounter() && target == this ? " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")"  : "";
            err.info("    " + symbol + counting + " -> " + target.stateNumber + finalMarker(target));
        }
        if (maxTransition != null) {
            AutomatonState target = maxTransition.getTargetState();
            // The max transition is not returned by getEdges, so it is printed separately.
            err.info("    onMax -> " + target.getStateNumber() + finalMarker(target));
        }
    }

    public void displayLambdaTransitions() {
        // overridden as necessary
    }

    public void setMaxTransition(Edge edge) {
        maxTransition = edge;
    }

    public Edge getMaxTransition() {
        return maxTransition;
    }

    // utility class for returning an iterator over the specific edges followed by the wildcard edges

    private static class EdgeIterator implements Iterator<Edge> {

        /**
         * The first slot holds the specific-edge iterator and the second the wildcard iterator.
         * The which field records the slot in use.
         */
        Iterator<Edge>[] iter;
        int which;

        public EdgeIterator(Iterator<Edge> specific, /*@NotNull*/ Iterator wild) {
            iter = new Iterator[2];
            iter[0] = specific;
            iter[1] = wild;
            which = 0;
       }

        /*@Nullable*/
       @Override
        public Edge next() {
            // The caller must call hasNext first, because hasNext is what moves which past an
            // exhausted iterator.
            return iter[which].next();
        }

       @Override
        public boolean hasNext() {
            // The loop skips an exhausted first iterator and moves on to the second. After both
            // are exhausted, which equals the array length and false is returned.
            do {
                if (iter[which].hasNext()) {
                    return true;
                } else {
                    which++;
                }
            } while (which < iter.length);
            return false;
        }

       @Override
        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }

    }


    /**
     * Serialize the state as XML
     * @param serializer the schema model serializer
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("state");
        serializer.emitAttribute("nr", stateNumber + "");
        // The raw flag is written, not isFinalState(), so a conditionally final counting state is
        // still marked final; the minOccurs attribute below carries the condition.
        if (isFinalState) {
            serializer.emitAttribute("final", "true");
        }
        if (requiresCounter()) {
            serializer.emitAttribute("minOccurs", "" + getMinOccurs());
            // No upper limit is written as "unbounded".
            serializer.emitAttribute("maxOccurs", getMaxOccurs() == Particle.UNBOUNDED ? "unbounded" : "" + getMaxOccurs());
            // afterMax is written only together with the limits, so a max transition on a state
            // without a counter is not serialized.
            if (maxTransition != null) {
                serializer.emitAttribute("afterMax", maxTransition.getTargetState().getStateNumber() + "");
            }
        }
        // Edges are emitted in the same order getEdges produces: specific edges first, then
        // wildcard edges.
        for (Iterator iter = iterateSpecificTransitions(); iter.hasNext();) {
            Edge edge = (Edge)iter.next();
            edge.serialize(serializer);
        }
        if (wildcardEdges != null) {
            for (Edge edge : wildcardEdges) {
                edge.serialize(serializer);
            }
        }
        serializer.endElement();
    }
}
