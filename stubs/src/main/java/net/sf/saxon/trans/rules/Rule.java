// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans.rules;

import net.sf.saxon.pattern.Pattern;

/** A template or accumulator rule: a pattern, the action to take when it matches, and its ranking. */
public class Rule {

    private final Pattern pattern;
    private final Object action;
    private final int precedence;
    private final int minImportPrecedence;
    private final double priority;
    private final int sequence;
    private final int part;

    public Rule(Pattern pattern, Object action, int precedence, int minImportPrecedence, double priority,
                int sequence, int part) {
        this.pattern = pattern;
        this.action = action;
        this.precedence = precedence;
        this.minImportPrecedence = minImportPrecedence;
        this.priority = priority;
        this.sequence = sequence;
        this.part = part;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Object getAction() {
        return action;
    }

    public int getPrecedence() {
        return precedence;
    }

    public int getMinImportPrecedence() {
        return minImportPrecedence;
    }

    public double getPriority() {
        return priority;
    }

    public int getSequence() {
        return sequence;
    }

}
