// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.rules.BuiltInRuleSet;
import net.sf.saxon.trans.rules.Rule;

/** A mode: a named set of template rules, with the built-in rules used when none matches. */
public abstract class Mode {

    protected final StructuredQName modeName;
    private boolean streamable;
    private BuiltInRuleSet builtInRuleSet;
    private net.sf.saxon.expr.Component.M declaringComponent;

    public Mode(StructuredQName modeName) {
        this.modeName = modeName;
    }

    public StructuredQName getModeName() {
        return modeName;
    }

    public boolean isDeclaredStreamable() {
        return streamable;
    }

    public BuiltInRuleSet getBuiltInRuleSet() {
        return builtInRuleSet;
    }

    public net.sf.saxon.expr.Component.M getDeclaringComponent() {
        return declaringComponent;
    }

    public void setDeclaringComponent(net.sf.saxon.expr.Component.M component) {
        this.declaringComponent = component;
    }

    public abstract Rule getRule(Item item, XPathContext context) throws XPathException;

    /** The best rule matching the item whose precedence is between min and max inclusive (for xsl:apply-imports), or null. */
    public abstract Rule getRule(Item item, int min, int max, XPathContext context) throws XPathException;

    /** The best rule matching the item that ranks below currentRule (for xsl:next-match), or null. */
    public abstract Rule getNextMatchRule(Item item, Rule currentRule, XPathContext context) throws XPathException;

    /** Apply the rules of this mode to each item of the context's current iterator. */
    public TailCall applyTemplates(ParameterSet parameters, ParameterSet tunnelParameters, NodeInfo separator,
                                   Outputter output, XPathContextMajor context, Location locationId)
            throws XPathException {
        FocusIterator iterator = context.getCurrentIterator();
        Item item;
        while ((item = iterator.next()) != null) {
            Rule rule = getRule(item, context);
            if (rule == null) {
                // Nothing in this stub assigns builtInRuleSet, so an unmatched item always raises
                // XTDE0555.
                if (builtInRuleSet == null) {
                    throw new XPathException("No template rule matches the item, and the mode has no built-in rules", "XTDE0555");
                }
                builtInRuleSet.process(item, parameters, tunnelParameters, output, context, locationId);
            } else {
                TemplateRule template = (TemplateRule) rule.getAction();
                XPathContextMajor c2 = context.newContext();
                c2.setCurrentTemplateRule(rule);
                c2.openStackFrame(template.getStackFrameMap());
                c2.setLocalParameters(parameters);
                template.apply(output, c2);
            }
        }
        // Null is always returned here, and separator and tunnelParameters are ignored.
        return null;
    }
}
