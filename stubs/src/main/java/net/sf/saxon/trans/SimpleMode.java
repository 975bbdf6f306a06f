// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.rules.Rule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A mode holding its rules in a list, tried from the highest rank down. */
public class SimpleMode extends Mode {

    private final List<Rule> rules = new ArrayList<>();

    public SimpleMode(StructuredQName modeName) {
        super(modeName);
    }

    /**
     * The pattern argument is ignored in this stub, unlike the engine, which files the rule under
     * a chain chosen from its pattern.
     */
    public void addRule(Pattern pattern, Rule newRule) {
        rules.add(newRule);
    }

    public void allocateAllPatternSlots() {
        // patterns in the stand-in need no slots beyond those allocated when they were built
    }

    /** Order the rules so that the one that wins (highest precedence, then priority, then the latest) comes first. */
    public void computeRankings(int start) throws XPathException {
        rules.sort(Comparator.comparingInt(Rule::getPrecedence)
                           .thenComparingDouble(Rule::getPriority)
                           .thenComparingInt(Rule::getSequence).reversed());
    }

    @Override
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        for (Rule r : rules) {
            if (r.getPattern().matches(item, context)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public Rule getRule(Item item, int min, int max, XPathContext context) throws XPathException {
        for (Rule r : rules) {
            if (r.getPrecedence() >= min && r.getPrecedence() <= max && r.getPattern().matches(item, context)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public Rule getNextMatchRule(Item item, Rule currentRule, XPathContext context) throws XPathException {
        int start = rules.indexOf(currentRule) + 1;
        for (int i = start; i < rules.size(); i++) {
            if (rules.get(i).getPattern().matches(item, context)) {
                return rules.get(i);
            }
        }
        return null;
    }
}
