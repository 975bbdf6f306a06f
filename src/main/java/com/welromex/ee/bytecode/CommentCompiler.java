package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.s9api.Location;

/**
 * Compiler for comment node constructors (xsl:comment and XQuery computed comments)
 */
public class CommentCompiler extends SimpleNodeConstructorCompiler {

    /**
     * Expects the comment content on the stack; it is converted to a String and checked under XSLT
     * or XQuery rules depending on the instruction's origin.
     */
    public void checkContent(CompilerService compiler, Expression expression) {
        Comment comment = (Comment)expression;

        Generator ga = compiler.getCurrentGenerator();

        ga.invokeInstanceMethod(Object.class, "toString");

        if (comment.isXSLT()) {
            ga.invokeStaticMethod(Comment.class, "checkContentXSLT", String.class);
        } else {
            ga.invokeStaticMethod(Comment.class, "checkContentXQuery", String.class);
        }
    }

    protected void pushNode(com.welromex.ee.bytecode.util.CompilerService compiler, Expression expression) {

        Generator ga = compiler.getCurrentGenerator();

        allocateStatic(compiler, Loc.NONE);
        ga.push(ReceiverOption.NONE);
        // Expects the outputter and content already on the stack; the location and the
        // properties argument complete the call.
        ga.invokeInstanceMethod(Outputter.class, "comment", CharSequence.class, Location.class, int.class);
    }
}
