package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;

public abstract class ToBooleanCompiler extends ExpressionCompiler {



  /**
   * Compile an item of the expression. Normally only implemented for
   * expressions that return a singleton
   *
   * @param compiler provided by SymbolicByteCode
   * @param exp      the expression to be compiled
   * @throws CannotCompileException may be unable to compile various expressions.
   */

  @Override
  public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
    // The primitive boolean is boxed into a BooleanValue item, which the other modes build on.
    compileToBoolean(compiler, exp);
    Generator ga = compiler.getCurrentGenerator();
    ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
  }

  /**
   * Compile the expression to code that returns a singleton iterator over its boolean result.
   *
   * @param compiler provided by SymbolicByteCode
   * @param exp      the expression to be compiled
   * @throws com.welromex.ee.bytecode.util.CannotCompileException
   *          may be unable to compile various expressions.
   */

  @Override
  public void compileToIterator(CompilerService compiler, Expression exp) throws CannotCompileException {
    compileToItem(compiler, exp);
    Generator ga = compiler.getCurrentGenerator();
    ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
  }

  /**
   * Compile an expression to a push code construct that generates its results to the output destination.
   *
   * @param compiler provided by SymbolicByteCode
   * @param exp      the expression to be compiled
   * @throws com.welromex.ee.bytecode.util.CannotCompileException
   *          may be unable to compile various expressions.
   */

  @Override
  public void compileToPush(CompilerService compiler, Expression exp) throws CannotCompileException {

    Generator ga = compiler.getCurrentGenerator();
    // The outputter is pushed before the item so that append finds its receiver below its
    // argument.
    compiler.generateGetOutputter();
    compileToItem(compiler, exp);
    ga.invokeInstanceMethod(Outputter.class, "append", Item.class);
  }

}
