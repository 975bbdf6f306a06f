package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * Compiler for conditional expressions and instructions (if-then-else, xsl:choose, xsl:if).
 * The conditions are tested in turn, and the action of the first that is true is evaluated in the
 * same mode as the whole expression; if none is true, the result is empty.
 */
public class ChooseCompiler extends ExpressionCompiler {

    /**
     * Evaluation modes; each decides what every branch leaves on the stack.
     */
    private static final int ITEM = 0;
    private static final int ITERATOR = 1;
    private static final int PUSH = 2;
    private static final int BOOLEAN = 3;

    private void compile(CompilerService compiler, Expression expression, int mode) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo end = methodInfo.newLabel("endChoose");
        // Conditions are tested in order, so only the action of the first true one runs.
        for (int i = 0; i < choose.getNumberOfConditions(); i++) {
            LabelInfo next = methodInfo.newLabel("nextCondition" + i);
            compiler.compileToBoolean(choose.getCondition(i));
            // A false condition skips its action and goes on to the next test.
            ga.ifFalse(next);
            Expression action = choose.getAction(i);
            switch (mode) {
                case ITEM:
                    compiler.compileToItem(action);
                    break;
                case ITERATOR:
                    compiler.compileToIterator(action);
                    break;
                case PUSH:
                    compiler.compileToPush(action);
                    break;
                default:
                    compiler.compileToBoolean(action);
                    break;
            }
            // After an action, control leaves the whole construct, so exactly one branch result
            // reaches end.
            ga.goTo(end);
            methodInfo.placeLabel(next);
        }
        // no condition is true: the result is empty
        switch (mode) {
            case ITEM:
                // In item mode null stands for the empty sequence.
                ga.pushNull();
                break;
            case ITERATOR:
                ga.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                break;
            case PUSH:
                // In push mode nothing is written, and nothing is left on the stack.
                break;
            default:
                // The effective boolean value of an empty result is false.
                ga.push(false);
                break;
        }
        // Every path arrives here with the same stack shape: one item, one iterator, nothing, or
        // one boolean. With no conditions at all, only the empty result is generated.
        methodInfo.placeLabel(end);
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, ITEM);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, ITERATOR);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, PUSH);
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        compile(compiler, expression, BOOLEAN);
    }
}
