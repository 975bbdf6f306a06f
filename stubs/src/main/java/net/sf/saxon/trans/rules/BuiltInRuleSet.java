// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans.rules;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/** The behaviour of a mode for items that no template rule matches. */
public interface BuiltInRuleSet {

    void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, Outputter output,
                 XPathContext context, Location locationId) throws XPathException;

    int[] getActionForParentNodes(int nodeKind);
}
