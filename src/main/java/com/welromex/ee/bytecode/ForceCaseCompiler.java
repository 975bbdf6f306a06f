package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import java.util.Locale;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;

/**
 * Compile a call on the upper-case() or lower-case() function. The case mapping is the
 * locale-independent Unicode one; an empty argument gives the zero-length string.
 */
public class ForceCaseCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        // Any function name other than upper-case is treated as lower-case.
        boolean upper = fnc.getTargetFunction().getFunctionName().getLocalPart().equals("upper-case");
        // An empty argument becomes the zero-length string, so the case mapping never receives
        // null.
        compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING);
        // Locale.ROOT makes the mapping independent of the default locale, so the result does not
        // vary with where the code runs.
        ga.getStaticField(Locale.class, "ROOT", Locale.class);
        ga.invokeInstanceMethod(String.class, upper ? "toUpperCase" : "toLowerCase", Locale.class);
    }
}
