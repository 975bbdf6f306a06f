package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for xsl:break within a compiled xsl:iterate: control jumps to the end of the loop,
 * skipping xsl:on-completion. (The value of the select attribute or content of xsl:break is
 * compiled separately, before this instruction.)
 */
public class BreakInstrCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // An empty stack means no compiled xsl:iterate encloses this instruction, so there is no
        // label to jump to.
        if (methodInfo.getXslIterateBreakLabelStack().isEmpty()) {
            throw new CannotCompileException(expression, "xsl:break outside a compiled xsl:iterate");
        }
        // The innermost enclosing loop's label is on top, so a break leaves only that loop.
        compiler.getCurrentGenerator().goTo(methodInfo.getXslIterateBreakLabelStack().peek());
    }
}
