package com.welromex.ee.bytecode.util;

/**
 * Called from generated code compiled with byte code debugging on: each trace point
 * reports its number as it is reached.
 */
public class ByteCodeTrace {

    public static void trace(int tracePoint) {
        // Writes one line per trace point reached. Output goes to standard error.
        System.err.println("ByteCode trace point " + tracePoint);
    }
}
