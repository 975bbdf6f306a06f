package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for the context item expression "."
 */
public class ContextItemCompiler extends ToItemCompiler {

    /**
     * Generates code that leaves the context item on the stack, raising XPDY0002 if it is absent
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // Only the context item is fetched here; absence is tested on the value returned.
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
        LabelInfo present = methodInfo.newLabel("contextItemPresent");
        // The copy is consumed by the null test, so the item itself is still on the stack when
        // present.
        ga.dup();
        ga.ifNonNull(present.label());
        compiler.generateDynamicError("The context item is absent", "XPDY0002", expression.getLocation(), false);
        methodInfo.placeLabel(present);
    }
}
