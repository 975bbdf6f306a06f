package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.Int64Value;

/**
 * Compile a call on the string-length() function: the number of characters (Unicode code
 * points, not UTF-16 units) in the string value of the argument (the context item if there is
 * none); zero if the argument is empty.
 */
public class StringLengthCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The length is computed as a long and then boxed; null is passed for onEmpty, which the
        // long path never reads.
        compileToPrimitive(compiler, expression, long.class, null);
        compiler.getCurrentGenerator().invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
    }

    /**
     * The length is computed as an int and converted if a long or double is required; other
     * classes are derived from the item
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        if (requiredClass != long.class && requiredClass != int.class && requiredClass != double.class) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
            return;
        }
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        // An empty argument counts as the zero-length string, giving a length of zero.
        compiler.compileToPrimitive(arg, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        int strVar = methodInfo.allocateLocal(CharSequence.class);
        ga.storeLocal(strVar);
        // The string is read twice, once as the sequence and once for its length, so it is kept in
        // a local.
        ga.loadLocal(strVar);
        ga.push(0);
        ga.loadLocal(strVar);
        ga.invokeInstanceMethod(CharSequence.class, "length");
        // A surrogate pair counts as one character: a string holding one character outside the BMP
        // has a Java length of 2 but gives 1.
        ga.invokeStaticMethod(Character.class, "codePointCount", CharSequence.class, int.class, int.class);
        if (requiredClass != int.class) {
            // Widening only, because an int count always fits in a long or a double.
            ga.cast(Type.INT_TYPE, Type.getType(requiredClass));
        }
        methodInfo.releaseLocal(strVar);
    }
}
