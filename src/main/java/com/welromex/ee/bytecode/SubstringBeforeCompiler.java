package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.Item;

/**
 * Compile a call on the substring-before() function: the part of the first string that precedes the
 * first occurrence of the second, or the zero-length string if it does not occur (an empty
 * argument counts as the zero-length string). Under a collation other than the Unicode codepoint
 * collation the target function is called.
 */
public class SubstringBeforeCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        if (!ContainsCompiler.isCodepointCollation(fnc)) {
            AccessorFnCompiler.compileFunctionCall(compiler, fnc);
            ga.invokeInstanceMethod(Item.class, "getStringValue");
            return;
        }
        // Both strings are kept in locals because each is read again after indexOf.
        compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING);
        int s1Var = methodInfo.allocateLocal(String.class);
        ga.storeLocal(s1Var);
        compiler.compileToPrimitive(fnc.getArg(1), String.class, OnEmpty.RETURN_EMPTY_STRING);
        int s2Var = methodInfo.allocateLocal(String.class);
        ga.storeLocal(s2Var);

        ga.loadLocal(s1Var);
        ga.loadLocal(s2Var);
        // An empty second string is found at index 0, so the result is the zero-length string.
        ga.invokeInstanceMethod(String.class, "indexOf", String.class);
        int indexVar = ga.newLocal(Type.INT_TYPE);
        ga.storeLocal(indexVar);

        LabelInfo notFound = methodInfo.newLabel("notFound");
        LabelInfo end = methodInfo.newLabel("endSubstringBefore");
        ga.loadLocal(indexVar);
        // A negative index means not found, which also gives the zero-length string.
        ga.ifZCmp(Generator.LT, notFound.label());
        ga.loadLocal(s1Var);
        ga.push(0);
        ga.loadLocal(indexVar);
        // substring-before('abcabc', 'b') finds index 1, and substring(0, 1) gives 'a'.
        ga.invokeInstanceMethod(String.class, "substring", int.class, int.class);
        ga.goTo(end);
        methodInfo.placeLabel(notFound);
        ga.push("");
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(s1Var);
        methodInfo.releaseLocal(s2Var);
    }
}
