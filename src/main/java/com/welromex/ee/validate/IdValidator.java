/*
 * Tracks xs:ID and xs:IDREF values in a stream of typed element and attribute events, passing
 * every event unchanged to the next receiver. A checker is chosen once per element or attribute
 * type and cached. Attribute values are checked at element start, while element content is
 * buffered and checked at element end. ID values go into a document-wide set and into the set on
 * top of a per-element stack. IDREF values with no matching ID yet are held as unresolved until a
 * later ID removes them, and any left at endDocument are reported in one validation error.
 */
package com.welromex.ee.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.number.AbstractNumberer;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

public class IdValidator extends ValidatingFilter {

    // A Stack containing an entry for each element in the hierarchy; each
    // entry is a Set identifying the internal values of the ID attributes
    // found so far on that subtree.
    private Stack<Set<String>> stack = new Stack<Set<String>>();

    /**
     * Equals the number of open elements and the stack size, so processId's stack.get(level - 1)
     * is the top entry. Content is checked in endElement after the decrement, so there level 0
     * means the element had no parent.
     */
    private int level = 0;

    // A Set containing the internal form of ID values found

    private HashSet<String> idValues = new HashSet<String>(100);

    // A Set containing all IDREF/IDREFS values found without a corresponding ID

    private HashSet<String> unresolvedRefs = new HashSet<String>(100);

    // The ID value checker for the current element

    private IdValueChecker currentElementChecker = null;

    // Buffer to hold the content of the current element

    private FastStringBuffer buffer = new FastStringBuffer(FastStringBuffer.C64);

    /**
     * Location of the most recent character event, used when reporting errors in buffered element
     * content. It keeps its value from one element to the next.
     */
    private Location textLocationId = Loc.NONE;

    /**
     * Checks one lexical value: implementations record IDs through processId, record unresolved
     * IDREFs, or do nothing.
     */
    private interface IdValueChecker {
        void checkValue(CharSequence value, Location locationId) throws XPathException;
    }

    // a Map from schema type to IdValueChecker or NonIdChecker

    private Map<SchemaType, IdValueChecker> checkerMap = new HashMap<SchemaType, IdValueChecker>(10);

    /**
     * Create a IdValidator
     *
     * @param next the next receiver in the pipeline
     *
     */

    public IdValidator(Receiver next) {
        super(next);
    }

    /**
     * Start of an element.
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode,
                             AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // Checkers are cached per type, so allocateChecker runs once per distinct type. The no-op
        // singleton is cached as well, so a miss only happens for a type not seen before.
        currentElementChecker = checkerMap.get(typeCode);
        if (currentElementChecker == null) {
            currentElementChecker = allocateChecker(typeCode);
            checkerMap.put(typeCode, currentElementChecker);
        }
        // The shared no-op checker becomes null, so characters() skips buffering and endElement()
        // skips the content check for elements whose type is not ID-related.
        if (currentElementChecker == SINGLETON_NON_ID_CHECKER) {
            currentElementChecker = null;
        }
        // The new element's ID set is pushed before its attributes are checked, so processId
        // records attribute IDs against this element's stack entry.
        stack.push(new HashSet<String>(4));
        level++;
        // Attribute values are checked at once, while level is at least 1, so an ID attribute
        // never triggers the no-parent error. The no-op checker is simply called here.
        for (AttributeInfo att : attributes) {
            SimpleType type = att.getType();
            IdValueChecker checker = checkerMap.get(type);
            if (checker == null) {
                checker = allocateChecker(type);
                checkerMap.put(type, checker);
            }
            checker.checkValue(att.getValue(), att.getLocation());
        }

        nextReceiver.startElement(elemName, typeCode, attributes, namespaces, location, properties);
    }

    /**
     * Character data
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Text is collected only for elements with an ID-related type, and pieces from separate
        // events are joined: "ab" then "c" is checked as "abc".
        if (currentElementChecker != null) {
            buffer.cat(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        textLocationId = locationId;
    }

    /**
     * Notify the end of an element. The receiver must maintain a stack if it needs to know which
     * element is ending.
     */

