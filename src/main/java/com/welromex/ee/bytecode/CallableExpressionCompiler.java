package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for an expression that has no compiler of its own but can be called as a function of
 * its operands: the operands are compiled, and their values passed to the expression's call()
 * method.
 */
public class CallableExpressionCompiler extends ToIteratorCompiler {

    /**
     * Generate code that leaves an array holding the values of the given arguments on the stack
     * @param compiler the compiler service
     * @param args the argument expressions
     * @throws CannotCompileException if an argument cannot be compiled
     */
    static void compileArgumentArray(CompilerService compiler, List<Expression> args) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // An empty argument list gives a zero-length array.
        ga.push(args.size());
        ga.newArray(Type.getType(Sequence.class));
        // The array is held in a local because each element store consumes the array reference, so
        // it is reloaded once per element.
        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        ga.storeLocal(arrVar);
        for (int i = 0; i < args.size(); i++) {
            ga.loadLocal(arrVar);
            ga.push(i);
            compiler.compileToIterator(args.get(i));
            // Each argument is read into a Sequence held in memory, since call() takes values, not
            // iterators.
            ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
            ga.arrayStore(Type.getType(Sequence.class));
        }
        ga.loadLocal(arrVar);
        // The array is already on the stack, so its local slot can be reused.
        methodInfo.releaseLocal(arrVar);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        List<Expression> args = new ArrayList<>();
        for (Operand o : expression.operands()) {
            args.add(o.getChildExpression());
        }
        // The expression itself is pushed first, as the target of call(); context and arguments
        // follow in the parameter order of call().
        allocateStatic(compiler, expression);
        ga.checkClass(Callable.class);
        compiler.generateGetContext();
        compileArgumentArray(compiler, args);
        ga.invokeInstanceMethod(Callable.class, "call", XPathContext.class, Sequence[].class);
        // The resulting Sequence is turned back into an iterator, as this compiler's mode
        // requires.
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }
}
