// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrMore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// fn:reverse
public class Reverse extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> items = new ArrayList<>();
        SequenceIterator iter = arguments[0].iterate();
        Item item;
        while ((item = iter.next()) != null) {
            items.add(item);
        }
        Collections.reverse(items);
        return new ZeroOrMore<>(items);
    }

    @Override
    public String getStreamerName() {
        return "Reverse";
    }
}
