package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * A map viewed as a {@link PedigreeValue}: the entries are those of the underlying map, except
 * that maps and arrays within the values are delivered as pedigree values whose container is
 * this map.
 */
public class PedigreeMapItem implements MapItem, PedigreeValue {

    private final MapItem base;
    private final PedigreeValue container;

    /**
     * Wrap a map as the root of a tree
     *
     * @param base the underlying map
     */
    public PedigreeMapItem(MapItem base) {
        this(base, null);
    }

    /**
     * Wrap a map held within another map or array
     *
     * @param base      the underlying map
     * @param container the map or array that contains it
     */
    public PedigreeMapItem(MapItem base, PedigreeValue container) {
        this.base = base;
        this.container = container;
    }

    @Override
    public PedigreeValue getContainer() {
        return container;
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        GroundedValue value = base.get(key);
        // An absent key gives null, which is returned without wrapping.
        return value == null ? null : wrap(value, this);
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (KeyValuePair pair : base.keyValuePairs()) {
            // Keys are atomic and pass unchanged; only the values are wrapped, with new wrappers
            // on each call.
            pairs.add(new KeyValuePair(pair.key, wrap(pair.value, this)));
        }
        return pairs;
    }

    /**
     * Deliver a value held in a map or array, with every map and array among its items wrapped
     * as a pedigree value of the given container. Other items are delivered unchanged.
     *
     * @param value     the value held in the container
     * @param container the containing pedigree value
     * @return the value with its maps and arrays wrapped
     */
    static GroundedValue wrap(GroundedValue value, PedigreeValue container) {
        // A single item is wrapped directly, without building a sequence. Any other length goes
        // through the list; an empty value gives an empty sequence.
        if (value.getLength() == 1) {
            return wrapItem(value.head(), container);
        }
        List<Item> items = new ArrayList<>();
        for (Item item : value.asIterable()) {
            items.add(wrapItem(item, container));
        }
        return new SequenceExtent(items);
    }

    private static Item wrapItem(Item item, PedigreeValue container) {
        // An item that is already a pedigree value keeps its own container and is not wrapped
        // again.
        if (item instanceof PedigreeValue) {
            return item;
        } else if (item instanceof MapItem) {
            return new PedigreeMapItem((MapItem) item, container);
        } else if (item instanceof ArrayItem) {
            return new PedigreeArrayItem((ArrayItem) item, container);
        } else {
            // Other items have no container and pass through unchanged.
            return item;
        }
    }
}
