package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Bytecode compiler for CastableExpression.
 */

public class CastableExpressionCompiler extends ToBooleanCompiler {

    /**
     * Emits code leaving a boolean for "castable as". It atomizes each item, fails as soon as more
     * than one atomic value is seen, tests each atomic value for castability, and then applies the
     * empty-sequence rule. For example, a node atomizing to two values gives count 2 and returns
     * false at once.
     */
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        CastableExpression castableExpr = (CastableExpression)expression;
        Expression operand = castableExpr.getBaseExpression();
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        ItemType itemType = operand.getItemType();
        // Node and atomic branches are emitted only when the static type could contain such items,
        // which keeps the generated loop small.
        boolean maybeNode = th.relationship(itemType, AnyNodeTest.getInstance()) != Affinity.DISJOINT;
        boolean maybeAtomic = th.relationship(itemType, BuiltInAtomicType.ANY_ATOMIC) != Affinity.DISJOINT;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "CastableExpression-boolean");

        LabelInfo end = methodInfo.newLabel("endCastable");
        LabelInfo done = methodInfo.newLabel("doneCastable");
        LabelInfo zeroLab = methodInfo.newLabel("zeroLab");
        LabelInfo notNull = methodInfo.newLabel("notNullCastable");
        LabelInfo notInstance = methodInfo.newLabel("notInstanceCastable");
        LabelInfo notGTLab = methodInfo.newLabel("GTLab");
        LabelInfo GTLab2 = methodInfo.newLabel("GTLab2");

        compiler.compileToIterator(operand);

        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(itrVar);

        ga.push(0);
        int countVar = ga.newLocal(Type.INT_TYPE);
        ga.storeLocal(countVar);

        int atomicVar = methodInfo.allocateLocal(AtomicValue.class);


        LabelInfo loop = methodInfo.placeNewLabel("loop");
        {   // top of loop - get the next item
            ga.loadLocal(itrVar);
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.dup();   // one copy for the null test, one kept on the stack
            ga.ifNonNull(notNull.label());
        }
        {
            ga.pop();   // remove the null left by the exhausted iterator
            ga.goTo(done);
        }
        methodInfo.placeLabel(notNull);

        if (maybeNode) {
            ga.dup();
            ga.instanceOf(Type.getType(NodeInfo.class));
            // Non-nodes jump to notInstance, which falls into the atomic branch when maybeAtomic
            // is true, or into the pop otherwise.
            ga.ifZCmp(Opcodes.IFEQ, notInstance.label());
            ga.checkClass(NodeInfo.class);
            ga.invokeInstanceMethod(NodeInfo.class, "atomize");
            int atomizedValueVar = methodInfo.allocateLocal(AtomicSequence.class);
            ga.storeLocal(atomizedValueVar);

            ga.loadLocal(atomizedValueVar);
            ga.invokeInstanceMethod(AtomicSequence.class, "getLength");
            int lenVar = ga.newLocal(Type.INT_TYPE);
            ga.storeLocal(lenVar);
            ga.loadLocal(countVar);
            ga.loadLocal(lenVar);
            ga.math(Opcodes.IADD, Type.INT_TYPE);
            ga.storeLocal(countVar);

            // if (count > 1) return false;
            ga.loadLocal(countVar);
            ga.push(1);
            ga.ifICmp(Opcodes.IFLE, notGTLab.label());
                ga.push(false);
                ga.goTo(end);
            methodInfo.placeLabel(notGTLab);

            // if (len == 0) continue to next item
            ga.loadLocal(lenVar);
            // A node atomizing to an empty sequence adds nothing to count and is skipped. The next
            // still-loop path ends at done with count possibly 0.
            ga.ifZCmp(Opcodes.IFEQ, loop.label());

            // test whether the single atomized item is castable
            ga.loadLocal(atomizedValueVar);
            ga.push(0);
            ga.invokeInstanceMethod(AtomicSequence.class, "itemAt", int.class);
            ga.checkClass(AtomicValue.class);
            ga.storeLocal(atomicVar);

            compileIsCastable(compiler, castableExpr, atomicVar);

            // if (success) continue to next item
            ga.ifZCmp(Opcodes.IFNE, loop.label());
            ga.push(false);
            ga.goTo(end);

            methodInfo.placeLabel(notInstance);
            methodInfo.releaseLocal(atomizedValueVar);
        }
        if (maybeAtomic) {
            ga.checkClass(AtomicValue.class);
            ga.storeLocal(atomicVar);

            //if (count > 1) return false;
            ga.loadLocal(countVar);
            ga.push(1);
            // Each atomic item adds one to count before the limit check, so a second item yields
            // false before its cast is tried.
            ga.math(Opcodes.IADD, Type.INT_TYPE);
            ga.storeLocal(countVar);
            ga.loadLocal(countVar);
            ga.push(1);
            ga.ifICmp(Opcodes.IFLE, GTLab2.label());
                ga.push(false);
                ga.goTo(end);
            methodInfo.placeLabel(GTLab2);

            compileIsCastable(compiler, castableExpr, atomicVar);

            // if compile castable is successful check next item
            ga.ifZCmp(Opcodes.IFNE, loop.label());
            ga.push(false);
            ga.goTo(end);
        } else {
            // With no atomic branch, the item is popped so the stack is balanced before looping.
            ga.pop();
        }
        // done with an item check the next
        ga.goTo(loop);

        methodInfo.placeLabel(done);

        // If doing optional empty then only return true if our count of items is 1 or less
        // if doing strict empty then return true if our count is exactly 1.

        if (castableExpr.allowsEmpty()) {
            ga.push(true);
            methodInfo.placeLabel(end);
            // This return skips releasing itrVar and atomicVar, unlike the path below.
            return;
        }

        ga.loadLocal(countVar);
        // With empty disallowed, count 0 gives false; count 1 was already tested castable.
        ga.ifZCmp(Opcodes.IFEQ, zeroLab.label());
        ga.push(true);
        ga.goTo(end);
        methodInfo.placeLabel(zeroLab);
        ga.push(false);
        methodInfo.placeLabel(end);


        methodInfo.releaseLocal(itrVar);
        methodInfo.releaseLocal(atomicVar);
    }


    /**
     * Generate code that leaves a boolean on the stack indicating whether the
     * atomic value is castable to the target type.
     *
     * @param compiler the compiler service
     * @param castableExpr the castable expression being compiled
     * @param atomicVar The index of the local variable holding the AtomicValue
     *                  to be tested.
     *
     */

    public void compileIsCastable(CompilerService compiler, CastableExpression castableExpr, int atomicVar) {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Generator ga = compiler.getCurrentGenerator();
        Converter converter = castableExpr.getConverter();
        LabelInfo end = methodInfo.newLabel("endCastable");
        LabelInfo notSuccessful = methodInfo.newLabel("notSuccessful");
        if (converter==null) {
            ConversionRules conversionRules = compiler.getConfiguration().getConversionRules();
            ExpressionCompiler.allocateStatic(compiler, conversionRules);
            ga.loadLocal(atomicVar);
            ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            allocateStatic(compiler, castableExpr.getTargetType());
            ga.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
            int converterVar = methodInfo.allocateLocal(Converter.class);
            ga.storeLocal(converterVar);

            ga.loadLocal(converterVar);
            LabelInfo notNull1 = methodInfo.newLabel("notNull1");
            methodInfo.newLabel("notLabel");
            ga.ifNonNull(notNull1.label());
                ga.push(false);
                ga.goTo(end);
            methodInfo.placeLabel(notNull1);
                ga.loadLocal(converterVar);
                ga.invokeInstanceMethod(Converter.class, "isAlwaysSuccessful");
                ga.ifZCmp(Opcodes.IFEQ, notSuccessful.label());
                    ga.push(true);
                    ga.goTo(end);
            methodInfo.placeLabel(notSuccessful);
            if (castableExpr.getNamespaceResolver() != null) {
                ga.loadLocal(converterVar);
                allocateStatic(compiler, castableExpr.getNamespaceResolver());
                ga.invokeInstanceMethod(Converter.class, "setNamespaceResolver", NamespaceResolver.class);
                // The result of setNamespaceResolver is stored back into the local, so the stored
                // converter is whatever that call returns.
                ga.storeLocal(converterVar);
            }
            ga.loadLocal(converterVar);
            methodInfo.releaseLocal(converterVar);
        } else {
            ExpressionCompiler.allocateStatic(compiler, converter);
        }
        // At this point there is a Converter at the top of the stack
        // that we can invoke convert on, then inspect the result for errors.
        ga.loadLocal(atomicVar);
        ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
        ga.instanceOf(Type.getType(ValidationFailure.class));
        // A ValidationFailure result means the cast would fail; the instanceof result is inverted
        // to give true for success.
        ga.not();
        // Place the end label in the code.
        methodInfo.placeLabel(end);
    }
}
