package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.Whitespace;

/**
 * Compile a call on the normalize-space() function: the string value of the argument (the
 * context item if there is none) with leading and trailing whitespace removed and each inner run
 * of whitespace replaced by a single space.
 */
public class NormalizeSpaceCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        // An empty argument gives a zero-length string, so the result is then "" rather than an
        // empty sequence.
        compiler.compileToPrimitive(arg, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        // For example, "  a \n b " becomes "a b".
        ga.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);
        // collapseWhitespace yields a CharSequence; toString is added only when a String is
        // required.
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Object.class, "toString");
        }
    }
}
