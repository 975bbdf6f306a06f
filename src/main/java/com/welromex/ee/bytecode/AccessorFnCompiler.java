package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;

/**
 * Compile a call on one of the accessor functions that extract a component of a date, time or
 * duration value (year-from-date(), hours-from-duration() and the like). The arguments are
 * compiled, and the component is extracted by the target function itself.
 */
public class AccessorFnCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The expression must be a SystemFunctionCall; any other kind fails the cast here.
        compileFunctionCall(compiler, (SystemFunctionCall) expression);
    }

    /**
     * Generate code that evaluates the arguments of a system function call and calls the target
     * function on their values, leaving the first item of the result (or null if the result is
     * empty) on the stack. Compilers of other functions use this for the cases that the function
     * itself computes best.
     * @param compiler the compiler service
     * @param fnc the function call
     * @throws CannotCompileException if an argument cannot be compiled
     */
    public static void compileFunctionCall(CompilerService compiler, SystemFunctionCall fnc) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "call " + fnc.getTargetFunction().getFunctionName());

        // The arguments go into a Sequence array held in a local, each wrapped lazily so that its
        // items are pulled only as the function consumes them.
        ga.push(fnc.getArity());
        // The array length is the arity; with no arguments the array is empty and the loop below
        // emits nothing.
        ga.newArray(Type.getType(Sequence.class));
        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        ga.storeLocal(arrVar);
        for (int i = 0; i < fnc.getArity(); i++) {
            // The stack for arrayStore must be array, index, value in that order, so the array and
            // index are pushed before the argument is compiled.
            ga.loadLocal(arrVar);
            ga.push(i);
            compiler.compileToIterator(fnc.getArg(i));
            ga.invokeStaticMethod(SequenceTool.class, "toLazySequence", SequenceIterator.class);
            ga.arrayStore(Type.getType(Sequence.class));
        }

        // The target function is pushed only after every argument is stored, so that it lies
        // directly under the context and the array when call is invoked.
        allocateStatic(compiler, fnc.getTargetFunction());
        ga.checkClass(SystemFunction.class);
        compiler.generateGetContext();
        ga.loadLocal(arrVar);
        ga.invokeInstanceMethod(SystemFunction.class, "call", XPathContext.class, Sequence[].class);
        // head() leaves the first item, or null for an empty result; any further items are
        // discarded.
        ga.invokeInstanceMethod(Sequence.class, "head");
        // The local is released only after its last load, so a later allocation cannot reuse the
        // slot while it is still live.
        methodInfo.releaseLocal(arrVar);
    }
}
