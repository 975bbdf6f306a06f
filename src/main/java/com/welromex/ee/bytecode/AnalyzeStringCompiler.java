package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for the xsl:analyze-string instruction.
 */
public class AnalyzeStringCompiler extends ToPushCompiler {

    /**
     * The regular expression matching, and the processing of the matching and non-matching substrings with the current regex iterator set, are done by the instruction itself.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "AnalyzeStringCompiler-Push");
        // The instruction does the regex work itself; any tail call it returns is run to
        // completion here rather than handed back to the caller.
        compileProcessLeavingTail(compiler, expression);
    }
}
