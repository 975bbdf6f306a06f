package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.GroundedValue;

/**
 * An array viewed as a {@link PedigreeValue}: the members are those of the underlying array,
 * except that maps and arrays within the members are delivered as pedigree values whose
 * container is this array.
 */
public class PedigreeArrayItem implements ArrayItem, PedigreeValue {

    private final ArrayItem base;
    private final PedigreeValue container;

    /**
     * Wrap an array as the root of a tree
     *
     * @param base the underlying array
     */
    public PedigreeArrayItem(ArrayItem base) {
        this(base, null);
    }

    /**
     * Wrap an array held within another map or array
     *
     * @param base      the underlying array
     * @param container the map or array that contains it
     */
    public PedigreeArrayItem(ArrayItem base, PedigreeValue container) {
        this.base = base;
        this.container = container;
    }

    @Override
    public PedigreeValue getContainer() {
        return container;
    }

    @Override
    public GroundedValue get(int index) {
        // The index is passed on unchanged, so its valid range is that of the underlying array.
        return PedigreeMapItem.wrap(base.get(index), this);
    }

    @Override
    public int arrayLength() {
        return base.arrayLength();
    }

    @Override
    public Iterable<GroundedValue> members() {
        // A new list of new wrappers is built on each call, so two calls give different objects
        // for the same member; already wrapped items are kept as they are.
        List<GroundedValue> members = new ArrayList<>();
        for (GroundedValue member : base.members()) {
            members.add(PedigreeMapItem.wrap(member, this));
        }
        return members;
    }
}
