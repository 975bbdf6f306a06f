package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for a local parameter (xsl:param in a template, function or xsl:iterate).
 */
public class LocalParamCompiler extends ToPushCompiler {

    /**
     * The instruction binds the supplied value of the parameter to its slot, or evaluates the default value if none is supplied.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "LocalParamCompiler-Push");
        // The parameter is not compiled inline. The generated code runs the parameter instruction
        // itself through compileProcessLeavingTail.
        compileProcessLeavingTail(compiler, expression);
    }
}
