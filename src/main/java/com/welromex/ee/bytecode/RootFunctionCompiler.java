package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a call on the root() function: the root of the tree containing the node given as the
 * argument (the context item if there is none), or null if the argument is empty.
 */
public class RootFunctionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // With no argument root() applies to the context item, so both arities share the same
        // code.
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        LabelInfo end = methodInfo.newLabel("endRoot");
        compiler.compileToItem(arg);
        // An empty argument leaves its null on the stack as the result
        if (Cardinality.allowsZero(arg.getCardinality())) {
            ga.dup();
            ga.ifNull(end);
        }
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, "getRoot");
        methodInfo.placeLabel(end);
    }
}
