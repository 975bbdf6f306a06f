package com.welromex.ee.bytecode.util;

/**
 * An object that generates code leaving the text of an error message (a String) on the operand
 * stack, for use by {@link CompilerService#generateParameterizedDynamicError}.
 */
public interface MessageBuilder {

    /**
     * Generate code that leaves the message on the stack
     */
    void generateErrorMessage();
}
