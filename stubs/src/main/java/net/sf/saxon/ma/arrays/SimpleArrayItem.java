// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.arrays;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * An array held as a list of its members.
 */
public class SimpleArrayItem implements ArrayItem {

    private final List<GroundedValue> members;

    public SimpleArrayItem(List<GroundedValue> members) {
        this.members = members;
    }

    /**
     * Make an array with one member for each item that the iterator delivers.
     */
    public static SimpleArrayItem makeSimpleArrayItem(SequenceIterator input) throws XPathException {
        List<GroundedValue> members = new ArrayList<>();
        Item item;
        while ((item = input.next()) != null) {
            members.add(item);
        }
        return new SimpleArrayItem(members);
    }

    @Override
    public GroundedValue get(int index) {
        return members.get(index);
    }

    @Override
    public int arrayLength() {
        return members.size();
    }

    @Override
    public Iterable<GroundedValue> members() {
        return members;
    }
}
