/*
 * Validates the children of an element whose complex type uses an xs:all group, where order is
 * free and only occurrence counts matter. Each child is looked up by name fingerprint in the
 * group's counter map; its count is kept in the counters array, and a child validator is chosen
 * for it. If a name has no particle or has used up its maxOccurs, the child is tried against the
 * group's wildcards, then the type's open content wildcard. Character data is checked against the
 * mixed flag. endElement compares every counter with its minOccurs before passing the end event
 * downstream.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntToIntMap;

/**
 *
 * AllElementValidator for checking the content of an xs:all complex type.
 * This class validates the contents of a complexType that uses xs:all. The logic is quite different
 * from a standard model group.
 */

public class AllElementValidator extends AttributeValidator {

    private UserComplexType type;
    private AllModelGroup allGroup;
    private boolean mixed;
    /**
     * Stays true until a child element arrives, or character data arrives in mixed content;
     * endElement uses it with emptiable to skip minOccurs checks for an empty element whose group
     * may be empty.
     */
    private boolean empty = true;
    private boolean emptiable;
    /**
     * One slot per entry of the group's minima: wildcard counters come first, in getWildcards()
     * order, and element-particle counters follow, as endElement reads them. A slot set to
     * Integer.MIN_VALUE after an excess report stays negative, so the found >= 0 tests in
     * endElement raise no second minOccurs error for it.
     */
    private int[] counters;
    /**
     * True when the configured space-stripping rule is anything other than the no-stripping rule;
     * whitespace-only text in element-only content is then dropped rather than passed on.
     */
    private boolean ignoreIgnorable;
    /**
     * Set when a child matches the open content wildcard and the type's open content mode equals
     * 3, the suffix case named in reportNotAllowedInSuffix; later children matching a group
     * particle or wildcard are reported.
     */
    private boolean inOpenSuffix;

    /**
     * Throws IllegalStateException if the type has no xs:all compositor.
     */
    AllElementValidator(UserComplexType type, Receiver next)
            throws MissingComponentException {
        super(next);
        this.type = type;
        mixed = type.isMixedContent();
        setAnnotation(type);
        setAttributeGroup(type.getCombinedAttributeGroup());
        ModelGroupParticle allParticle = type.getAllCompositor();
        if (allParticle == null) {
            throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
        }
        allGroup = (AllModelGroup)allParticle.getGroup();
        emptiable = allParticle.isEmptiable();
        counters = new int[allGroup.getMinima().length];
    }

    /**
     * Must run before any content events, because getConfiguration and ignoreIgnorable both depend
     * on the pipeline configuration stored here.
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        ignoreIgnorable = getConfiguration().getParseOptions().getSpaceStrippingRule() !=
                NoElementsSpaceStrippingRule.getInstance();
    }

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * startElement is called at the start of a child element. It counts the occurrence against the
     * matching element particle or wildcard of the xs:all group and sets up a validator for the child.
     * @param nameCode Identifies the name of the element being output
     * @param locationId the location of the element
     * @param properties properties of the element node
     * @throws XPathException if validation fails
     */

