package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for the xsl:result-document instruction.
 */
public class ResultDocumentCompiler extends ToPushCompiler {

    /**
     * The opening of the secondary result destination, with its serialization properties, and the writing of the content to it are done by the instruction itself.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "ResultDocumentCompiler-Push");
        // The whole instruction, destination and content alike, is handed over here; nothing of
        // the result document is compiled inline.
        compileProcessLeavingTail(compiler, expression);
    }
}
