package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.om.Sequence;

/**
 * Compiler for a reference to a local variable, held in a slot of the stack frame
 */
public class LocalVariableReferenceCompiler extends VariableReferenceCompiler {

    /**
     * The item is the first item of the variable's value, obtained without creating an iterator
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LocalVariableReferenceCompiler-Item");
        genEvaluateVariable(compiler, ga, (LocalVariableReference) expression);
        // Only the first item is wanted, so head() is taken from the evaluated value instead of
        // iterating over it.
        ga.invokeInstanceMethod(Sequence.class, "head");
    }
}
