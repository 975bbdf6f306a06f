package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.FLWORExpression;
import net.sf.saxon.expr.flwor.ReturnClauseIterator;
import net.sf.saxon.expr.flwor.ReturnClausePush;
import net.sf.saxon.expr.flwor.SingularityPull;
import net.sf.saxon.expr.flwor.TuplePull;
import net.sf.saxon.expr.flwor.TuplePush;

/**
 * Code to compile a FLWOR expression
 */


public class FLWORExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile the expression as a sequence
     *
     * @param compiler   encapsulates the byte code generation mechanism
     * @param expression the expression to be compiled
     * @throws CannotCompileException
     *          if the compilation is not possible for some reason
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "FLWORExpressionCompiler-Iter");

        FLWORExpression flworExpr = (FLWORExpression)expression;
        List<Clause> clauses = flworExpr.getClauseList();

        // build the chain of pull streams, starting from a singularity, and wrap it in a ReturnClauseIterator
        ga.newInstance(ReturnClauseIterator.class);
        ga.dup();

        // The pull chain starts from a singularity stream, and each clause in source order wraps
        // the stream produced before it.
        ga.invokeDefaultConstructor(SingularityPull.class);
        for (Clause c : clauses) {
            allocateStatic(compiler, c);
            // The swap puts the clause beneath the previous stream, in the order
            // getPullStream(base, context) expects.
            ga.swap();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Clause.class, "getPullStream", TuplePull.class, XPathContext.class);
        }

        // At this point the stack holds the new iterator, its duplicate and the last pull stream,
        // which are the first arguments the constructor needs.
        allocateStatic(compiler, flworExpr);
        compiler.generateGetContext();

        ga.invokeConstructor(ReturnClauseIterator.class, TuplePull.class, FLWORExpression.class, XPathContext.class);
        
    }

    /**
     * Compile the expression so that is writes its result to the current Outputter
     *
     * @param compiler   encapsulates the byte code generation mechanism
     * @param expression the expression to be compiled
     * @throws CannotCompileException
     *          if the compilation is not possible for some reason
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();

        visitAnnotation(compiler, "FLWORExpressionCompiler-Push");

        FLWORExpression flworExpr = (FLWORExpression)expression;
        List<Clause> clauses = flworExpr.getClauseList();

        // build the chain of push streams backwards, starting from the return clause
        ga.newInstance(ReturnClausePush.class);
        ga.dup();

        compiler.generateGetOutputter();
        allocateStatic(compiler, flworExpr.getReturnClause());
        ga.invokeConstructor(ReturnClausePush.class, Outputter.class, Expression.class);

        // Push streams are built from the last clause back to the first, so each clause feeds the
        // stream created after it and the return clause is reached last.
        for (int i = clauses.size() - 1; i>=0; i--) {
            Clause c = clauses.get(i);
            allocateStatic(compiler, c);
            ga.swap();
            compiler.generateGetOutputter();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Clause.class, "getPushStream", TuplePush.class, Outputter.class, XPathContext.class);
        }
        // The first stream is duplicated so it can process the single initial tuple and then be
        // closed.
        ga.dup();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(TuplePush.class, "processTuple", XPathContext.class);
        ga.invokeInstanceMethod(TuplePush.class, "close");
    }
}
