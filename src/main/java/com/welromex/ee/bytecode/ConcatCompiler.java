package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * Compile a call on the concat() function: the string values of the arguments, an empty
 * argument counting as the zero-length string, are appended in turn to one buffer.
 */
public class ConcatCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "ConcatCompiler");

        ga.newInstance(FastStringBuffer.class);
        ga.dup();
        ga.push(FastStringBuffer.C64);
        // FastStringBuffer.C64 is only the initial capacity; the buffer grows as the arguments are
        // appended. With no arguments the result is the zero-length string.
        ga.invokeConstructor(FastStringBuffer.class, int.class);
        // The buffer stays on the stack; a copy of it is the target of each append.
        for (Expression arg : fnc.getArguments()) {
            ga.dup();
            // An empty argument counts as the zero-length string, so it adds nothing to the
            // buffer.
            compiler.compileToPrimitive(arg, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);
        }
        // The buffer is itself a CharSequence, so it is converted only when a String is required.
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Object.class, "toString");
        }
    }
}
