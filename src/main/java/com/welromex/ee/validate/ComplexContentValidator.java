/*
 * Checks the children of one element against a user-defined complex type by driving the type's
 * finite state machine one child element at a time, while attribute checks come from the
 * superclass. Each startElement looks up an edge from the current state for the child's name. A
 * matching edge advances the state and sets up a validator for the child, and an open content
 * wildcard may accept a child that has no edge. Anything else is reported, the element is marked
 * locally invalid, and every later child goes through recover instead. The characters method
 * enforces mixed versus element-only content, and endElement applies fixed and default values and
 * requires a final state.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;
import com.welromex.ee.schema.fsa.AutomatonState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.State;
import com.welromex.ee.schema.fsa.SuffixState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Whitespace;

/**
 * This ContentValidator handles validation of the children of a validated element.
 * <p>
 * The checking logic is modelled on a finite state machine.
 * <p>
 * This validator also takes care of the validation of the element's attributes, by inheritance.
 */

public class ComplexContentValidator extends AttributeValidator {

    /**
     * Complex type whose state machine, mixed flag and attribute group drive this validator;
     * setSchemaType replaces it and restarts matching.
     */
    private UserComplexType type;
    /**
     * Cached from the type by setSchemaType; when false, any non-whitespace text is a validation
     * error in characters.
     */
    private boolean mixed;
    /**
     * String value of the declaration's fixed value. When non-null, any child element is an error,
     * and the element's text must equal this string exactly.
     */
    private String fixedValue = null;
    /**
     * Lexical form of the declaration's default. endElement emits it only for an element with no
     * child elements, no text and no nil.
     */
    private String defaultValue = null;
    /**
     * Current automaton state. It starts at the type's initial state, moves along an edge for each
     * accepted child, and becomes SuffixState once a suffix open content wildcard has matched.
     * endElement reports an error if it is not final.
     */
    private State state;
    /**
     * Stays -1 until a child finds an edge. The message builder uses it to tell "first child",
     * "repeated name" and "after element X" apart.
     */
    private int previousElement = -1;   // fingerprint of the previous child element
    /**
     * Whether whitespace-only text in element-only content is dropped rather than forwarded;
     * computed when the pipeline is set.
     */
    private boolean ignoreIgnorable;   // setting to ignore whitespace text nodes
    /**
     * Created lazily in characters, and only for mixed content with a fixed or default value.
     * endElement compares it with the fixed value and checks it is empty before applying the
     * default.
     */
    private FastStringBuffer buffer;  // buffer to hold character content when fixed or default is specified
    /**
     * Set by any child element that gets past the nil-free and fixed-content checks, including
     * children with no matching edge, so an invalid child still suppresses the default value.
     */
    private boolean foundChildren = false;  // true if a child element was found


    /**
     * A null declaration (for example validation by type alone) leaves both fixedValue and
     * defaultValue null. setSchemaType runs before the declaration is read, so state, annotation
     * and attribute group are ready first.
     */
    public ComplexContentValidator(ElementDecl declaration, UserComplexType type, Receiver next)
            throws MissingComponentException {
        super(next);
        setSchemaType(type);
        if (declaration != null) {
            defaultValue = declaration.getDefaultValueLexicalForm();
            AtomicSequence fixed = declaration.getFixedValue();
            if (fixed != null) {
                fixedValue = fixed.getStringValue();
            }
        }
    }

