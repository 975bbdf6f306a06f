package com.welromex.ee.bytecode.util;

/**
 * Information about a label in a generated method: its name, the ASM label, whether it has been
 * placed, and whether any instruction jumps to it. Labels are created by
 * {@link GeneratedMethodInfo#newLabel(String)} and placed by {@link GeneratedMethodInfo#placeLabel(LabelInfo)}.
 */
public class LabelInfo {

    public String name;

    public NamedLabel theLabel;

    public boolean isMarked = false;

    private boolean used = false;

    /**
     * Get the ASM label as the target of a jump; this records that the label is used
     * @return the label
     */
    public NamedLabel label() {
        // Every call marks the label used. Fetching the label for any purpose other than a jump
        // therefore also counts as a use.
        used = true;
        return theLabel;
    }

    /**
     * Ask whether any jump refers to this label
     * @return true if the label has been used as a target
     */
    public boolean isUsed() {
        return used;
    }

    @Override
    public String toString() {
        return name;
    }
}
