package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for the xsl:next-match instruction.
 */
public class NextMatchCompiler extends ToPushCompiler {

    /**
     * The next matching template rule is selected and invoked by the instruction itself, which knows the current template rule; the tail call that it may leave is run here.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Only the annotation is added here; compileProcessLeavingTail generates the call and runs
        // any tail call that is left.
        visitAnnotation(compiler, "NextMatchCompiler-Push");
        compileProcessLeavingTail(compiler, expression);
    }
}