    @Override
    public void endElement() throws XPathException {
        // Level and stack are unwound before the content check, so processId sees the parent's
        // level. A top-level element of type xs:ID reaches it with level 0 and fails, while a
        // child of the root is compared against the root's ID set.
        level--;
        stack.pop();

        if (currentElementChecker != null) {
            currentElementChecker.checkValue(buffer, textLocationId);
        }
        // Clearing both here means content buffered for one element is never carried into a later
        // check.
        buffer.setLength(0);
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    /**
     * Create a checker object for a given schema type
     *
     * @param type The schema type
     * @return the checker object
     */

    private IdValueChecker allocateChecker(/*@NotNull*/ SchemaType type) throws MissingComponentException {
        // Built-in types are decided by fingerprint. For other types the decision rests on the
        // content type: complex types without simple content, and types neither ID nor IDREF
        // related, get the shared no-op checker.
        int fingerprint = type.getFingerprint();
        switch (fingerprint) {
            case StandardNames.XS_ID:
                return new SimpleIdChecker();
            case StandardNames.XS_IDREF:
                return new SimpleIdrefChecker();
            case 562: // xs:IDREFS
                return new IdrefListChecker();
        }
        if (fingerprint < 1023) {
            // Any other built-in type is not ID-related
            return SINGLETON_NON_ID_CHECKER;
        }
        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        SimpleType stype;
        // For a complex type with simple content, the list and union tests below use its simple
        // content type.
        if (type.isComplexType()) {
            if (((ComplexType) type).isSimpleContent()) {
                stype = ((ComplexType) type).getSimpleContentType();
                assert stype != null;
            } else {
                return SINGLETON_NON_ID_CHECKER;
            }
        } else {
            stype = (SimpleType) type;
        }

        // Atomic user types derived from xs:ID or xs:IDREF get the same trimming checkers as the
        // built-in types.
        if (type.isAtomicType()) {
            if (type.isIdType()) {
                return new SimpleIdChecker();
            } else if (type.isIdRefType()) {
                return new SimpleIdrefChecker();
            } else {
                return SINGLETON_NON_ID_CHECKER;
            }
        }
        // A list whose item type derives from xs:ID or xs:IDREF is split on whitespace. Other
        // lists that still report an ID or IDREF relation, and non-list types that do, go to
        // UnionChecker, which types the value to find which items are IDs.
        if (stype.isListType()) {
            SimpleType componentType = ((ListType) stype).getItemType();
            if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.ID)) {
                return new IdListChecker();
            } else if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.IDREF)) {
                return new IdrefListChecker();
            } else if (type.isIdType() || type.isIdRefType()) {
                return new UnionChecker(stype);
            } else {
                return SINGLETON_NON_ID_CHECKER;
            }
        } else {
            if (type.isIdType() || type.isIdRefType()) {
                return new UnionChecker(stype);
            } else {
                return SINGLETON_NON_ID_CHECKER;
            }
        }
    }

    /**
     * End of document
     */

    @Override
    public void endDocument() throws XPathException {
        // Unresolved references can only be judged once every ID in the document has been seen, so
        // this check runs before endDocument is passed on.
        checkUnresolvedRefs();
        nextReceiver.endDocument();
    }

    /**
     * Notify the end of the event stream
     */

    @Override
    public void close() throws XPathException {
        nextReceiver.close();
    }

    /**
     * Check that all IDREF/IDREFS attributes have a matching ID value.
     */

    private void checkUnresolvedRefs() throws XPathException {
        // With 25 unresolved values the message begins "There are twenty-five IDREF values with no
        // corresponding ID. First ten:" and lists ten of them, each on an indented line. The order
        // follows HashSet iteration, not document order. A single value gives "There is one IDREF
        // value with no corresponding ID:".
        if (!unresolvedRefs.isEmpty()) {
            int count = unresolvedRefs.size();
            String howMany;
            String value;
            if (count == 1) {
                howMany = " is one";
                value = "value";
            } else {
                Numberer_en num = new Numberer_en();
                num.setTensUnitsSeparatorCardinal("-");
                howMany = " are " + num.toWords(count, AbstractNumberer.LOWER_CASE);
                value = "values";
            }

            StringBuilder err = new StringBuilder(
                    "There" + howMany + " IDREF " + value + " with no corresponding ID");

            if (count > 10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }
            int i = 0;
            for (String id : unresolvedRefs) {
                err.append("\n    ").append(id);
                if (++i >= 10) {
                    break;
                }
            }

            // No location is given because the error concerns the document as a whole.
            ValidationFailure ve = new ValidationFailure(err.toString());
            ve.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1555" : "XQDY0027");
            ve.setConstraintReference(1, "cvc-id", "1");
            reportValidationError(ve, Loc.NONE);

        }
    }

    /**
     * Ask whether this Receiver (or the downstream pipeline) makes any use of the type annotations
     * supplied on element and attribute events
     *
     * @return true if the Receiver makes any use of this information. If false, the caller
     *         may supply untyped nodes instead of supplying the type annotation
     */
    public boolean usesTypeAnnotations() {
        return true;
    }

    /**
     * Each report from this class passes through here. It sets XTTE1555 when the pipeline is XSLT
     * and XQDY0027 otherwise, then delegates to the filter's reporting.
     */
    protected void reportValidationError(ValidationFailure err, Location locationId) throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        err.setErrorCode(pipe.isXSLT() ? "XTTE1555" : "XQDY0027");
        super.reportValidationError(err, false, locationId);
    }



    /**
     * Process an id
     * @param id the string value of the ID
     * @throws XPathException if the ID is invalid and the error is fatal
     */

    private void processId(String id, Location locationId) throws XPathException {
        // Only reachable from endElement for a top-level element, since attribute checks run with
        // level at least 1. The failure is both reported and thrown, which ends validation.
        if (level == 0) {
            ValidationFailure ve = new ValidationFailure(
                    "An element of type xs:ID must have a parent element within the tree being validated");
            ve.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1555" : "XQDY0027");
            ve.setConstraintReference(1, "cvc-id", "2");
            reportValidationError(ve, locationId);
            throw ve.makeException();
        }
        // A repeated ID is always an error under XSD 1.0. Under any other version it is reported
        // only when the value is absent from the stack entry at level - 1, so a value already
        // recorded in that same entry is tolerated.
        if (idValues.contains(id)) {
            Set<String> idsForElement = stack.get(level - 1);
            if (getConfiguration().getXsdVersion() == Configuration.XSD10 || !idsForElement.contains(id)) {
                ValidationFailure ve = new ValidationFailure("ID value '" + id + "' is not unique");
                ve.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1555" : "XQDY0027");
                ve.setConstraintReference(1, "cvc-id", "2");
                reportValidationError(ve, locationId);
            }
        } else {
            idValues.add(id);
            if (level >= 1) {
                stack.get(level - 1).add(id);
            }
        }
        // Declaring an ID resolves any earlier forward reference to it. For example, IDREF "a"
        // seen before ID "a" is removed here and not reported at endDocument.
        unresolvedRefs.remove(id);
    }


    /////////////////////////////////////////////////////////////////////
    // Inner classes for processing subtypes of ID and IDREF
    /////////////////////////////////////////////////////////////////////

    private class SimpleIdChecker implements IdValueChecker {

        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            // Leading and trailing whitespace is trimmed, so " x1 " and "x1" are the same ID.
            String id = Whitespace.trimWhitespace(value).toString();
            processId(id, locationId);
        }
    }

    private class SimpleIdrefChecker implements IdValueChecker {

        public void checkValue(CharSequence value, Location locationId) {
            String id = Whitespace.trimWhitespace(value).toString();
            // An empty reference is ignored. A reference to an ID already seen is resolved at
            // once; any other waits in unresolvedRefs.
            if (!id.isEmpty() && !idValues.contains(id)) {
                unresolvedRefs.add(id);
            }
        }
    }

    private class IdListChecker implements IdValueChecker {

        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            String ids = value.toString();
            // Splits on space, tab, newline and carriage return and drops empty tokens, so "a  b"
            // declares two IDs and an empty value declares none.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                processId(id, locationId);
            }
        }
    }

    private class IdrefListChecker implements IdValueChecker {
        public void checkValue(CharSequence value, Location locationId) {
            String ids = value.toString();
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                // Each token is handled like a single IDREF: it resolves if the ID was already
                // seen, and otherwise waits for processId to remove it.
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }

    private class UnionChecker implements IdValueChecker {
        private SimpleType type;

        UnionChecker(SimpleType type) {
            this.type = type;
        }

        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // The value is converted to typed atomic items with a namespace resolver that declares
            // nothing. Each item is classified by its own type: one derived from xs:ID is
            // processed as an ID, one derived from xs:IDREF as a reference, and any other is
            // ignored.
            AtomicSequence typedValue = type.getTypedValue(value, DummyNamespaceResolver.getInstance(), config.getConversionRules());
            for (AtomicValue val : typedValue) {
                AtomicType itemType = val.getItemType();
                if (th.isSubType(itemType, BuiltInAtomicType.ID)) {
                    processId(val.getStringValue(), locationId);
                } else if (th.isSubType(itemType, BuiltInAtomicType.IDREF)) {
                    String idref = val.getStringValue();
                    if (!idValues.contains(idref)) {
                        unresolvedRefs.add(idref);
                    }
                }
            }
        }
    }

    /**
     * Null IdValueChecker, used for non-ID types
     */

    private static class NonIdChecker implements IdValueChecker {
        public void checkValue(CharSequence value, Location locationId) {
        }
    }

    /**
     * A single shared instance, which startElement recognises by identity.
     */
    private static NonIdChecker SINGLETON_NON_ID_CHECKER = new NonIdChecker();
}
