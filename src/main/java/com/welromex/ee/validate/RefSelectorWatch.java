package com.welromex.ee.validate;

import com.welromex.ee.schema.KeyRef;

import java.util.Map;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationFailure;

/**
 * Watch for a keyref constraint. The rows of the referencing elements are held in the table,
 * marked as present; the key watches in scope pass on each row of the referenced key, which
 * is registered as a target. When the scope of the keyref ends, every referencing value must
 * have been found among the key values.
 */

public class RefSelectorWatch extends SelectorWatch {

    private final ConstraintChecker checker;
    private Location lastLocation = Loc.NONE;

    public RefSelectorWatch(ConstraintChecker checker, KeyRef keyRef) {
        super(checker, keyRef);
        this.checker = checker;
    }

    /**
     * Get the key or unique constraint that this keyref refers to
     *
     * @return the referenced constraint
     */

    SchemaComponent getReferencedKey() {
        return ((KeyRef) identityConstraint).getTarget();
    }

    /**
     * Notify a row of the referenced key
     *
     * @param keyRow the values of the key's fields
     * @param locationId the location of the key row
     * @throws XPathException if the row is invalid and the error is fatal
     */

    public void notifyActualKey(AtomicSequence[] keyRow, Location locationId) throws XPathException {
        // A copy of the row is stored, so later writes into the caller's array do not change what
        // the table holds.
        checkRow(keyRow.clone(), true, locationId);
    }

    @Override
    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget, Location locationId) throws XPathException {
        // Only referencing rows update the location, and a null location keeps the previous one.
        // Errors reported at close therefore point at the last referencing element, never at a key
        // row.
        if (!isTarget && locationId != null) {
            lastLocation = locationId;
        }
        super.checkRow(currentRow, isTarget, locationId);
    }

    /**
     * At the end of the scope, report each referencing value that matches no key value
     */

    @Override
    public void close() throws XPathException {
        // Deregister first, so that keys starting after the scope has ended are no longer linked
        // to this keyref.
        checker.keyRefClosed(this);
        for (Map.Entry<ValueEntry, Integer> entry : table.entrySet()) {
            int flags = entry.getValue();
            // Bit 0 marks a value used by a referencing row, and bits 16 and up become nonzero
            // once a key row registered it as a target. For example, flags 0x1 is reported, but
            // 0x10001 is not.
            if ((flags & 1) != 0 && (flags >> 16) == 0) {
                ValidationFailure err = new ValidationFailure(
                        "No matching key found for keyRef " + Err.wrap(identityConstraint.getName()) +
                                ": " + entry.getKey());
                err.setErrorCode(checker.getValidationContext().getErrorCode());
                err.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                reportValidationError(err, lastLocation);
            }
        }
    }
}
