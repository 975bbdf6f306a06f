package com.welromex.ee.validate;

import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserUnionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class validates the contents of elements and attributes whose
 * type is ENTITY, ENTITIES, one of their subtypes, or a list or union type built from them:
 * each entity name used must be declared in the DTD as an unparsed entity.
 * The checking of individual values is handed off to sub-objects.
 */

public class EntityValidator extends ValidatingFilter {

    // unparsed entity names declared in the DTD defined for this document
    private Set<String> declaredEntities = new HashSet<>(10);

    // the checker for the content of the current element, or null if none is needed
    private EntityChecker currentElementChecker = null;

    private FastStringBuffer buffer = new FastStringBuffer(FastStringBuffer.C64);

    private Location textLocationId = Loc.NONE;

    // a map from schema types to the checker allocated for that type
    private Map<SchemaType, EntityChecker> checkerMap = new HashMap<>(10);

    /**
     * Constructor
     *
     * @param next The Receiver to which events will be sent (after validation)
     */

    public EntityValidator(Receiver next) {
        super(next);
    }

    /**
     * Remember the declaration of an unparsed entity
     *
     * @param name     the name of the unparsed entity
     * @param systemId The system identifier of the unparsed entity
     * @param publicId The public identifier of the unparsed entity
     * @throws XPathException if an error occurs
     */

