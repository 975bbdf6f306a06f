package com.welromex.ee.validate;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.PatternWatch;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A FieldWatch is registered for one xs:field of an identity constraint when the selector
 * selects an element. It is anchored on that element; each node that the field selects has its
 * typed value placed in the given column of the element's row, through a {@link FieldChecker}.
 */

public class FieldWatch extends PatternWatch {

    private final SelectorWatch parentWatch;
    private final Pattern selection;
    private final AtomicSequence[] currentRow;
    private final int column;

    /**
     * Create a FieldWatch
     *
     * @param parentWatch the selector watch whose row is being built
     * @param selection   the pattern selecting the nodes of this field
     * @param currentRow  the row of field values of the selected element
     * @param column      the column of this field in the row
     */

    public FieldWatch(SelectorWatch parentWatch, Pattern selection, AtomicSequence[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
        // The pattern goes to PatternWatch so that matching happens there. It is also kept here
        // because each FieldChecker needs it.
        setSelection(selection);
    }

    /**
     * Every selected node gets a fresh checker. All checkers share one row array and one column,
     * so every value found for this field lands in the same cell of the selector's row.
     */
    private FieldChecker makeChecker() {
        FieldChecker checker = new FieldChecker(parentWatch, selection, currentRow, column);
        checker.setPipelineConfiguration(getPipelineConfiguration());
        checker.setNamespaceResolver(getNamespaceResolver());
        return checker;
    }

    /**
     * A selected element: the returned receiver gets its events and computes its value at its end
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        return makeChecker();
    }

    /**
     * Nothing to do here, because the checker returned at the start computes the value at the
     * element's end.
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    /**
     * A selected attribute
     */

    @Override
    public void processItem(Item item) throws XPathException {
        // An attribute comes as a single item rather than as an event stream, so a checker is told
        // about it directly. The cast relies on selected items being FleetingNodes.
        makeChecker().notifySelectedAttribute((FleetingNode) item, Loc.NONE);
    }

    @Override
    public void close() throws XPathException {
    }
}
