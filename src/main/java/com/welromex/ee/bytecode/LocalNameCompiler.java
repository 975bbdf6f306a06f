package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a call on the local-name() function: the local part of the name of the node given as the
 * argument (the context item if there is none), or the zero-length string if the argument is
 * empty or the node has no name.
 */
public class LocalNameCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // With no argument the context item is used, as if "." were written.
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        LabelInfo end = methodInfo.newLabel("endLocalName");
        compiler.compileToItem(arg);
        // The null test is generated only when the argument's static cardinality allows empty. An
        // empty argument then gives the zero-length string.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo notEmpty = methodInfo.newLabel("nodeNotEmpty");
            // The null test consumes the copy, and on the empty path the remaining null is
            // replaced by the zero-length string.
            ga.dup();
            ga.ifNonNull(notEmpty);
            ga.pop();
            ga.push("");
            ga.goTo(end);
            methodInfo.placeLabel(notEmpty);
        }
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, "getLocalPart");
        methodInfo.placeLabel(end);
    }
}
