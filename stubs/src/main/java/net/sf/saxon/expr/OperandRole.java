// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.value.SequenceType;

// How an operand relates to its parent: whether it sets or uses a new focus, how its value is
// used (for streamability), and the type it is required to have.
public class OperandRole {

    public static final int SETS_NEW_FOCUS = 1;
    public static final int USES_NEW_FOCUS = 2;
    public static final int HIGHER_ORDER = 4;
    public static final int IN_CHOICE_GROUP = 8;
    public static final int HAS_SPECIAL_FOCUS_RULES = 64;

    public static final OperandRole FOCUS_CONTROLLING_SELECT =
            new OperandRole(SETS_NEW_FOCUS, OperandUsage.NAVIGATION);
    public static final OperandRole ATOMIC_SEQUENCE =
            new OperandRole(0, OperandUsage.ABSORPTION);
    public static final OperandRole FOCUS_CONTROLLED_ACTION =
            new OperandRole(USES_NEW_FOCUS, OperandUsage.TRANSMISSION);
    public static final OperandRole SAME_FOCUS_ACTION =
            new OperandRole(0, OperandUsage.TRANSMISSION);

    private final int properties;
    private final OperandUsage usage;
    private final SequenceType requiredType;

    public OperandRole(int properties, OperandUsage usage) {
        this(properties, usage, null);
    }

    public OperandRole(int properties, OperandUsage usage, SequenceType requiredType) {
        this.properties = properties;
        this.usage = usage;
        this.requiredType = requiredType;
    }

    public int getProperties() {
        return properties;
    }

    public OperandUsage getUsage() {
        return usage;
    }

    public SequenceType getRequiredType() {
        return requiredType == null ? SequenceType.ANY_SEQUENCE : requiredType;
    }

    public boolean setsNewFocus() {
        return (properties & SETS_NEW_FOCUS) != 0;
    }

    public boolean hasSpecialFocusRules() {
        return (properties & HAS_SPECIAL_FOCUS_RULES) != 0;
    }

    public boolean isInChoiceGroup() {
        return (properties & IN_CHOICE_GROUP) != 0;
    }

    // True if the operand is evaluated more than once for one evaluation of its parent.
    public boolean isEvaluatedRepeatedly() {
        return ((properties & USES_NEW_FOCUS) != 0 && (properties & SETS_NEW_FOCUS) == 0)
                || (properties & HIGHER_ORDER) != 0;
    }

    public boolean hasSameFocus() {
        return (properties & USES_NEW_FOCUS) == 0;
    }
}
