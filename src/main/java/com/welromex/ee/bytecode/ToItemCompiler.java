package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

public abstract class ToItemCompiler extends ExpressionCompiler {




  /**
   * Compile the expression to code that returns a singleton iterator over its result item.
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
   * Generates code that interprets the result of the expression as a boolean value.
   *
   * @param compiler the calling compiler
   * @param exp      the expression to be compiled
   * @throws com.welromex.ee.bytecode.util.CannotCompileException
   *          may be unable to compile various expressions.
   */

  @Override
  public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
    visitAnnotation(compiler, "ToItemCompiler-Boolean");
    compileToItem(compiler, exp);

    Generator ga = compiler.getCurrentGenerator();
    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
    // The item is kept in a local because each type test below reloads it.
    int itemVar = methodInfo.allocateLocal(Item.class);
    TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
    ga.storeLocal(itemVar);

    LabelInfo lab = methodInfo.newLabel("lab");
    LabelInfo end = methodInfo.newLabel("endToitem");
    // An empty result is null and yields false, as the effective boolean value of an empty
    // sequence.
    if (Cardinality.allowsZero(exp.getCardinality())) {
      ga.loadLocal(itemVar);
      ga.ifNonNull(lab.label());
      ga.push(0);
      ga.goTo(end);
      methodInfo.placeLabel(lab);
    }

    // Each test is emitted only when the static type may overlap that kind, so unreachable runtime
    // checks are omitted.
    if (th.relationship(exp.getItemType(), BuiltInAtomicType.BOOLEAN) != Affinity.DISJOINT) {
      ga.loadLocal(itemVar);
      ga.instanceOf(Type.getType(BooleanValue.class));
      LabelInfo notBoolean = methodInfo.newLabel("notBoolean");
      ga.ifZCmp(Opcodes.IFEQ, notBoolean.label());
      ga.loadLocal(itemVar);
      ga.checkClass(BooleanValue.class);
      ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
      ga.goTo(end);

      methodInfo.placeLabel(notBoolean);
    }

    if (th.relationship(exp.getItemType(), NumericType.getInstance()) != Affinity.DISJOINT) {
      ga.loadLocal(itemVar);
      ga.instanceOf(Type.getType(NumericValue.class));
      LabelInfo notNumeric = methodInfo.newLabel("notNumeric");
      ga.ifFalse(notNumeric);
      ga.loadLocal(itemVar);
      ga.checkClass(AtomicValue.class);
      // For numbers, the value's own effectiveBooleanValue gives false for zero and NaN.
      ga.invokeInstanceMethod(AtomicValue.class, "effectiveBooleanValue");
      ga.goTo(end);

      methodInfo.placeLabel(notNumeric);
    }

    // String, untypedAtomic and anyURI are all tested as StringValue; true when the value is not
    // zero-length.
    if (th.relationship(exp.getItemType(), BuiltInAtomicType.STRING) != Affinity.DISJOINT ||
            th.relationship(exp.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT ||
            th.relationship(exp.getItemType(), BuiltInAtomicType.ANY_URI) != Affinity.DISJOINT
            ) {
      ga.loadLocal(itemVar);
      ga.instanceOf(Type.getType(StringValue.class));
      LabelInfo notString = methodInfo.newLabel("notString");
      ga.ifZCmp(Opcodes.IFEQ, notString.label());
      ga.loadLocal(itemVar);
      ga.checkClass(StringValue.class);
      ga.invokeInstanceMethod(StringValue.class, "isZeroLength");
      ga.not();
      ga.goTo(end);

      methodInfo.placeLabel(notString);
    }

    if (th.relationship(exp.getItemType(), AnyNodeTest.getInstance()) != Affinity.DISJOINT) {
      ga.loadLocal(itemVar);
      ga.instanceOf(Type.getType(NodeInfo.class));
      LabelInfo notNode = methodInfo.newLabel("notNode");
      ga.ifZCmp(Opcodes.IFEQ, notNode.label());
      // A node is always true.
      ga.push(true);
      ga.goTo(end);

      methodInfo.placeLabel(notNode);
    }
    // Reached only when no emitted test matched the runtime item, for example a date or a function
    // item.
    compiler.generateDynamicError("Effective boolean value is not defined for an item other than a boolean, number, string, or URI", "FORG0006", exp.getLocation(), false);

    methodInfo.placeLabel(end);
    // The local is released only after the end label, once every path has finished with it.
    methodInfo.releaseLocal(itemVar);

  }

  /**
   * This method generates code to evaluate an expression in push mode, writing the results directly
   * to the current output destination. {@link CompilerService#generateGetOutputter}
   * can be called to locate the current output stream.
   *
   * @param compiler provided by SymbolicByteCode
   * @param exp      the expression to be compiled
   * @throws CannotCompileException may be unable to compile various expressions.
   */

  @Override
  public void compileToPush(CompilerService compiler, Expression exp) throws CannotCompileException {
    Generator ga = compiler.getCurrentGenerator();
    visitAnnotation(compiler, "ToItemCompilerPush");
    // The outputter goes on the stack first so append finds its receiver beneath the item.
    compiler.generateGetOutputter();
    compileToItem(compiler, exp);
    ga.invokeInstanceMethod(Outputter.class, "append", Item.class);
  }

  /**
   * If the value on top of the stack may be null, generates code that, when it is null, pops it
   * together with extraPops further values, pushes "" and jumps to returnLabel.
   */
  protected void returnZeroLengthStringIfNull(Expression arg, Generator ga, GeneratedMethodInfo methodInfo, LabelInfo returnLabel, int extraPops) {
    // Nothing is emitted when the argument can never be empty.
    if (Cardinality.allowsZero(arg.getCardinality())) {
      LabelInfo stringArgNonNull = methodInfo.newLabel("stringArgNonNull");
      ga.dup();
      ga.ifNonNull(stringArgNonNull.label());
      // The null itself plus extraPops values beneath it are discarded, so the stack at
      // returnLabel holds only the "" string.
      for (int i=0; i<extraPops + 1; i++) {
        ga.pop();
      }
      ga.push("");
      ga.goTo(returnLabel);
      methodInfo.placeLabel(stringArgNonNull);

    }
  }

}