    public void startElement(NodeName nameCode, SchemaType typeCode, AttributeMap attributes,
                             NamespaceMap namespaces, Location locationId, int properties)
            throws XPathException {
        Configuration config = getConfiguration();
        NamePool pool = config.getNamePool();
        SchemaType annotation = null;
        // The counter map returns its default value for a name with no element particle in the
        // group.
        int key = nameCode.obtainFingerprint(pool);
        empty = false;
        boolean exhausted;
        IntToIntMap counterMap = allGroup.getCounterMap();
        int counter = counterMap.get(key);
        boolean foundElementParticle = counter != counterMap.getDefaultValue();
        exhausted = !foundElementParticle;
        if (foundElementParticle) {
            // Counts this occurrence before checking it, so the occurrence that goes past
            // maxOccurs is the one reported.
            int count = ++counters[counter];
            int max = allGroup.getMaxima()[counter];
            // For example, with maxOccurs 2 the third occurrence
            // makes count 3 > 2.
            exhausted = max != Particle.UNBOUNDED && count > max;
        }

        // Reached when the name has no particle or its particle is full; for example, a third
        // occurrence of an element with maxOccurs 2 may still be accepted by a wildcard.
        if (exhausted) {
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int w = 0;
            for (ElementWildcard wildcard : wildcards) {
                // Only the first matching wildcard takes the element; w follows the loop so it
                // equals that wildcard's counter slot.
                if (wildcard.getWildcard().matches(nameCode, true, config, type)) {
                    if (inOpenSuffix) {
                        reportNotAllowedInSuffix(nameCode, locationId);
                    }
                    // A slot already set to Integer.MIN_VALUE stays hugely negative after
                    // incrementing, so it never exceeds wmax again and is reported only once.
                    int found = ++counters[w];
                    int wmax = wildcard.getMaxOccurs();
                    if (wmax != Particle.UNBOUNDED && found > wmax) {
                        reportExcess(nameCode, locationId, wmax);
                        counters[w] = Integer.MIN_VALUE;
                    }
                    annotation = processWildcardTerm(wildcard.getWildcard(), nameCode, locationId);
                    break;
                }
                w++;
            }
            if (annotation == null) {
                // No wildcard of the group accepts the element; the type's open content may still allow it
                Wildcard openWildcard = type.getOpenContentWildcard();
                if (openWildcard != null && openWildcard.matches(nameCode, true, config, type)) {
                    annotation = processWildcardTerm(openWildcard, nameCode, locationId);
                    inOpenSuffix = type.getOpenContentMode() == 3;
                }
            }

            // Nothing accepted the element: the error is reported, and the child is still
            // processed by an AnyTypeValidator annotated xs:anyType so the event stream carries
            // on.
            if (annotation == null) {
                if (foundElementParticle) {
                    reportExcess(nameCode, locationId, allGroup.getMaxima()[counter]);
                    // Marks the particle's counter negative so endElement raises no minOccurs
                    // error for this particle as well.
                    counters[counter] = Integer.MIN_VALUE;
                } else {
                    String reason = "";
                    // A specific mismatch reason is added only when the group has exactly one
                    // wildcard; otherwise the message carries just the general text.
                    if (wildcards.size() == 1) {
                        Iterator it = wildcards.iterator();
                        ElementWildcard wildcard = (ElementWildcard)it.next();
                        reason = ". " + wildcard.getWildcard().reasonForNonMatch(nameCode, true, config, type);
                    }
                    reportNotAllowed(nameCode, locationId, reason);
                }
                childValidator = new AnyTypeValidator(getNextReceiver());
                annotation = AnyType.getInstance();
            }
        } else {
            if (inOpenSuffix) {
                reportNotAllowedInSuffix(nameCode, locationId);
            }
            // The element matched a particle within its limits; the declaration comes from the
            // group's map, keyed by the same fingerprint as the counter.
            ElementDecl contextDeterminedDeclaration =
                    allGroup.getDeclarationMap().get(key);
            makeChildValidator(contextDeterminedDeclaration, nameCode.getStructuredQName(), locationId, 0);
            annotation = childValidator.getAnnotation();
        }
        // The event goes upstream with the annotation chosen by whichever branch accepted the
        // child.
        super.startElement(nameCode, annotation, attributes, namespaces, locationId, properties);
    }

