package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;

/**
 * Compiler for a reference to the value supplied for a parameter, held in a slot of the stack frame.
 * Other expressions registered under the same name are compiled as calls on the interpreter.
 */
public class SuppliedParameterReferenceCompiler extends ToIteratorCompiler {

    /**
     * Pushes the Sequence held in the parameter's slot of the current stack frame.
     */
    private void pushValue(CompilerService compiler, SuppliedParameterReference ref) {
        Generator ga = compiler.getCurrentGenerator();
        compiler.generateGetContext();
        // The slot number is fixed at compile time, so it must match the frame layout at run time.
        ga.push(ref.getSlotNumber());
        ga.invokeInstanceMethod(XPathContext.class, "evaluateLocalVariable", int.class);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        if (expression instanceof SuppliedParameterReference) {
            pushValue(compiler, (SuppliedParameterReference) expression);
            compiler.getCurrentGenerator().invokeInstanceMethod(Sequence.class, "iterate");
        } else {
            new InterpretedExpressionCompiler().compileToIterator(compiler, expression);
        }
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        if (expression instanceof SuppliedParameterReference) {
            pushValue(compiler, (SuppliedParameterReference) expression);
            // head gives the first item, or null when the value is empty, which follows the null
            // convention for an empty item.
            compiler.getCurrentGenerator().invokeInstanceMethod(Sequence.class, "head");
        } else {
            new InterpretedExpressionCompiler().compileToItem(compiler, expression);
        }
    }
}
