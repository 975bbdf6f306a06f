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
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a call on the namespace-uri() function: the namespace URI of the name of the node given
 * as the argument (the context item if there is none) as an xs:anyURI value; zero-length if the
 * argument is empty or the name is in no namespace.
 */
public class NamespaceUriFnCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // An empty argument reaches this code as null, and the result is then the zero-length URI,
        // not an empty sequence.
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        LabelInfo haveURI = methodInfo.newLabel("haveURI");
        compiler.compileToItem(arg);
        // The null test is generated only when the argument's cardinality allows empty.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo notEmpty = methodInfo.newLabel("nodeNotEmpty");
            // dup keeps the item for getURI while ifNonNull consumes the copy. On the empty path
            // the leftover null is popped before "" is pushed, so both paths reach haveURI with
            // one String on the stack.
            ga.dup();
            ga.ifNonNull(notEmpty);
            ga.pop();
            ga.push("");
            ga.goTo(haveURI);
            methodInfo.placeLabel(notEmpty);
        }
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, "getURI");
        methodInfo.placeLabel(haveURI);
        // The URI is parked in a local because the new AnyURIValue and its dup must sit beneath
        // the constructor argument.
        int uriVar = methodInfo.allocateLocal(String.class);
        ga.storeLocal(uriVar);
        ga.newInstance(AnyURIValue.class);
        ga.dup();
        ga.loadLocal(uriVar);
        ga.invokeConstructor(AnyURIValue.class, CharSequence.class);
        methodInfo.releaseLocal(uriVar);
    }
}
