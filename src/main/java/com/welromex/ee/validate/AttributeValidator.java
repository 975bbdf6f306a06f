/*
 * Validates an element's attributes against the attribute group set by setAttributeGroup. The
 * incoming attributes are first checked in a loop: declared uses first, then the four built-in xsi
 * attributes, then the wildcard. Declared types are applied as annotations, and ID counts,
 * xs:NOTATION use and fixed values are checked. Inheritable attributes are passed to the attribute
 * inheritor. A second pass over the declared uses reports missing required attributes and adds
 * default values, binding new namespace prefixes if needed. The class also checks start tags and
 * text against xsi:nil, and picks a child validator for elements matched by an element wildcard.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntToIntMap;

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Null unless the group has an attribute wildcard; when null, an attribute that is neither
     * declared nor one of the four built-in xsi attributes is reported as not allowed.
     */
    private AttributeWildcard attributeWildcard = null;
    /**
     * Stays null until setAttributeGroup receives a non-null group; while null, no attribute is
     * treated as declared and the required/default pass after the loop is skipped.
     */
    private IntHashMap<AttributeUse> declaredAttributes; // Map from fingerprint to AttributeUse
    /**
     * Gives each declared attribute fingerprint an index into found; a fingerprint with no entry
     * returns the map's default value.
     */
    private IntToIntMap attributeCounterMap;
    /**
     * One flag per counter-map entry, set when the matching declared attribute occurs; the pass
     * after the loop reads it to decide between "required attribute missing" and "add default".
     */
    private boolean[] found;
    /**
     * Counts attributes whose declared type has xs:ID as its built-in base; startElement resets
     * it, and the count reaching 2 under XSD 1.0 triggers the multiple-ID error.
     */
    private int idAttributes = 0;
    /**
     * Type of the last attribute that had a declaration, exposed through
     * getMostRecentAttributeType; an attribute without a declaration leaves the earlier value in
     * place.
     */
    SimpleType latestAttributeType = null;

    /**
     * Construct an AttributeValidator
     *
     * @param next the next receiver in the pipeline
     */
    public AttributeValidator(Receiver next) {
        super(next);
    }

    /**
     * Set the attribute group associated with the element being strictly validated
     *
     * @param attributeGroup the declaration of the attribute group
     */

    public void setAttributeGroup(AttributeGroupDecl attributeGroup) {
        // A null group leaves the wildcard, declared map, counter map and flags from any earlier
        // call unchanged.
        if (attributeGroup != null) {
            attributeWildcard = attributeGroup.getAttributeWildcard(null);
            declaredAttributes = attributeGroup.getDeclaredAttributes();
            attributeCounterMap = attributeGroup.getCounterMap();
            // Sized to the counter map, so every counter it returns (other than the default) is a
            // valid index.
            found = new boolean[attributeCounterMap.size()];
        }
    }

    /**
     * Validate the attributes of an element, adding any defaulted attributes
     */

    @Override
    public AttributeMap validateAttributes(AttributeMap in, List<NamespaceBinding> additionalNamespaces)
            throws XPathException {
        // Used only in the defaults pass, to read whether parse options ask for attribute defaults
        // to be expanded.
        PipelineConfiguration pipe = getPipelineConfiguration();
        // Attribute maps are immutable, so each put returns a new map that must be assigned back
        // to result.
        AttributeMap result = EmptyAttributeMap.getInstance();
        for (AttributeInfo att : in) {

            NodeName attName = att.getNodeName();
            String value = att.getValue();
            Location location = att.getLocation();
            SimpleType type = att.getType();
            int properties = att.getProperties();

            // Check for xsi:nil
            int fingerprint = att.getNodeName().obtainFingerprint(getNamePool());
            // xsi:nil is inspected before the declaration lookup, so the nil state is set even if
            // the attribute later fails other checks. Example: value " true " trims to "true" and
            // sets nilled unless nillability is IGNORED; "false" or "0" leave it unchanged.
            if (fingerprint == StandardNames.XSI_NIL) {
                if (getNillability() == Nillability.DISALLOWED) {
                    reportNotNillable(attName, location);
                }
                String trimmed = Whitespace.trim(value);
                if (getNillability() != Nillability.IGNORED &&
                        (trimmed.equals("true") || trimmed.equals("1"))) {
                    nilled = true;
                }
            }

            // Assign the default annotation for the attribute
            SimpleType annotation = type;

            // Look for local attribute declarations within this content particle
            AttributeUse use = declaredAttributes == null ? null : declaredAttributes.get(fingerprint);
            AttributeDecl decl = null;
            // A prohibited use is handled like an undeclared attribute and falls through to the
            // xsi/wildcard branch.
            if (use != null && !use.isProhibited()) {
                decl = (AttributeDecl) use.getTarget();
                int counter = attributeCounterMap.get(fingerprint);
                // The default value means the fingerprint has no counter slot, so no flag is set
                // for it.
                if (counter != attributeCounterMap.getDefaultValue()) {
                    found[counter] = true;
                }
            } else {
                // Not locally declared: the xsi attributes are always allowed, otherwise consult the wildcard
                boolean implicitlyAllowed = false;
                String uri = attName.getURI();
                // xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation are
                // accepted without any declaration or wildcard; they get no decl, so they keep
                // their incoming annotation.
                if (uri.equals(NamespaceConstant.SCHEMA_INSTANCE) &&
                        (fingerprint == StandardNames.XSI_TYPE ||
                                fingerprint == StandardNames.XSI_NIL ||
                                fingerprint == StandardNames.XSI_SCHEMA_LOCATION ||
                                fingerprint == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION)) {
                    implicitlyAllowed = true;
                }
                if (!implicitlyAllowed) {
                    if (attributeWildcard != null) {
                        // A name that does not match is reported, but processing still goes on to
                        // look for a global declaration.
                        if (!attributeWildcard.getWildcard().matches(attName, false, getConfiguration(), null)) {
                            attributeDoesNotMatchWildcard(attName, location);
                        }
                        // See if we can find a global attribute declaration
                        String process = attributeWildcard.getWildcard().getProcessContents();
                        // With "skip" no declaration is sought and the attribute is not validated;
                        // with "lax" a global declaration is used if one exists; with "strict" a
                        // missing declaration is an error.
                        if (!process.equals("skip")) {
                            decl = (AttributeDecl) getConfiguration().getAttributeDeclaration(attName.getStructuredQName());
                            if (decl == null && process.equals("strict")) {
                                noAttributeDeclarationAvailable(attName, location);
                            }
                        }
                    } else {
                        // Undeclared, not a built-in xsi attribute, and no wildcard to admit it.
                        attributeIsNotAllowed(attName, location);
                    }
                }
            }

            if (decl != null) {
                // Validate the attribute string-value
                SimpleType declaredType = decl.getSimpleType();
                latestAttributeType = declaredType;

                // Check for IDs
                if (declaredType.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                    idAttributes++;
                    if (idAttributes == 2 && getConfiguration().getXsdVersion() == Configuration.XSD10) {
                        multipleIdAttributes(attName, location);
                    }
                }

                // xs:NOTATION itself cannot be used for validation, only a subtype that enumerates notations
                if (declaredType.getFingerprint() == StandardNames.XS_NOTATION) {
                    notationIsAbstract(location);
                }

                // Validate the attribute value
                ValidationFailure err =
                        declaredType.validateContent(value,
                                getNamespaceResolver(),
                                getConfiguration().getConversionRules());
                if (err != null) {
                    // After a failure the annotation stays as the incoming type and the
                    // fixed-value checks are skipped.
                    err.setConstraintReference(2, "cvc-complex-type", "3");
                    Location attLocation = makeAttributeLocation(attName, location);
                    reportValidationError(err, false, attLocation);

                } else {

                    // If the type of the attribute is a user-defined atomic type, then after validation a
                    // shared instance of the value is obtained.
                    if (declaredType instanceof UserAtomicType) {
                        // The shared instance replaces value, so the fixed-value tests, the
                        // inheritor and the output attribute all receive it.
                        value = ((UserAtomicType) declaredType).getSharedInstance(value);
                    }

                    annotation = declaredType;
                    // Check the value against any fixed value constraints
                    boolean matchesFixed = true;
                    // The attribute use and the declaration may each carry a fixed value; the
                    // value must satisfy both, and failing either sets matchesFixed to false.
                    if (use != null && use.getFixedValueConstraint() != null) {
                        matchesFixed = use.getFixedValueConstraint().testFixedValue(getConfiguration(), value, declaredType, getNamespaceResolver());
                    }
                    if (decl.getFixedValueConstraint() != null) {
                        matchesFixed = matchesFixed && decl.getFixedValueConstraint().testFixedValue(getConfiguration(), value, declaredType, getNamespaceResolver());
                    }
                    if (!matchesFixed) {
                        mismatchWithFixedValue(attName, value, location, use, decl);
                    }
                }
            }

            // && binds tighter than ||: when a use exists, only its inheritable flag counts and
            // the declaration's flag is ignored; the declaration's flag applies only when there is
            // no use.
            if (use != null && use.isInheritable() || use == null && decl != null && decl.isInheritable()) {
                // Records the attribute against the inheritor's current element; passing the whole
                // value here lets descendants without the attribute receive it later.
                getAttributeInheritor().notifyInheritableAttribute(attName, value, location, properties);
            }

            // Every input attribute is copied into the result, including ones just reported as
            // invalid or not allowed, carrying either the declared type or its original
            // annotation.
            result = result.put(new AttributeInfo(attName, annotation, value, location, properties));

        } // end of loop over attributes

        // Check for absent attributes with default values, and for absent attributes that are required

        if (declaredAttributes != null) {
            // Walks every declared fingerprint, and uses found to tell which ones were absent from
            // this element.
            IntIterator keyIter = declaredAttributes.keyIterator();
            while (keyIter.hasNext()) {
                int key = keyIter.next();
                int counter = attributeCounterMap.get(key);
                if (!found[counter]) {
                    AttributeUse use = declaredAttributes.get(key);
                    // A missing required attribute is reported at the containing element's
                    // location, and no default is added for it.
                    if (use.isRequired()) {
                        String name = use.getTargetComponentName().getEQName();
                        String message = "Required attribute " +
                                Err.wrap(name, Err.ATTRIBUTE) +
                                " is missing on " +
                                getContainingElementName();
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, getContainingElementLocationId());

                    } else {
                        // Defaults are added only when the parse options ask for expansion; the
                        // default value takes priority, and the fixed value's string form is used
                        // when there is no default.
                        if (pipe.getParseOptions().isExpandAttributeDefaults()) {
                            String value = use.getUnderlyingDefaultValue();
                            if (value == null) {
                                AtomicSequence fixed = use.getUnderlyingFixedValue();
                                value = fixed == null ? null : fixed.getStringValue();
                            }
                            if (value != null) {
                                // A namespace-sensitive default such as a QName is validated again
                                // here, because its prefixes must resolve in this element's
                                // namespace context.
                                if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                    checkNamespaceSensitiveDefaultValue(use, value);
                                }
                                NamePool pool = getNamePool();
                                String uri = use.getTargetComponentName().getURI();
                                String prefix = null;
                                // The prefix is chosen in this order: the first non-empty prefix
                                // the element already binds to this URI, then the declared name's
                                // own prefix, then a suggestion from the name pool, and finally
                                // "ns".
                                if (!uri.isEmpty()) {
                                    // See if the element itself uses a prefix for this URI
                                    NamespaceResolver resolver = getNamespaceResolver();
                                    Iterator<String> iter = resolver.iteratePrefixes();
                                    while (iter.hasNext()) {
                                        String p = iter.next();
                                        if (!p.isEmpty() && uri.equals(resolver.getURIForPrefix(p, false))) {
                                            prefix = p;
                                            break;
                                        }
                                    }
                                    // If not, allocate a prefix
                                    if (prefix == null) {
                                        prefix = use.getTargetComponentName().getPrefix();
                                        if (prefix.isEmpty()) {
                                            prefix = pool.suggestPrefixForURI(uri);
                                        }
                                        if (prefix == null) {
                                            prefix = "ns";
                                        }

                                        // Ensure the prefix isn't already in use
                                        while (true) {
                                            String u = getNamespaceResolver().getURIForPrefix(prefix, false);
                                            if (u == null || u.equals(uri)) {
                                                break;
                                            }
                                            // Add a digit to make the prefix unique
                                            prefix += "1";
                                        }

                                        // The new binding is added to the caller's list so the
                                        // prefix can be declared on the element; the resolver used
                                        // above does not yet contain it.
                                        additionalNamespaces.add(new NamespaceBinding(prefix, uri));
                                    }
                                } else {
                                    // An attribute in no namespace always has the empty prefix.
                                    prefix = "";
                                }
                                // properties value 8 marks the attribute as defaulted
                                result = result.put(
                                        new AttributeInfo(new CodedName(key, prefix, getNamePool()),
                                                use.getAttributeDeclaration().getSimpleType(),
                                                value, Loc.NONE, 8));
                            }
                        }
                    }
                }
            }
        }
        // Contains the supplied attributes with their annotations, plus any defaulted attributes
        // added in the second pass.
        return result;
    }

    /**
     * Reports a failure at the containing element's location rather than at an attribute, since
     * the defaulted attribute has no source location.
     */
    private void checkNamespaceSensitiveDefaultValue(AttributeUse use, String value) throws XPathException {
        ValidationFailure err =
                use.getAttributeDeclaration().getSimpleType().validateContent(
                        value, getNamespaceResolver(), getConfiguration().getConversionRules()
                );
        if (err != null) {
            String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, getContainingElementLocationId());
        }
    }

    /**
     * Reads the fixed value from the use when one exists, otherwise from the declaration; the
     * message names the fixed value only when it is a single AtomicValue, and otherwise adds an
     * empty string.
     */
    private void mismatchWithFixedValue(NodeName attName, String value, Location location, AttributeUse use, AttributeDecl decl) throws XPathException {
        AtomicSequence fixed;
        if (use != null) {
            fixed = use.getUnderlyingFixedValue();
        } else {
            fixed = decl.getFixedValue();
        }
        String message = "The actual value " +
                Err.wrap(value, Err.VALUE) +
                " of attribute " +
                Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " does not match the required fixed value " +
                (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-au", "0");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    /**
     * Reported at the attribute's own location, not through makeAttributeLocation like the other
     * attribute errors.
     */
    private void notationIsAbstract(Location location) throws XPathException {
        String message =
                "Cannot validate against type xs:NOTATION (only against a subtype defining an enumeration of values)";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "enumeration-required-notation", "0");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, location);
    }

    private void multipleIdAttributes(NodeName attName, Location location) throws XPathException {
        String message = "Element has more than one ID attribute";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "5");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    /**
     * Before reporting, searches the declared uses for one with the same local name; the first
     * match adds a hint naming the namespace where the attribute would be accepted.
     */
    private void attributeIsNotAllowed(NodeName attName, Location location) throws XPathException {
        String possibleNamespaceMessage = "";
        if (declaredAttributes != null) {
            Iterator<AttributeUse> useIter = declaredAttributes.valueIterator();
            while (useIter.hasNext()) {
                AttributeUse au = useIter.next();
                if (au.getTargetComponentName().getLocalPart().equals(attName.getLocalPart())) {
                    String ns = au.getTargetComponentName().getURI();
                    if (ns.isEmpty()) {
                        possibleNamespaceMessage = " (it would be allowed in no namespace)";
                    } else {
                        possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ")";
                    }
                    break;
                }
            }
        }
        String message = "Attribute " +
                Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " is not allowed on " +
                getContainingElementName() +
                possibleNamespaceMessage;
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "3");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, makeAttributeLocation(attName, location));
    }

    private void reportNotNillable(NodeName attName, Location location) throws XPathException {
        String message = "The element is not nillable, so xsi:nil must not be present";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-elt", "3.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, makeAttributeLocation(attName, location));
    }

    /**
     * Called only when the wildcard's processContents is "strict" and no global attribute
     * declaration exists for the name.
     */
    private void noAttributeDeclarationAvailable(NodeName attName, Location location) throws XPathException {
        String message = "The <xs:anyAttribute> that matches attribute " +
                Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " requires strict validation, but no attribute declaration is available";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-wildcard", "2");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    /**
     * Appends the wildcard's own explanation of why the name fails to match to the message.
     */
    private void attributeDoesNotMatchWildcard(NodeName attName, Location location) throws XPathException {
        String reason = attributeWildcard.getWildcard().reasonForNonMatch(attName, false, getConfiguration(), null);
        String message = "Attribute " +
                Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " is not allowed on " +
                getContainingElementName() +
                ". " + reason;
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    /**
     * Combines the containing element, the attribute name and the source location, so an error can
     * point to one specific attribute.
     */
    private AttributeLocation makeAttributeLocation(NodeName attName, Location location) {
        return new AttributeLocation(getContainingElement(), attName.getStructuredQName(), location);
    }

    /**
     * Returns the declared type of the last attribute that had a declaration, on this element or
     * an earlier one, or null if none has had one yet.
     */
    public SimpleType getMostRecentAttributeType() {
        return latestAttributeType;
    }

    /**
     * Notify the start of an element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // The ID count applies to one element at a time, so it restarts at zero for each start
        // tag.
        idAttributes = 0;
        // Checked before forwarding, so a child element under a nilled parent is reported first.
        checkNoChildrenWhenNil(location);
        PipelineConfiguration pipe = getPipelineConfiguration();
        NamespaceMap nsMap = namespaces;
        super.startElement(elemName, type, attributes, namespaces, location, properties);
        // Pending messages are sent after the start tag has been passed on, so the comments follow
        // the start tag in the output stream.
        if (locallyInvalid && pendingMessages != null) {
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(pendingMessage, Loc.NONE, ReceiverOption.NONE);
            }
        }
    }

    /**
     * Output a text node.
     * <p/>
     * <p>This method receives all the characters of the text node in a single call.</p>
     *
     * @param chars      : the characters
     * @param locationId the location of the node in the source
     * @param properties bit-significant properties of the text node
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Checks that no text appears inside a nilled element, then passes the text through
        // unchanged.
        checkNoCharactersWhenNil(locationId);
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Process an element wildcard
     *
     * @param card        the wildcard
     * @param elementName the name of the element occurrence
     * @param locationId  information about the location of the element start tag
     * @return the type annotation to be assigned to the element
     * @throws XPathException if validation of the element against the wildcard fails
     */

    protected SchemaType processWildcardTerm(Wildcard card, NodeName elementName, Location locationId)
            throws XPathException {
        StructuredQName elementQName = elementName.getStructuredQName();
        int fingerprint = elementName.getFingerprint();
        String message;
        Configuration config = getConfiguration();
        PipelineConfiguration pipe = getPipelineConfiguration();
        String mode = card.getProcessContents();
        ElementDecl decl;
        SchemaType annotation;
        // An xsi:type on the element can give a type even when no global element declaration
        // matches.
        SchemaType xsiType = getValidationContext().getXSIType();
        switch (mode) {
            case "strict":
                // if the name is a global element, get its declaration
                decl = (ElementDecl) getConfiguration().getElementDeclaration(fingerprint);
                if (decl == null) {
                    if (xsiType == null) {
                        message = "No element declaration found for element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT);
                        if (getContainingElement() != null) {
                            message = "In content of " + getContainingElementName() + ": " + message;
                        }
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-wildcard", "2");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, locationId);
                        annotation = AnyType.getInstance();
                        return annotation;
                    } else {
                        // With only xsi:type known, the child validator is built without a
                        // declaration.
                        makeChildValidator(null, elementQName, locationId, 0);
                    }
                } else {
                    makeChildValidator(decl, elementQName, locationId, 0);
                }
                childValidator.setContainingElement(elementName.getStructuredQName(), locationId);
                annotation = childValidator.getAnnotation();
                break;
            case "lax":
                decl = (ElementDecl) getConfiguration().getElementDeclaration(fingerprint);
                if (decl == null) {
                    // In lax mode with an xsi:type, failures from building the validator go into
                    // the list; the first failure is reported, and the element falls back to a
                    // SkipValidator annotated as anyType.
                    if (xsiType != null) {
                        List<ValidationFailure> failures = new ArrayList<>(1);
                        childValidator = makeValidator(null, elementQName, locationId,
                                getValidationContext(), xsiType, 0, pipe, getNextReceiver(), failures);
                        if (!failures.isEmpty()) {
                            reportValidationError(failures.get(0), true, locationId);
                            childValidator = new SkipValidator(getNextReceiver());
                            annotation = AnyType.getInstance();
                        } else {
                            annotation = childValidator.getAnnotation();
                        }

                    } else {
                        // No declaration and no xsi:type: a LaxValidator is used and the element
                        // is annotated as anyType.
                        childValidator = new LaxValidator(getNextReceiver());
                        childValidator.setContainingElement(elementQName, locationId);
                        annotation = AnyType.getInstance();
                    }
                } else {
                    makeChildValidator(decl, elementQName, locationId, 0);
                    childValidator.setContainingElement(elementQName, locationId);
                    annotation = childValidator.getAnnotation();
                }
                break;
            case "skip":
            // Any processContents value other than "strict" or "lax" is treated as "skip".
            default:
                annotation = AnyType.getInstance();
                childValidator = new SkipValidator(getNextReceiver());
                childValidator.setValidationContext(getValidationContext());
                break;
        }

        // A skipped element has no governing type to compare, so only validators built for strict
        // or lax content reach the derivation check.
        if (!(childValidator instanceof SkipValidator)) {
            // check that the governing type of the element is the same as or a subtype of
            // the context-determined type of the element
            UserComplexType containingType = (UserComplexType) getSchemaType();
            // The context-determined type check applies only when the containing type was defined
            // under a language version other than XSD 1.0.
            if (containingType.getLanguageVersion() != Configuration.XSD10) {
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(elementQName);
                SchemaType governingType = childValidator.getSchemaType();
                // If either type is unknown, no comparison is made.
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        // A governing type that is not derived from the context-determined type
                        // makes this call throw SchemaException; its message is appended to the
                        // report below.
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        message = "The governing type (" + governingType.getDescription() +
                                ") of the " +
                                Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                " element which matches against a wildcard is not substitutable for the context-determined type of the element particle named " +
                                elementName.getDisplayName() +
                                " within the content model of type " +
                                containingType.getDescription() + ". " +
                                err.getMessage();
                        ValidationFailure verr = new ValidationFailure(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        verr.setSchemaType(getSchemaType());
                        reportValidationError(verr, true, locationId);
                    }
                }
            }
        }

        return annotation;
    }

}
