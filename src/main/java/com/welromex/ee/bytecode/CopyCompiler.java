package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for the xsl:copy instruction.
 */
public class CopyCompiler extends ToPushCompiler {

    /**
     * The shallow copy of the context item, with its namespaces and the constructed content, is written to the current outputter by the instruction itself.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "CopyCompiler-Push");
        // The annotation labels this code; the instruction's own code writes the copy to the
        // current outputter.
        compileProcessLeavingTail(compiler, expression);
    }
}
