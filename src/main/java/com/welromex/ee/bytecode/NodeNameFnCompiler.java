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
import net.sf.saxon.value.QNameValue;

/**
 * Compile a call on the node-name() function: the name of the node given as the argument (the
 * context item if there is none) as an xs:QName value, or null if the argument is empty or the
 * node has no name.
 */
public class NodeNameFnCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        LabelInfo noName = methodInfo.newLabel("noName");
        LabelInfo end = methodInfo.newLabel("endNodeName");
        compiler.compileToItem(arg);
        // The null test is generated only when the argument may be empty. The duplicated null is
        // popped so that noName pushes the single null result.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo notEmpty = methodInfo.newLabel("nodeNotEmpty");
            ga.dup();
            ga.ifNonNull(notEmpty);
            ga.pop();
            ga.goTo(noName);
            methodInfo.placeLabel(notEmpty);
        }
        ga.checkClass(NodeInfo.class);
        // The node is kept in a local because it is read four times: once for the empty-name test
        // and once for each constructor argument.
        int nodeVar = methodInfo.allocateLocal(NodeInfo.class);
        ga.storeLocal(nodeVar);
        // Documents, text nodes, comments and unnamed namespace nodes have a zero-length local part
        ga.loadLocal(nodeVar);
        ga.invokeInstanceMethod(NodeInfo.class, "getLocalPart");
        ga.invokeInstanceMethod(String.class, "isEmpty");
        ga.ifTrue(noName);
        // new and dup must precede the arguments, which QNameValue takes as prefix, URI and local
        // part, in that order.
        ga.newInstance(QNameValue.class);
        ga.dup();
        ga.loadLocal(nodeVar);
        ga.invokeInstanceMethod(NodeInfo.class, "getPrefix");
        ga.loadLocal(nodeVar);
        ga.invokeInstanceMethod(NodeInfo.class, "getURI");
        ga.loadLocal(nodeVar);
        ga.invokeInstanceMethod(NodeInfo.class, "getLocalPart");
        ga.invokeConstructor(QNameValue.class, String.class, String.class, String.class);
        ga.goTo(end);
        methodInfo.placeLabel(noName);
        ga.pushNull();
        // Both paths arrive here with exactly one value on the stack: the QNameValue or null.
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(nodeVar);
    }
}
