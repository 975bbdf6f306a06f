package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.BooleanValue;

/**
 * Compiler for the node comparisons "is", "&lt;&lt;" and "&gt;&gt;". The result is empty (or false,
 * as an effective boolean value) if either operand is empty.
 */
public class IdentityComparisonCompiler extends ToBooleanCompiler {

    /**
     * Generate the comparison. If either operand is empty, control passes to the empty label
     * with nothing on the stack; otherwise the boolean result is left on the stack.
     */
    private void compare(CompilerService compiler, IdentityComparison comp, LabelInfo empty) throws CannotCompileException {
        // compareOrder is used for all three operators; only the test applied to its result
        // differs.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo lhsPresent = methodInfo.newLabel("lhsPresent");
        LabelInfo rhsPresent = methodInfo.newLabel("rhsPresent");
        LabelInfo isTrue = methodInfo.newLabel("nodeCompTrue");
        LabelInfo end = methodInfo.newLabel("endNodeComp");

        // An empty operand arrives as null. The null test consumes the copy, and on the empty path
        // the remaining null is popped so nothing is left at the empty label.
        compiler.compileToItem(comp.getLhsExpression());
        ga.dup();
        ga.ifNonNull(lhsPresent.label());
        ga.pop();
        ga.goTo(empty);
        methodInfo.placeLabel(lhsPresent);
        ga.checkClass(NodeInfo.class);
        compiler.compileToItem(comp.getRhsExpression());
        ga.dup();
        ga.ifNonNull(rhsPresent.label());
        // Both the null right operand and the left node beneath it are popped, because the empty
        // label expects a clean stack.
        ga.pop();
        ga.pop();
        ga.goTo(empty);
        methodInfo.placeLabel(rhsPresent);
        ga.checkClass(NodeInfo.class);
        // Leaves an int whose sign gives document order: zero for the same node, negative if the
        // left node comes first.
        ga.invokeInstanceMethod(NodeInfo.class, "compareOrder", NodeInfo.class);
        int op = comp.getOperator();
        // Any operator other than IS and PRECEDES is treated as ">>". For example, a result of -1
        // is true only for PRECEDES.
        int mode = op == Token.IS ? Generator.EQ : op == Token.PRECEDES ? Generator.LT : Generator.GT;
        ga.ifZCmp(mode, isTrue.label());
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(isTrue);
        ga.push(true);
        methodInfo.placeLabel(end);
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo empty = methodInfo.newLabel("nodeCompEmpty");
        LabelInfo end = methodInfo.newLabel("endNodeCompBool");
        compare(compiler, (IdentityComparison) expression, empty);
        ga.goTo(end);
        methodInfo.placeLabel(empty);
        ga.push(false);
        methodInfo.placeLabel(end);
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo empty = methodInfo.newLabel("nodeCompEmpty");
        LabelInfo end = methodInfo.newLabel("endNodeCompItem");
        compare(compiler, (IdentityComparison) expression, empty);
        ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
        ga.goTo(end);
        methodInfo.placeLabel(empty);
        // An empty operand yields null, the empty sequence, not false.
        ga.pushNull();
        methodInfo.placeLabel(end);
    }
}