    @Override
    public void setUnparsedEntity(String name, String systemId, String publicId)
            throws XPathException {
        declaredEntities.add(name);
    }


    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element
     * @param type       the type annotation of the element
     * @param attributes the attributes of the element, each checked against its type
     * @param namespaces the in-scope namespaces
     * @param location   the locationId of the start tag
     * @param properties properties of the element node
     * @throws XPathException if an error occurs
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type,
                             AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties)
            throws XPathException {
        // The checker for an element's own content is cached per type; a miss allocates one so
        // later elements of the same type skip the type-hierarchy analysis.
        currentElementChecker = checkerMap.get(type);
        if (currentElementChecker == null) {
            currentElementChecker = allocateChecker(type);
            checkerMap.put(type, currentElementChecker);
        }
        // The shared no-op checker is turned into null so that characters() need not buffer text
        // for elements whose content is never checked.
        if (currentElementChecker == SINGLETON_NON_ENTITY_CHECKER) {
            currentElementChecker = null;
        }

        // Attributes are checked here, before the start tag is passed on, using the same per-type
        // cache as element content.
        for (AttributeInfo att : attributes) {
            final SimpleType typeCode = att.getType();

            EntityChecker checker = checkerMap.get(typeCode);
            if (checker == null) {
                checker = allocateChecker(typeCode);
                checkerMap.put(typeCode, checker);
            }
            // The attribute value is passed untrimmed; each checker does its own whitespace
            // handling.
            checker.checkValue(att.getValue(), att.getLocation());
        }

        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    /**
     * Notify character data
     *
     * @param chars      the character data
     * @param locationId the location of the text
     * @param properties properties of the text node
     * @throws XPathException if an error occurs
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties)
            throws XPathException {
        // Text is buffered only when the element content will be checked, which keeps the buffer
        // empty for ordinary elements.
        if (currentElementChecker != null) {
            buffer.cat(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // The location is saved because the location object passed in may not stay valid after
        // this call returns, and the end-tag check reports against the last text seen.
        textLocationId = locationId.saveLocation();
    }


    /**
     * Handle an end-of-element event
     *
     * @throws XPathException if the element content is invalid
     */

    @Override
    public void endElement() throws XPathException {
        // Only text seen since the most recent start tag is in the buffer, and the checker is
        // reset to null below. A parent's checker is therefore not restored after a child ends, so
        // text after a child element is not checked.
        if (currentElementChecker != null) {
            currentElementChecker.checkValue(buffer, textLocationId);
        }
        // The buffer is cleared even when no checker was active, so the next element starts with
        // empty content.
        buffer.setLength(0);
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    private EntityChecker allocateChecker(SchemaType type) throws MissingComponentException {
        final int fingerprint = type.getFingerprint();
        // Built-in types are recognised by fingerprint: 564 is xs:ENTITIES,
        // as noted on its case.
        switch (fingerprint) {
            case StandardNames.XS_ENTITY:
                return new SimpleEntityChecker();
            case 564: // xs:ENTITIES
                return new EntityListChecker();
            default:
                // Any other fingerprint below 1023 is taken to be a built-in type that is not
                // entity-valued, so no hierarchy lookup is made.
                if (fingerprint < 1023) {
                    // fast path for known built-in types
                    return SINGLETON_NON_ENTITY_CHECKER;
                }
                Configuration config = getConfiguration();
                TypeHierarchy th = config.getTypeHierarchy();
                // Complex types get no checker, so the content of complex-typed elements,
                // including simple content, is never checked for entity names.
                if (type.isComplexType()) {
                    return SINGLETON_NON_ENTITY_CHECKER;
                } else {
                    SimpleType stype = (SimpleType) type;
                    if (type.isAtomicType()) {
                        return th.isSubType((AtomicType) type, BuiltInAtomicType.ENTITY)
                                ? new SimpleEntityChecker()
                                : SINGLETON_NON_ENTITY_CHECKER;
                    } else if (stype.isListType()) {
                        return isEntityType(stype, th)
                            ? (((ListType) stype).getItemType().isAtomicType()
                                ? new EntityListChecker() : new UnionChecker(stype))
                            : SINGLETON_NON_ENTITY_CHECKER;
                    } else {
                        // A union qualifies if any member is entity-valued; the UnionChecker then
                        // checks only the items whose actual type is entity-valued.
                        return isEntityType(stype, th)
                            ? new UnionChecker(stype) : SINGLETON_NON_ENTITY_CHECKER;
                    }
                }
        }
    }

    /**
     * This recurses through list item types and union members. A list of unions of ENTITY is
     * therefore entity-valued, as is a union that has at least one ENTITY-derived member.
     */
    private static boolean isEntityType(SimpleType type, TypeHierarchy th) throws MissingComponentException {
        if (type.isAtomicType()) {
            return th.isSubType((AtomicType) type, BuiltInAtomicType.ENTITY);
        } else if (type.isListType()) {
            return isEntityType(((ListType) type).getItemType(), th);
        } else if (type.isUnionType()) {
            // This cast assumes every union type reaching here is a user-defined union.
            UserUnionType union = (UserUnionType) type;
            for (TypeReference ref : union.getMemberTypeReferences()) {
                SimpleType mem = (SimpleType) ref.getTarget();
                if (isEntityType(mem, th)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Ask whether this Receiver (or the next Receiver in the pipeline) makes use of the type annotations
     * supplied on element and attribute events. This implementation returns true, because the
     * type annotations determine which values are checked.
     */

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }

    private interface EntityChecker {
        void checkValue(CharSequence value, Location locationId) throws XPathException;
    }

    private class SimpleEntityChecker implements EntityChecker {
        /**
         * Check the value of an entity-valued element or attribute
         */

        @Override
        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            // Leading and trailing whitespace is trimmed. An empty or all-whitespace value becomes
            // the empty name, which is reported unless such a name was declared.
            String id = Whitespace.trimWhitespace(value).toString();
            processEntityRef(id, locationId);
        }
    }

    private class EntityListChecker implements EntityChecker {
        /**
         * Check the value of an element or attribute holding a whitespace-separated list of entity names
         */

        @Override
        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            String ids = value.toString();
            // Splitting on the four XML whitespace characters drops empty tokens, so an empty list
            // produces no checks and no errors.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                processEntityRef(id, locationId);
            }
        }
    }

    private class UnionChecker implements EntityChecker {
        private SimpleType type;

        public UnionChecker(SimpleType type) {
            this.type = type;
        }

        /**
         * Check those items of a union-typed value that are entity-valued
         */

        @Override
        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // The value is parsed against the union type to find which member matched each item. A
            // parse failure propagates as an XPathException from getTypedValue.
            SequenceIterator iter = type
                    .getTypedValue(value, DummyNamespaceResolver.getInstance(), config.getConversionRules())
                    .iterate();
            AtomicValue val;
            while ((val = (AtomicValue) iter.next()) != null) {
                AtomicType itemType = val.getItemType();
                if (isEntityType(itemType, th)) {
                    processEntityRef(val.getStringValue(), locationId);
                }
            }
        }
    }


    /**
     * An undeclared name is reported through reportValidationError rather than thrown. Its second
     * argument is false, and that setting decides whether validation continues after the error.
     */
    private void processEntityRef(String eref, Location locationId) throws XPathException {
        if (!declaredEntities.contains(eref)) {
            ValidationFailure ve = new ValidationFailure(
                    "Value '" + eref + "' is not declared in the DTD as an unparsed entity name");
            // This cites clause 3 of the cvc-simple-type constraint, which covers the ENTITY rule.
            ve.setConstraintReference(1, "cvc-simple-type", "3");
            reportValidationError(ve, false, locationId);
        }
    }

    private static class NonIdChecker implements EntityChecker {
        /**
         * Accept any value: used for types that are not entity-valued
         *
         * @param value      the value, which is not checked
         * @param locationId the location of the value
         * @throws XPathException never
         */

        @Override
        public void checkValue(CharSequence value, Location locationId) throws XPathException {
        }
    }


    /**
     * A single stateless instance is shared across all validators. Identity comparison with it
     * marks "no check needed".
     */
    private static NonIdChecker SINGLETON_NON_ENTITY_CHECKER = new NonIdChecker();

}
