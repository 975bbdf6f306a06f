package com.welromex.ee.bytecode.util;

/**
 * A MessageBuilder used when the message is already on the stack: it generates no code.
 */
public class MessageFromStack implements MessageBuilder {

    /**
     * The class has no state, so one shared instance serves every use.
     */
    private static final MessageFromStack THE_INSTANCE = new MessageFromStack();

    public static MessageFromStack getInstance() {
        return THE_INSTANCE;
    }

    private MessageFromStack() {
    }

    @Override
    public void generateErrorMessage() {
        // the message is on the stack already
    }
}
