/*
 * Extends the selector watch for a key constraint. After the superclass has checked each key row,
 * every keyref watch registered through addKeyRef is told about that row, so references can be
 * matched against actual key values.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

public class KeySelectorWatch extends SelectorWatch {

    private List<RefSelectorWatch> keyrefs = new ArrayList<RefSelectorWatch>(4);

    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        super(checker, uniqueConstraint);
    }

    public void addKeyRef(RefSelectorWatch watch) {
        keyrefs.add(watch);
    }

    /**
     * The superclass check runs first, so a row whose check throws never reaches the keyref
     * watches.
     */
    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget,
                            Location locationId) throws XPathException {
        super.checkRow(currentRow, isTarget, locationId);
        for (RefSelectorWatch watch : keyrefs) {
            watch.notifyActualKey(currentRow, locationId);
        }
    }


}