    /**
     * The superclass configuration is set first because the space stripping rule is read from the
     * configuration's parse options.
     */
    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Any rule other than the no-stripping singleton counts as stripping, so whitespace-only
        // text in element-only content is dropped.
        ignoreIgnorable = getConfiguration().getParseOptions().getSpaceStrippingRule() != NoElementsSpaceStrippingRule.getInstance();
    }

    /**
     * Resets state to the type's initial state, so calling this after children have been seen
     * restarts content matching from the beginning. The combined attribute group is handed to the
     * inherited attribute checks.
     */
    public void setSchemaType(UserComplexType type) throws MissingComponentException {
        this.type = type;
        mixed = type.isMixedContent();
        state = type.getInitialState();
        setAnnotation(type);
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType elemType,
                             AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // Once this element is invalid its content model is no longer tracked; each later child is
        // still passed on, with a validator chosen by recover, so its own subtree keeps being
        // validated.
        if (locallyInvalid) {
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() +
                    " element has fixed content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(type);
            reportValidationError(ve, true, location);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }

        // Set before the transition lookup, so a child that turns out not to match still stops
        // endElement from supplying the default value.
        foundChildren = true;
        int fingerprint = elemName.obtainFingerprint(getNamePool());
        // The lookup uses the name pool fingerprint. A null edge means no particle leaving the
        // current state accepts this name.
        Edge edge = state.getTransition(fingerprint, type);
        if (edge == null) {
            // Before reporting an error, see if there is an open content wildcard that matches
            FiniteStateMachine machine = type.getFiniteStateMachine();
            Wildcard openContentWildcard = machine.getOpenContentWildcard();
            if (openContentWildcard != null && openContentWildcard.matches(elemName, true, getConfiguration(), type)) {
                // With interleaved open content, a matching element may appear anywhere. The state
                // is left unchanged, so matching resumes from the same state after this child.
                if (machine.isOpenContentInterleaved()) {
                    childValidator = new LaxValidator(getNextReceiver());
                    SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, location);
                    super.startElement(elemName, annotation, attributes, namespaces, location, properties);
                    return;
                } else if (state.isFinalState()) {
                    state = SuffixState.getInstance();
                    childValidator = new LaxValidator(getNextReceiver());
                    SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, location);
                    super.startElement(elemName, annotation, attributes, namespaces, location, properties);
                    return;
                }
            }
            // No matching open content wildcard.
            String message = supplyReasonForNonMatch(elemName);
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            ve.setSchemaType(type);
            reportValidationError(ve, true, location);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }
        try {
            // Recorded before the transition, so a transition that throws still leaves this name
            // as the previous element for later messages.
            previousElement = fingerprint;
            // The transition can fail even though an edge exists. Its message gets the containing
            // element's name as a prefix, and the element then takes the same recovery path as a
            // non-matching child.
            state = edge.makeTransition(state);
        } catch (ValidationException e) {
            String message = e.getMessage();
            if (getContainingElement() != null) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationFailure ve = e.getValidationFailure();
            ve.setMessage(message);
            ve.setSchemaType(type);
            reportValidationError(ve, true, location);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }

        SchemaType annotation;
        Term term = edge.getTerm();
        // A declared element gets its own validator from makeChildValidator, and the child is
        // annotated with whatever type that validator reports.
        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl) term;
            makeChildValidator(decl, elemName.getStructuredQName(), location, 0);
            childValidator.setContainingElement(decl.getComponentName(), location);
            annotation = childValidator.getAnnotation();

        } else {
            // For a wildcard edge, processWildcardTerm supplies the annotation. If it leaves no
            // child validator, a lax validator is used so the child's content is still processed.
            Wildcard card = (Wildcard) term;
            annotation = processWildcardTerm(card, elemName, location);
            if (childValidator == null) {
                childValidator = new LaxValidator(getNextReceiver());
            }
        }

        // The superclass receives the chosen annotation together with the attributes of the child.
        super.startElement(elemName, annotation, attributes, namespaces, location, properties);
    }

    /**
     * Builds the text of a content model error. A null name means the element ended in a non-final
     * state; otherwise the name is a child that was rejected. Sentences are added in stages, and
     * once one stage sets explained, the generic list of allowed elements at the end is skipped.
     */
    private String supplyReasonForNonMatch(NodeName nodeName) {
        // -1 stands for the end of content, where there is no child name to look up.
        int fingerprint = nodeName == null ? -1 : nodeName.obtainFingerprint(getNamePool());
        FastStringBuffer fsb = new FastStringBuffer(FastStringBuffer.C64);
        if (getContainingElement() != null) {
            fsb.append("In content of " + getContainingElementName() + ": ");
        }

        boolean explained = false;

        if (nodeName == null) {
            // No child has matched yet, so the whole content is missing rather than cut short.
            if (previousElement == -1) {
                fsb.append("Empty content is not allowed. ");
            } else {
                fsb.append("The content is incomplete. ");
                // See if any one of the elements allowed next would complete the content
                try {
                    StructuredQName firstOmission = null;
                    HashSet<StructuredQName> possibleOmissions = new HashSet<>();
                    // Each element edge is followed one step. If the target state is final, a
                    // single further element would have made the content complete. Wildcard edges
                    // are skipped because they have no single name to suggest.
                    Iterator<Edge> edges = state.getEdges();
                    while (edges.hasNext()) {
                        Edge e = edges.next();
                        if (!(e.getParticle() instanceof ElementParticle)) {
                            continue;
                        }
                        StructuredQName omission = e.getParticle().getTargetComponentName();
                        int omittedfp = ((ElementParticle) e.getParticle()).getDeclaration().getFingerprint();
                        AutomatonState s = state.getTransition(omittedfp, type).getTargetState();
                        if (s.isFinalState()) {
                            possibleOmissions.add(omission);
                            if (firstOmission == null) {
                                firstOmission = omission;
                            }
                        }
                    }
                    // With one candidate it is named; with more than five only the first found is
                    // given as an example; with two to five all are listed, in HashSet order. For
                    // example, candidates a, b and c give "one of: a, b, c".
                    if (!possibleOmissions.isEmpty()) {
                        if (possibleOmissions.size() == 1) {
                            fsb.append("It would be valid if followed by " +
                                    Err.wrap(firstOmission.getEQName(), Err.ELEMENT) + ". ");
                        } else if (possibleOmissions.size() > 5) {
                            fsb.append("It would be valid if followed by another element, for example " +
                                    Err.wrap(firstOmission.getEQName(), Err.ELEMENT) + ". ");
                        } else {
                            fsb.append("It would be valid if followed by one of: ");
                            boolean first = true;
                            for (StructuredQName poss : possibleOmissions) {
                                if (!first) {
                                    fsb.append(", ");
                                }
                                fsb.append(Err.wrap(poss.getEQName(), Err.ELEMENT));
                                first = false;
                            }
                            fsb.append(". ");
                        }
                        explained = true;
                    }
                } catch (MissingComponentException e) {
                    // no action
                }

            }

        } else if (state instanceof SuffixState) {
            // In SuffixState only the suffix wildcard is still open, so any rejected element is
            // explained as coming after that wildcard match.
            fsb.append("The content model does not allow element "
                    + Err.wrap(nodeName.getStructuredQName().getEQName(), Err.ELEMENT)
                    + " to appear after an element that matches the suffix open content wildcard. ");
            explained = true;
        } else {
            fsb.append("The content model does not allow element ");
            fsb.append(Err.wrap(nodeName.getStructuredQName().getEQName(), Err.ELEMENT));
            // The wording depends on what came before: nothing, the same name again, or a
            // different element.
            if (previousElement == -1) {
                fsb.append(" to appear as the first child. ");
            } else if (previousElement == fingerprint) {
                // same element name, occurring twice, thrice, etc
                try {
                    // If the particle for this name allows many occurrences, the count has gone
                    // past its maximum; otherwise the element may not repeat at all. If the type
                    // lookup fails, the message falls back to the second wording.
                    if (Cardinality.allowsMany(type.getElementParticleCardinality(fingerprint, false))) {
                        fsb.append(" to appear this many times. ");
                    } else {
                        fsb.append(" to appear more than once. ");
                    }
                } catch (MissingComponentException e) {
                    fsb.append(" to appear more than once. ");
                }
                explained = true;
            } else {
                fsb.append(" to appear immediately after element ");
                fsb.append(Err.wrap(getNamePool().getClarkName(previousElement), Err.ELEMENT));
                fsb.append(". ");
            }

            try {
                // Runs only when the type declares this element somewhere. Each element edge is
                // followed one step, and if the state it reaches accepts the rejected element,
                // that edge's element was missing just before it.
                if (!explained && type.getElementParticleType(fingerprint, false) != null) {
                    // See if inserting one of the allowed elements would let this element follow
                    StructuredQName firstOmission = null;
                    HashSet<StructuredQName> possibleOmissions = new HashSet<>();
                    Iterator<Edge> edges = state.getEdges();
                    while (edges.hasNext()) {
                        Edge e = edges.next();
                        if (!(e.getParticle() instanceof ElementParticle)) {
                            continue;
                        }
                        StructuredQName omission = e.getParticle().getTargetComponentName();
                        int omittedfp = ((ElementParticle) e.getParticle()).getDeclaration().getFingerprint();
                        AutomatonState s = state.getTransition(omittedfp, type).getTargetState();
                        // Only this one-step lookahead is tested, so an element that needs two
                        // missing predecessors produces no suggestion here.
                        if (s.getTransition(fingerprint, type) != null) {
                            possibleOmissions.add(omission);
                            if (firstOmission == null) {
                                firstOmission = omission;
                            }
                        }
                    }
                    if (!possibleOmissions.isEmpty()) {
                        if (possibleOmissions.size() == 1) {
                            fsb.append("It must be preceded by " + Err.wrap(firstOmission.getEQName(), Err.ELEMENT) + ". ");
                        } else if (possibleOmissions.size() > 5) {
                            fsb.append("It must be preceded by another element, for example " +
                                    Err.wrap(firstOmission.getEQName(), Err.ELEMENT) + ". ");
                        } else {
                            fsb.append("It must be preceded by one of: ");
                            boolean first = true;
                            for (StructuredQName poss : possibleOmissions) {
                                if (!first) {
                                    fsb.append(", ");
                                }
                                // Candidates in the same namespace as the rejected element are
                                // shown by local name only, which keeps the list short.
                                if (poss.getURI().equals(nodeName.getURI())) {
                                    fsb.append(Err.wrap(poss.getLocalPart(), Err.ELEMENT));
                                } else {
                                    fsb.append(Err.wrap(poss.getEQName(), Err.ELEMENT));
                                }
                                first = false;
                            }
                            fsb.append(". ");
                        }
                        explained = true;
                    }
                }
            } catch (MissingComponentException e) {
                // no action
            }

            // test whether the element is expected to be in a different namespace
            if (!explained) {
                // Looks for an element edge with the same local name but a different namespace.
                // Only the first such edge is reported, and an empty URI is shown as "no
                // namespace".
                Iterator<Edge> edges = state.getEdges();
                while (edges.hasNext()) {
                    String foundLocal = nodeName.getLocalPart();
                    String foundURI = nodeName.getURI();
                    Edge e = edges.next();
                    if (e.getParticle() instanceof ElementParticle) {
                        String local = ((ElementParticle) e.getParticle()).getName();
                        if (local.equals(foundLocal)) {
                            String uri = ((ElementParticle) e.getParticle()).getNamespaceURI();
                            fsb.append("The element is in " +
                                    ("".equals(foundURI) ? "no namespace" : "namespace " + foundURI) +
                                    " but it should be in " +
                                    ("".equals(uri) ? "no namespace" : "namespace " + uri) + ". ");
                            explained = true;
                            break;
                        }
                    }
                }
            }

            if (!explained) {
                // The open content wildcard's own reason is appended if it gives one, but
                // explained stays false, so the list of allowed elements still follows.
                Wildcard openContentWildcard = type.getOpenContentWildcard();
                if (openContentWildcard != null) {
                    String s = openContentWildcard.reasonForNonMatch(nodeName, true, getConfiguration(), type);
                    if (s != null) {
                        fsb.append("It does not match the open content wildcard: ");
                        fsb.append(s);
                    }
                }
            }
        }

        // Generic fallback: lists what the current state would accept. It is reached for the end
        // of content and for rejected names alike.
        if (!explained) {

            Set<String> specificTransitions = new HashSet<>();
            StructuredQName expected = null;
            Set<String> specificURIs = new HashSet<>();
            String namespace = null;

            // Names are collected as display names in a set, so duplicates collapse. expected ends
            // up as the last element edge seen and is used only when exactly one name was
            // collected. namespace is the last URI seen, which is the only URI when uniform.
            Iterator<Edge> specificEdges = state.getEdges();
            while (specificEdges.hasNext()) {
                Edge e = specificEdges.next();
                if (e.getParticle() instanceof ElementParticle) {
                    expected = (e.getParticle()).getTargetComponentName();
                    specificTransitions.add(((ElementParticle) e.getParticle()).getDisplayName());
                    namespace = ((ElementParticle) e.getParticle()).getNamespaceURI();
                    specificURIs.add(namespace);
                }
            }

            // Wildcard edges are gathered separately because they are reported differently from
            // named elements.
            Set<Wildcard> wildcards = new HashSet<>();

            Iterator<Edge> wildcardEdges = state.getEdges();
            while (wildcardEdges.hasNext()) {
                Edge e = wildcardEdges.next();
                if (e.getParticle() instanceof ElementWildcard) {
                    wildcards.add(((ElementWildcard) e.getParticle()).getWildcard());
                }
            }

            // A state with no edges at all: before any child this means the type cannot be
            // satisfied; after a child, nothing more may follow.
            if (specificTransitions.isEmpty() && wildcards.isEmpty()) {
                if (previousElement == -1) {
                    fsb.append("In fact, nothing is allowed: the type has no valid instances. ");
                } else {
                    fsb.append("No further elements are allowed at this point. ");
                }
            } else {
                if (!specificTransitions.isEmpty()) {

                    if (specificTransitions.size() != 1) {
                        // If all candidates share one namespace, it is stated once and prefixes
                        // are removed, so "p:item" prints as "item". At most ten names are
                        // printed; with 13 names, ten are shown followed by ", and 3 others".
                        boolean uniform = specificURIs.size() == 1;
                        fsb.append("The following elements would be valid here");
                        if (uniform) {
                            fsb.append(", all in ");
                            fsb.append("".equals(namespace) ? "no namespace" : "namespace " + namespace);
                        }
                        fsb.append(": ");

                        int i = 0;
                        for (String s : specificTransitions) {
                            if (i >= 10) {
                                fsb.append(", and " + (specificTransitions.size() - 10) + " others");
                                break;
                            }
                            if (i++ > 0) {
                                fsb.append(", ");
                            }
                            if (uniform) {
                                int c = s.indexOf(':');
                                if (c < 0) {
                                    fsb.append(s);
                                } else {
                                    fsb.append(s.substring(c + 1));
                                }
                            } else {
                                fsb.append(s);
                            }
                        }
                        // A final state means ending the content here would also be valid.
                        if (state.isFinalState()) {
                            fsb.append(" (or nothing)");
                        }
                        fsb.append(". ");
                    } else {
                        fsb.append("Expected ");
                        fsb.append(Err.wrap(expected.getEQName(), Err.ELEMENT));
                        if (state.isFinalState()) {
                            fsb.append(" or nothing");
                        }
                        fsb.append(". ");
                    }
                }

                // At the end of content the wildcards are only mentioned. For a rejected child, a
                // single wildcard explains its own mismatch, while several are summarised in one
                // sentence.
                if (nodeName == null) {
                    if (!wildcards.isEmpty()) {
                        if (!specificTransitions.isEmpty()) {
                            fsb.append("Alternatively, an element that matches ");
                        } else {
                            fsb.append("Expected an element that matches ");
                        }
                        if (wildcards.size() == 1) {
                            fsb.append("the");
                        } else {
                            fsb.append("an");
                        }
                        fsb.append(" <xs:any> wildcard. ");
                    }
                } else {
                    if (wildcards.size() == 1) {
                        for (Wildcard w : wildcards) {
                            fsb.append("There is an <xs:any> wildcard, but it does not match: ");
                            fsb.append(w.reasonForNonMatch(nodeName, true, getConfiguration(), type));
                        }
                    } else if (wildcards.size() > 1) {
                        fsb.append("There are several <xs:any> wildcards, but none of them match. ");
                    }
                }
            }
        }
        return fsb.toString();
    }

    /**
     * Chooses a validator for a child that the content model could not place. childValidator is
     * cleared first so that a validator left from an earlier child is not reused.
     */
    private void recover(NodeName elemName, AttributeMap attributes, NamespaceMap namespaces,
                         Location locationId, int properties) throws XPathException {
        childValidator = null;
        // The type comes from the element's name alone, without the automaton. An abstract complex
        // type is not used, since it cannot validate an instance.
        SchemaType childType = type.getContextDeterminedTypeForElement(elemName.getStructuredQName());
        if (childType != null &&
                (!childType.isComplexType() || !((ComplexType) childType).isAbstract())) {
            List<ValidationFailure> failures = new ArrayList<>(1);
            childValidator = makeValidator(null, elemName.getStructuredQName(),
                    locationId, getValidationContext(), childType, Validation.BY_TYPE,
                    getPipelineConfiguration(), nextReceiver, failures);
            // Problems found while building the validator are reported as non-fatal, since the
            // child has already been reported as misplaced.
            for (ValidationFailure failure : failures) {
                reportValidationError(failure, false, locationId);
            }
        }
        // Without a usable type, the child is annotated as any type and passed through an
        // AnyTypeValidator.
        if (childValidator == null) {
            childType = AnyType.getInstance();
            childValidator = new AnyTypeValidator(nextReceiver);
        }
        // The start tag goes straight to the next receiver with the recovered type rather than
        // through the superclass, which the accepted path in startElement uses.
        nextReceiver.startElement(elemName, childType, attributes, namespaces, locationId, properties);
    }


    /**
     * Returns the validator chosen by the last startElement or recover call.
     */
    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    @Override
    public void characters(CharSequence chars,
                           Location locationId,
                           int properties)
            throws XPathException {
        // Text is rejected first if the element was marked nil, whatever the content type.
        checkNoCharactersWhenNil(locationId);
        if (mixed) {
            // Text is kept only when a fixed or default value will need it in endElement; it is
            // forwarded to the next receiver in every mixed case.
            if (fixedValue != null || defaultValue != null) {
                if (buffer == null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.cat(chars);
            }
            nextReceiver.characters(chars, locationId, properties);
        } else {
            // In element-only content, whitespace-only text is allowed and is forwarded unless
            // stripping is in force.
            if (Whitespace.isWhite(chars)) {
                // whitespace in element-only content is passed on unless it is to be ignored
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                // Non-whitespace text is reported and not forwarded. The element is not marked
                // locally invalid, so its later children are still checked against the automaton.
                String message = "The content model for " + getContainingElementName() + " does not allow character content";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(type);
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                reportValidationError(ve, true, locationId);
            }
        }
    }

    @Override
    public void endElement() throws XPathException {
        // Fixed value rules are applied before the default and before the final-state check.
        if (fixedValue != null) {
            // A nilled element cannot carry a fixed value. After the report, the end tag is
            // forwarded and the method returns at once, so neither the default nor the content
            // model check runs.
            if (isNilled()) {
                String message = "The " + getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(type);
                reportValidationError(ve, true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            } else if (buffer == null || buffer.isEmpty()) {
                // Empty content takes the fixed value. It goes through characters, so in mixed
                // content it is buffered and forwarded like parsed text.
                characters(fixedValue, Loc.NONE, ReceiverOption.NONE);
            } else if (!buffer.toString().equals(fixedValue)) {
                String message = "The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. Fixed value is " +
                        Err.wrap(fixedValue, Err.VALUE) + ", actual value is " + Err.wrap(buffer, Err.VALUE);
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(type);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // The default applies only when the element is not nilled and has no child elements and no
        // text at all. When a fixed value was just supplied the buffer is no longer empty, so it is
        // never sent twice.
        if (defaultValue != null && !foundChildren && !isNilled() && (buffer == null || buffer.isEmpty())) {
            characters(defaultValue, Loc.NONE, ReceiverOption.NONE);
        }
        // A non-final state means the content ended early. This is not reported for a nilled
        // element, or for one already invalid, whose error has already been given.
        if (!(state.isFinalState())) {
            if (!(isNilled() || locallyInvalid)) {
                String message = supplyReasonForNonMatch(null);
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(type);
                ve.setConstraintReference(1, "cvc-complex-type", "2.4");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // The end tag is forwarded in every case, including after errors, so the output stays well
        // nested.
        nextReceiver.endElement();
    }
}
