package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;

/**
 * Compiler for a static call on a function item (such as a function known at compile time with no
 * compiler of its own): the arguments are compiled, and the function is called with their values.
 */
public class StaticFunctionCallCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        StaticFunctionCall call = (StaticFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        allocateStatic(compiler, call.getTargetFunction());
        ga.checkClass(Function.class);
        compiler.generateGetContext();
        // The argument values are built into a Sequence array after the context, matching the
        // parameters of Function.call.
        CallableExpressionCompiler.compileArgumentArray(compiler, Arrays.asList(call.getArguments()));
        ga.invokeInstanceMethod(Function.class, "call", XPathContext.class, Sequence[].class);
        // The call returns a Sequence; iterate turns it into the iterator this compiler must
        // produce.
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }
}
