package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.Item;

/**
 * Compile a call on the substring() function. The arguments are compiled; the characters are
 * selected, with the rounding rules for the start and length, by the target function.
 */
public class SubstringCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        // The function always returns a string, so the result item is never null
        AccessorFnCompiler.compileFunctionCall(compiler, (SystemFunctionCall) expression);
        // A String is produced only when String is required; every other required class receives
        // the CharSequence form.
        ga.invokeInstanceMethod(Item.class, requiredClass == String.class ? "getStringValue" : "getStringValueCS");
    }
}
