package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.PatternWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;

/**
 * An instance of SelectorWatch is triggered by an xs:selector expression,
 * for example, "part". It manages the row of field values associated with
 * each selected element, checking that the required fields are present and that
 * the rows satisfy the rules of the constraint (uniqueness, key/keyref, ordering).
 */

public abstract class SelectorWatch extends PatternWatch {

    /**
     * Set at construction and used to choose between unique, key and keyref rules when rows are
     * checked; subclasses in this package read it directly.
     */
    IdentityConstraint identityConstraint;
    private ConstraintChecker constraintChecker;
    private int numberOfColumns;
    private AtomicSequence[] currentRow;
    /**
     * Holds the rows of outer selected elements while a nested selected element is being
     * processed; created lazily on the first nested selection, so it stays null in non-recursive
     * documents.
     */
    private Stack<AtomicSequence[]> activationStack = null;   // to support recursion
    // This maps a sequence of values (corresponding to the xs:fields) to a set of flags:
    // the upper 16 bits hold a reference count, bit 0 marks a value that is present
    HashMap<ValueEntry, Integer> table = new HashMap<ValueEntry, Integer>(100);

    
    /**
     * Construct a SelectorWatch
     *
     * @param checker    relevant constraint checker
     * @param uniqueConstraint identifies the identity constraint being checked
     */

    SelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        this.identityConstraint = uniqueConstraint;
        constraintChecker = checker;
        setSelection(uniqueConstraint.getSelector().getSelection());
        numberOfColumns = uniqueConstraint.getFields().size();
    }

    IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }


    /**
     * At the start of a selected element..
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
            throws XPathException {
        // A non-null row here means an enclosing selected element is still open, so its partly
        // filled row must be saved and restored at the matching end.
        if (currentRow != null) {
            // support a recursive selection - set up for a nested use of currentRow
            if (activationStack == null) {
                activationStack = new Stack<AtomicSequence[]>();
            }
            activationStack.push(currentRow);
        }
        // create an array to hold the row of field values
        currentRow = new AtomicSequence[numberOfColumns];
        int column = 0;
        WatchManager fieldHandler = constraintChecker;
        // register a watch to collect the value of each field
        for (IdentityField field : identityConstraint.getFields()) {
            Pattern fieldSelection = field.getSelection();
            // The column index is passed by position, so field order in the constraint decides the
            // column order used for equality and for ordered comparison.
            FieldWatch fieldWatch = new FieldWatch(this, fieldSelection, currentRow, column++);
            // Anchoring on the selected node makes the field pattern match relative to this
            // element, not to the whole document.
            fieldWatch.setAnchorNode(node);
            fieldWatch.setNamespaceResolver(getNamespaceResolver());
            fieldHandler.addWatch(fieldWatch, true);
        }
        // Returning null means no extra receiver is inserted for the selected element's content.
        return null;
    }

    /**
     * At the end of a selected element, do the checking
     */

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // The row is checked before the outer row is popped, because checkRow works on the row of
        // the element now ending.
        checkRow(currentRow, false, locationId);
        if (activationStack != null && !activationStack.isEmpty()) {
            currentRow = activationStack.pop();
        } else {
            currentRow = null;
        }
    }

    /**
     * Nothing to release: the table is kept until the watch is discarded.
     */
    @Override
    public void close() throws XPathException {
    }

    /**
     * Method called to add a new field to the row for the selected element. Subclasses can overwrite
     * if they want to do something special with each field value
     *
     * @param currentRow the current row being built up
     * @param column the column being set up
     * @param value the value being registered
     */

    void addFieldValue(AtomicSequence[] currentRow, int column, AtomicSequence value, boolean nillableElement,
                              Location locationId)
            throws XPathException {
        // A second value for the same column means the field path matched more than one node
        // inside one selected element.
        if (currentRow[column] != null) {
            ValidationFailure ve = new ValidationFailure(
                "Identity constraint " + Err.wrap(identityConstraint.getName()) +
                ": the " + identifyField(column) + " selects more than one node");
            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
            reportValidationError(ve, locationId);
        }

        // Reported but not fatal by itself; the value is still stored so checking can continue.
        if (nillableElement && identityConstraint instanceof Key) {
            ValidationFailure ve = new ValidationFailure(
                "The element declaration of a field in an xs:key constraint must not be nillable");
            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(ve, locationId);
        }
        // The later value replaces the earlier one even after a duplicate-node error, so the row
        // holds the last match.
        currentRow[column] = value;
    }

    /**
     * Builds the wording for error messages; for example column 4 gives "5th field" and column 25
     * gives "field 26".
     */
    private String identifyField(int column) {
        if (numberOfColumns == 1) {
            return "field";
        }
        if (column == 0) {
            return "first field";
        } else if (column == 1) {
            return "second field";
        } else if (column == 2) {
            return "third field";
        } else if (column < 20) {
            return (column + 1) + "th field";
        } else {
            return "field " + (column + 1);
        }
    }

    /**
     * Check the contents of a row against the identity constraint. The row will be added to
     * the table of all rows, unless this would cause a duplication
     *
     * @param currentRow the row being checked
     * @param isTarget true if the row is being registered as the target of a keyref
     * @param locationId location of the end of this row (for use in error messages)
     * @throws XPathException if the row is found to be invalid and the error is fatal
     */

    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget, Location locationId) throws XPathException {
        // do a basic check that all field values are present
        for (int i = 0; i < numberOfColumns; i++) {

            // A missing field ends the check for this row: the row is never added to the table, so
            // it takes part in no uniqueness or reference check.
            if (currentRow[i] == null) {
                if (isTarget) {
                    return;
                }
                if (identityConstraint instanceof Unique) {
                    // for a unique constraint, the field is allowed to be absent
                    return;
                } else if (identityConstraint instanceof Key) {
                    ValidationFailure ve = new ValidationFailure("The " + identifyField(i) +
                                                                         " in constraint " + Err.wrap(identityConstraint.getName()) + " has no value");
                    ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                    ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                    reportValidationError(ve, locationId);
                    return;
                } else {
                    // for a keyref constraint, we are not comparing fields with null values
                    return;
                }
            }
        }

        // Entries compare by schema comparable, so values that differ lexically but are equal in
        // the value space match the same table entry.
        ValueEntry ve = ValueEntry.makeValueEntry(currentRow);
        Integer existingInfo = table.get(ve);
        if (existingInfo != null) {
            // Flag layout: the reference count sits in the upper 16 bits and bit 0 marks a value
            // that is present. For example 0x20001 means two references and present.
            int flags = (int) existingInfo;
            if (isTarget) {
                // increment the reference count held in the upper 16 bits
                int count = (flags >> 16);
                count = count + 1;
                // The low 16 bits are kept, so a present mark survives while the count rises;
                // 0x10001 becomes 0x20001 on a second reference.
                flags = (count << 16) | (flags & 0xffff);
                // An error is reported only once a value is both present and referenced more than
                // once.
                if (count > 1 && (flags & 1) != 0) {
                    ValidationFailure err = new ValidationFailure(
                        "More than one referenced value found for keyRef " +
                        Err.wrap(identityConstraint.getName()) + "\n    " + ve);
                    err.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                    err.setConstraintReference(1, "cvc-identity-constraint", "3");
                    reportValidationError(err, locationId);
                }
                table.put(ve, flags);
            } else if (identityConstraint instanceof KeyRef) {
                flags = flags | 1;          // mark the value as present
                if ((flags >> 16) > 1) {
                    ValidationFailure err = new ValidationFailure(
                        "More than one referenced value found for keyRef " +
                        Err.wrap(identityConstraint.getName()) + "\n    " + ve);
                    err.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                    err.setConstraintReference(1, "cvc-identity-constraint", "3");
                    reportValidationError(err, locationId);
                }
                table.put(ve, flags);
            } else {
                ValidationFailure err = new ValidationFailure(
                    "Non-unique value found for constraint " +
                    identityConstraint.getName() + ": " + ve);
                String err2 = constraintChecker.getValidationContext().getErrorCode();
                err.setErrorCode(err2);
                err.setConstraintReference(1, "cvc-identity-constraint",
                                           (identityConstraint instanceof Unique ? "4.1" : "4.2.2"));
                reportValidationError(err, locationId);
            }
        } else {
            // An ordered constraint keeps only the latest row in the table, so each new row is
            // compared with its immediate predecessor only.
            if (identityConstraint.isOrdered()) {
                if (table.isEmpty()) {
                    table.put(ve, PRESENT_VALUE);
                } else {
                    // get the most recent value inserted
                    ValueEntry latest = null;
                    // Since the table is cleared before each insert, it holds at most one key
                    // here, and this loop simply fetches it.
                    for (ValueEntry i : table.keySet()) {
                        latest = i;
                    }
                    assert latest != null;
                    if (orderedOK(latest, ve)) {
                        // Clearing keeps the table to one entry; so for an ordered constraint,
                        // duplicates are detected only when they are adjacent.
                        table.clear();
                        table.put(ve, PRESENT_VALUE);
                    } else {
                        ValidationFailure err = new ValidationFailure(
                            "Value out of sequence for ordered constraint " +
                            identityConstraint.getName() + ": " + ve);
                        err.setErrorCode("SXOR0001");
                        err.setConstraintReference(1, "saxon-identity-constraint", "0");
                        reportValidationError(err, locationId);
                    }
                }
            } else {
                // A new target starts with a count of one and no present bit; a new non-target row
                // starts as present with a count of zero.
                Integer details = (isTarget ? REFERENCED_VALUE : PRESENT_VALUE);
                table.put(ve, details);
            }
        }
    }

    /**
     * Returns true only if second comes strictly after first on the first differing field, with
     * each field's direction taken from isAscending; equal rows return false.
     */
    private boolean orderedOK(ValueEntry first, ValueEntry second) {
        AtomicSequence[] s1 = first.getValues();
        AtomicSequence[] s2 = second.getValues();
        // Both entries come from the same constraint, so their lengths must agree.
        if (s1.length != s2.length) {
            throw new AssertionError();
        }
        for (int i=0; i<s1.length; i++) {
            // Comparison assumes no column is null; rows with an absent field never reach the
            // table.
            Comparable c1 = s1[i].getSchemaComparable();
            Comparable c2 = s2[i].getSchemaComparable();
            int c = c1.compareTo(c2);
            if (c != 0) {
                return identityConstraint.getFields().get(i).isAscending() ? c < 0 : c > 0;
            }
        }
        return false;
    }

    /**
     * One reference in the upper 16 bits and no present bit.
     */
    private static final Integer REFERENCED_VALUE = (0x10000);
    /**
     * Present bit set and a reference count of zero.
     */
    private static final Integer PRESENT_VALUE = (1);

    // Implementation of a value entry: a sequence of atomic values whose hashCode() and equals()
    // methods compare the values using their schema comparables

    static abstract class ValueEntry {
        /**
         * Fixed-size entries for one to four fields avoid an array per row; any larger count uses
         * the array form.
         */
        static ValueEntry makeValueEntry(AtomicSequence[] values) {
            switch (values.length) {
                case 1:
                    return new ValueEntry1(values[0]);
                case 2:
                    return new ValueEntry2(values[0], values[1]);
                case 3:
                    return new ValueEntry3(values[0], values[1], values[2]);
                case 4:
                    return new ValueEntry4(values[0], values[1], values[2], values[3]);
                default:
                    return new MultiValueEntry(values);
            }
        }

        boolean equalValues(AtomicSequence val0, AtomicSequence val1) {
            if (val0 == null) {
                return val1 == null;
            } else {
                // Null matches only null, so an absent column never equals a supplied value.
                return val1 != null && val0.getSchemaComparable().equals(val1.getSchemaComparable());
            }
        }

        String displayValue(AtomicSequence val) {
            if (val == null) {
                return "()";
            } else {
                return val.toString();
            }
        }

        /**
         * Convert string values to a compact representation
         *
         * @param value the value to be compacted
         * @return the compacted value
         */

        protected final AtomicSequence compact(AtomicSequence value) {
            // String values are stored in compact form because table entries may be kept for the
            // whole document.
            if (value instanceof StringValue) {
                return new CompactStringValue(value.getStringValue());
            } else {
                return value;
            }
        }

        abstract AtomicSequence[] getValues();

        /**
         * Null hashes to 0 so that entries with absent columns can still be hashed.
         */
        protected int hash(AtomicSequence value) {
            return value == null ? 0 : value.getSchemaComparable().hashCode();
        }
    }

    private static class MultiValueEntry extends ValueEntry {

        AtomicSequence[] values;

        /**
         * Compacts in place, so the caller's array is changed and is kept as the entry's storage.
         */
        MultiValueEntry(AtomicSequence[] values) {
            this.values = values;
            for (int i=0; i<values.length; i++) {
                values[i] = compact(values[i]);
            }
        }

        /*@NotNull*/
        @Override
        AtomicSequence[] getValues() {
            return values;
        }

        @Override
        public boolean equals(Object obj) {
            // Entries of different sizes are never equal, although their hashes may collide.
            if (obj instanceof MultiValueEntry && ((MultiValueEntry) obj).values.length == values.length) {
                for (int i = 0; i < values.length; i++) {
                    if (!equalValues(values[i], ((MultiValueEntry) obj).values[i])) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int h = 0xa012b876;
            for (AtomicSequence a : values) {
                // A plain XOR does not depend on order, so rows with swapped values hash alike but
                // are told apart by equals.
                h = h ^ hash(a);
            }
            return h;
        }

        @Override
        public String toString() {
            FastStringBuffer sb = new FastStringBuffer(100);
            sb.cat('(');
            for (int i = 0; i < values.length; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(displayValue(values[i]));
            }
            sb.cat(')');
            return sb.toString();
        }
    }

    private static class ValueEntry1 extends ValueEntry {

        AtomicSequence value;

        ValueEntry1(AtomicSequence value) {
            this.value = compact(value);
        }

        /*@NotNull*/
        @Override
        AtomicSequence[] getValues() {
            return new AtomicSequence[]{value};
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry1 &&
                    equalValues(value, ((ValueEntry1) obj).value);
        }

        @Override
        public int hashCode() {
            return 0xa012b876 ^ hash(value);
        }

        @Override
        public String toString() {
            return displayValue(value);
        }
    }

    private static class ValueEntry2 extends ValueEntry {

        AtomicSequence value0, value1;

        ValueEntry2(AtomicSequence value0, AtomicSequence value1) {
            this.value0 = compact(value0);
            this.value1 = compact(value1);

        }

        /*@NotNull*/
        @Override
        AtomicSequence[] getValues() {
            return new AtomicSequence[]{value0, value1};
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry2 &&
                    equalValues(value0, ((ValueEntry2) obj).value0) &&
                    equalValues(value1, ((ValueEntry2) obj).value1);
        }

        @Override
        public int hashCode() {
            // Multiplying later columns makes the hash depend on position, so (a, b) and (b, a)
            // usually hash differently.
            return 0xa012b876 ^ hash(value0) ^ (hash(value1) * 31);
        }

        @Override
        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ")";
        }
    }

    private static class ValueEntry3 extends ValueEntry {

        AtomicSequence value0, value1, value2;

        ValueEntry3(AtomicSequence value0, AtomicSequence value1, AtomicSequence value2) {
            this.value0 = compact(value0);
            this.value1 = compact(value1);
            this.value2 = compact(value2);
        }

        /*@NotNull*/
        @Override
        AtomicSequence[] getValues() {
            return new AtomicSequence[]{value0, value1, value2};
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry3 &&
                    equalValues(value0, ((ValueEntry3) obj).value0) &&
                    equalValues(value1, ((ValueEntry3) obj).value1) &&
                    equalValues(value2, ((ValueEntry3) obj).value2);
        }

        @Override
        public int hashCode() {
            return 0xa012b876 ^ hash(value0) ^ (hash(value1) * 31) ^ (hash(value2) * 63);
        }

        @Override
        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ", " + displayValue(value2) + ")";
        }
    }

    private static class ValueEntry4 extends ValueEntry {

        AtomicSequence value0, value1, value2, value3;

        ValueEntry4(AtomicSequence value0, AtomicSequence value1, AtomicSequence value2, AtomicSequence value3) {
            this.value0 = compact(value0);
            this.value1 = compact(value1);
            this.value2 = compact(value2);
            this.value3 = compact(value3);
        }

        /*@NotNull*/
        @Override
        AtomicSequence[] getValues() {
            return new AtomicSequence[]{value0, value1, value2, value3};
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry4 &&
                    equalValues(value0, ((ValueEntry4) obj).value0) &&
                    equalValues(value1, ((ValueEntry4) obj).value1) &&
                    equalValues(value2, ((ValueEntry4) obj).value2) &&
                    equalValues(value3, ((ValueEntry4) obj).value3);
        }

        @Override
        public int hashCode() {
            return 0xa012b876 ^ hash(value0) ^ (hash(value1) * 31) ^ (hash(value2) * 63) ^ (hash(value3) * 127);
        }

        @Override
        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ", " +
                    displayValue(value2) + ", " + displayValue(value3) + ")";
        }
    }


    /**
     * Method to report a validation error
     */

    protected void reportValidationError(ValidationFailure err, Location locator) throws XPathException {
        // When no invalidity handler is set, failures go to the pipeline's error reporter.
        PipelineConfiguration pipe = getPipelineConfiguration();
        ValidationContext vc = constraintChecker.getValidationContext();
        InvalidityHandler handler = vc.getInvalidityHandler();
        if (handler == null) {
            handler = new InvalidityHandlerWrappingErrorReporter(pipe.getErrorReporter());
        }
        err.setSourceLocator(locator);
        handler.reportInvalidity(err);
        err.setHasBeenReported(true);
        // Only the first error sets the context's error code.
        if (vc.getErrorCount() == 0) {
            vc.setErrorCode(err.getErrorCode());
        }
        // The exception is thrown only when the context says the error limit is reached; otherwise
        // validation continues after reporting.
        if (vc.incrementErrorCount(err)) {
            throw err.makeException();
        }
    }

}
