package com.welromex.ee.bytecode.util;

import java.util.Stack;

/**
 * The action to be taken by code compiled to a primitive value when the expression
 * turns out to be empty. The generated action replaces the (absent) value with a default,
 * or abandons the evaluation and jumps to a label.
 */
public abstract class OnEmpty {

    /**
     * Generate the code for the action
     * @param ga the generator of the current method
     */
    public abstract void generate(Generator ga);

    /**
     * Use a zero-length string in place of the empty sequence
     */
    public static final OnEmpty RETURN_EMPTY_STRING = new OnEmpty() {
        @Override
        public void generate(Generator ga) {
            // Pushing a value keeps the stack the same height as on the non-empty path.
            ga.push("");
        }
    };

    /**
     * Use null in place of the empty sequence
     */
    public static final OnEmpty RETURN_NULL = new OnEmpty() {
        @Override
        public void generate(Generator ga) {
            ga.pushNull();
        }
    };

    /**
     * Discard the values that the caller has placed on the operand stack (as recorded, bottom
     * first, in a stack of their classes) and jump to a label.
     */
    public static class UnwindAndJump extends OnEmpty {

        private Stack<Class> stack;
        private LabelInfo target;

        /**
         * With no recorded values, nothing is discarded: the action is just the jump.
         */
        public UnwindAndJump(LabelInfo target) {
            this(new Stack<Class>(), target);
        }

        public UnwindAndJump(Stack<Class> stack, LabelInfo target) {
            // The stack is kept, not copied. Entries that the caller pushes or pops before
            // generate() is called therefore change what is discarded.
            this.stack = stack;
            this.target = target;
        }

        @Override
        public void generate(Generator ga) {
            // Values are discarded from the top down. A long or double occupies two stack slots
            // and needs pop2; popping the wrong width would misalign the stack at the target.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Class c = stack.get(i);
                if (c == long.class || c == double.class) {
                    ga.pop2();
                } else {
                    ga.pop();
                }
            }
            ga.goTo(target);
        }
    }
}
