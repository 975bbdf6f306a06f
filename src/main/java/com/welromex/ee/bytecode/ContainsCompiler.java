package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.value.BooleanValue;

/**
 * Compile a call on the contains() function. Under the Unicode codepoint collation the test is
 * made on the two strings directly (an empty argument counts as the zero-length string); under
 * any other collation the target function is called.
 */
public class ContainsCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        // With an explicit collation or a non-codepoint default, the general function is called
        // and its boolean unwrapped.
        if (!isCodepointCollation(fnc)) {
            AccessorFnCompiler.compileFunctionCall(compiler, fnc);
            ga.checkClass(BooleanValue.class);
            ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            return;
        }
        compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING);
        compiler.compileToPrimitive(fnc.getArg(1), String.class, OnEmpty.RETURN_EMPTY_STRING);
        // An empty second argument counts as the zero-length string, which every string contains:
        // contains("abc", "") is true, contains("", "a") is false.
        ga.invokeInstanceMethod(String.class, "contains", CharSequence.class);
    }

    /**
     * Ask whether a call on a collation-sensitive string function (contains(), starts-with(),
     * substring-before(), substring-after()) compares by codepoints: it has no collation argument
     * and the default collation of its static context is the codepoint collation
     * @param fnc the function call
     * @return true if the strings can be compared character by character
     */
    static boolean isCodepointCollation(SystemFunctionCall fnc) {
        RetainedStaticContext rsc = fnc.getRetainedStaticContext();
        // Arity 2 means no collation argument. A missing static context or a missing default
        // collation is treated as the codepoint collation.
        return fnc.getArity() == 2 &&
                (rsc == null || rsc.getDefaultCollationName() == null ||
                         CodepointCollator.getInstance().getCollationURI().equals(rsc.getDefaultCollationName()));
    }
}
