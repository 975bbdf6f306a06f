package com.welromex.ee.bytecode.util;

/**
 * A MessageBuilder that fills the {$1} placeholder of a message template with a value computed
 * at run time. The value is taken from a local variable, or, if the variable number is -1, from
 * the top of the operand stack.
 */
public class MessageTemplate implements MessageBuilder {

    private Generator ga;
    private String template;
    private int valueVar;

    public MessageTemplate(Generator ga, String template, int valueVar) {
        this.ga = ga;
        this.template = template;
        this.valueVar = valueVar;
    }

    @Override
    public void generateErrorMessage() {
        ga.push(template);
        // -1 means the value is already on the stack. After the template is pushed, the swap
        // restores the (String, Object) argument order.
        if (valueVar == -1) {
            ga.swap();
        } else {
            // This uses loadLocal, so valueVar must be a local variable number, not an argument
            // number.
            ga.loadLocal(valueVar);
        }
        ga.invokeStaticMethod(Callback.class, "makeMessageFromTemplate", String.class, Object.class);
    }
}