    private void reportExcess(NodeName elemName, Location locationId, int maxAllowed)
            throws XPathException {
        ValidationFailure ve = new ValidationFailure("Element " + Err.wrap(elemName.getDisplayName(),Err.ELEMENT) +
                " exceeds limits defined in xs:all group: maxOccurs is " + maxAllowed);
        ve.setConstraintReference(1, "cvc-model-group", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowed(NodeName elemName, Location locationId, String reason) throws XPathException {
        ValidationFailure ve = new ValidationFailure("Element " + Err.wrap(elemName.getDisplayName(),Err.ELEMENT) +
               " is not allowed in the content of the xs:all group" + reason);
        ve.setConstraintReference(1, "cvc-complex-content", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowedInSuffix(NodeName elemName, Location locationId)
            throws XPathException {
        ValidationFailure ve = new ValidationFailure("Element " + Err.wrap(elemName.getDisplayName(),Err.ELEMENT) +
               " cannot appear in the content of the xs:all group after an element that matches open content with mode=suffix");
        ve.setConstraintReference(1, "cvc-complex-content", "2");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Character data is an error if the element is nilled; mixed content accepts any text and
     * makes the element non-empty.
     */
    public void characters(CharSequence chars, Location locationId, int properties)
            throws XPathException {
        checkNoCharactersWhenNil(locationId);
        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            empty = false;
        } else if (Whitespace.isWhite(chars)) {
            if (!ignoreIgnorable) {
                nextReceiver.characters(chars, locationId, properties);
            }
        } else {
            ValidationFailure ve = new ValidationFailure(
                    "The content model for the type " + type.getDescription() +
                            " does not allow character content");
            ve.setConstraintReference(1, "cvc-complex-type", "2.3");
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
        }
    }

    public void endElement()
            throws XPathException {
        // Minimum checks are skipped for a nilled element, and for an empty element when the all
        // group may be empty.
        if ((!empty || !emptiable) && !isNilled()) {
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int[] minima = allGroup.getMinima();
            // Validate the declared element terms in the content model
            for (int i = wildcards.size(); i < counters.length; i++) {
                int found = counters[i];
                if (found < minima[i] && found >= 0) {
                    String name = allGroup.getNameCodes()[i].getDisplayName();
                    String container;
                    if (getContainingElement() == null) {
                        if (type.isAnonymousType()) {
                            StructuredQName nc = type.getContainingDeclarationName();
                            container = "element " + nc.getDisplayName();
                        } else {
                            container = "element of type " + type.getDescription();
                        }
                    } else {
                        container = getContainingElementName();
                    }
                    // For example, minOccurs 2 with one occurrence gives "has 1 occurrence but
                    // minOccurs is 2"; zero occurrences gives "is not present".
                    String msg = "In content of " + container + ": element " + Err.wrap(name,Err.ELEMENT) +
                            (found == 0 ? " is not present" :
                                    " has " + found + " occurrence" + (found == 1 ? "" : "s") +
                                    " but minOccurs is " + allGroup.getMinima()[i]);
                    ValidationFailure ve = new ValidationFailure(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    ve.setSchemaType(type);
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }

            // Validate any wildcard terms
            int index = 0;
            // index walks the wildcard slots at the front of counters, in the same order
            // startElement used.
            for (ElementWildcard wildcard : wildcards) {
                int found = counters[index++];
                int min = wildcard.getMinOccurs();
                if (found < min && found >= 0) {
                    String container;
                    if (getContainingElement() == null) {
                        if (type.isAnonymousType()) {
                            container = "element " + type.getContainingDeclarationName().getDisplayName();
                        } else {
                            container = "element of type " + type.getDescription();
                        }
                    } else {
                        container = Err.wrap(getContainingElement().getDisplayName(),Err.ELEMENT);
                    }
                    // For example, minOccurs=3 with one match gives "Only 1 child element found to
                    // match element wildcard with minOccurs=3".
                    String msg = "In content of " + container + ": " +
                            (found == 0 ? "No" : "Only " + found) + " child element" + (found == 1 ? "" : "s") +
                            " found to match element wildcard with minOccurs=" + min;
                    ValidationFailure ve = new ValidationFailure(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    ve.setSchemaType(type);
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // The end event is forwarded whether or not any minimum check failed.
        nextReceiver.endElement();
    }

}
