// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans.rules;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/** A built-in rule set that warns when it is used, then hands on to another rule set. */
public class RuleSetWithWarnings implements BuiltInRuleSet {

    private final BuiltInRuleSet baseRuleSet;

    public RuleSetWithWarnings(BuiltInRuleSet baseRuleSet) {
        this.baseRuleSet = baseRuleSet;
    }

    public void outputWarning(Item item, XPathContext context) {
        String id = item instanceof net.sf.saxon.om.NodeInfo
                ? ((net.sf.saxon.om.NodeInfo) item).getDisplayName() : item.getStringValue();
        context.getController().getErrorReporter().report(new net.sf.saxon.trans.XmlProcessingIncident(
                "No user-defined template rule matches the item " + id + "; the built-in rule is used",
                "XTDE0555").asWarning());
    }

    @Override
    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, Outputter output,
                        XPathContext context, Location locationId) throws XPathException {
        outputWarning(item, context);
        baseRuleSet.process(item, parameters, tunnelParams, output, context, locationId);
    }

    @Override
    public int[] getActionForParentNodes(int nodeKind) {
        return baseRuleSet.getActionForParentNodes(nodeKind);
    }
}
