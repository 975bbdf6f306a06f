// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.SequenceExtent;

import java.util.ArrayList;
import java.util.List;

/** Collects the items it is sent into a list. */
public class SequenceCollector extends SequenceWriter {

    private final List<Item> list = new ArrayList<>();

    public SequenceCollector(PipelineConfiguration pipe) {
        super(pipe);
    }

    @Override
    public void write(Item item) {
        list.add(item);
    }

    public List<Item> getList() {
        return list;
    }

    public GroundedValue getSequence() {
        return SequenceExtent.makeSequenceExtent(list);
    }

    public SequenceIterator iterate() {
        return new ListIterator<>(list);
    }

    public Item getFirstItem() {
        return list.isEmpty() ? null : list.get(0);
    }

    public void reset() {
        list.clear();
    }
}
