package com.welromex.ee.bytecode.util;

import com.welromex.objectweb.asm.Label;

/**
 * An ASM label that carries a name, so that generated code can be read more easily when it is
 * displayed.
 */
public class NamedLabel extends Label {

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // With no name set, the label shows ASM's default text.
        return name == null ? super.toString() : name;
    }
}
