package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;

/**
 * Compile a call on the string() function: the string value of the argument (the context item
 * if there is none), or the zero-length string if the argument is empty.
 */
public class StringFnCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        // With no argument string() applies to the context item.
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        // A String is produced only when String is required. The caller's onEmpty is not used,
        // since string(()) is always the zero-length string.
        compiler.compileToPrimitive(arg, requiredClass == String.class ? String.class : CharSequence.class,
                                    OnEmpty.RETURN_EMPTY_STRING);
    }
}
