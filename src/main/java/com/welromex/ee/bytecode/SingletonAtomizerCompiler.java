/*
 * Generates bytecode that evaluates the base expression of a SingletonAtomizer and leaves its
 * atomized item on the stack. It raises the role's dynamic error when atomization yields more than
 * one value, or none unless empty is allowed. compileToItem picks a strategy from the static
 * cardinality. A base that cannot yield several items is compiled to one item and atomized once;
 * any other base is iterated while a running count of atomic values is kept. The static item type
 * decides which runtime branches are emitted, so a base known to be atomic gets no node or
 * function code.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Compile code to evaluate an expression in a context where it returns an atomic item
 */

public class SingletonAtomizerCompiler extends ToItemCompiler {

    /**
     * Compile an expression
     * @param compiler the compiler context
     * @param expression   an expression that can deliver an item, whose value is required to be atomic
     * @throws CannotCompileException if compilation fails. The compiler will
     * recover by generating interpretive code.
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Only a static cardinality that forbids several items takes the shorter path; e.g. a
        // zero-or-one base goes there, while a one-or-more base stays here.
        Expression arg = ((SingletonAtomizer) expression).getBaseExpression();
        if (!Cardinality.allowsMany(arg.getCardinality())) {
            compileSingletonInputToItem(compiler, expression);
            return;
        }

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SingletonAtomizerCompiler");

        RoleDiagnostic role = ((SingletonAtomizer) expression).getRole();
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        ItemType baseType = arg.getItemType();
        boolean allowEmpty = ((SingletonAtomizer) expression).isAllowEmpty();

        // A maybe flag is false only when the base type is disjoint from that kind, and then its
        // branch is not emitted; an always flag drops the runtime instanceof test but keeps the
        // branch.
        boolean maybeNode = th.relationship(baseType, AnyNodeTest.getInstance()) != Affinity.DISJOINT;
        boolean maybeAtomic = th.relationship(baseType, BuiltInAtomicType.ANY_ATOMIC) != Affinity.DISJOINT;
        boolean maybeFunction = th.relationship(baseType, AnyFunctionType.getInstance()) != Affinity.DISJOINT;
        boolean maybeExternal = th.relationship(baseType, config.getJavaExternalObjectType(Object.class)) != Affinity.DISJOINT;

        boolean alwaysNode = th.isSubType(baseType, AnyNodeTest.getInstance());
        boolean alwaysAtomic = th.isSubType(baseType, BuiltInAtomicType.ANY_ATOMIC);
        boolean alwaysFunction = th.isSubType(baseType, AnyFunctionType.getInstance());
        boolean alwaysExternal = th.isSubType(baseType, config.getJavaExternalObjectType(Object.class));

        //allocate local variables

        compiler.compileToIterator(arg);
        visitLineNumber(compiler, ga, expression);

        // Three locals carry state across loop iterations: the iterator; countVar, the number of
        // atomic values seen so far; and resultVar, the candidate result, null until one is found.
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);

        int countVar = ga.newLocal(Type.INT_TYPE);
        ga.push(0);
        ga.storeLocal(countVar);

        int resultVar = methodInfo.allocateLocal(Item.class);
        ga.pushNull();
        ga.storeLocal(resultVar);

        //local labels

        LabelInfo done = methodInfo.newLabel("doneAtomizer");
        LabelInfo isEmpty = methodInfo.newLabel("isEmpty");
        LabelInfo moreThanOne = methodInfo.newLabel("moreThanOne");

        // Each branch below jumps back here after handling one item, so the loop ends only when
        // next returns null or the count passes one.
        final LabelInfo loop = methodInfo.placeNewLabel("loop");

        //get next item
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        int itemVar = methodInfo.allocateLocal(Item.class);
        ga.storeLocal(itemVar);
        ga.loadLocal(itemVar);
        // A null from next means the iterator is exhausted, not necessarily that it was empty; the
        // count tested after isEmpty decides whether any value was seen.
        ga.ifNull(isEmpty.label());

        if (maybeAtomic) {
            visitAnnotation(compiler, " SingletonAtomizerCompiler-atomic");
            LabelInfo notAtomicLab = methodInfo.newLabel("notAtomicLab");
            if (!alwaysAtomic) {
                ga.loadLocal(itemVar);
                ga.ifNotInstance(AtomicValue.class, notAtomicLab);
            }
            // An atomic item counts as one value; e.g. for the input (7, 8) the first pass sets
            // count 1 and result 7, and the second makes count 2 and jumps to moreThanOne.
            ga.iinc(countVar, 1);
            ga.loadLocal(countVar);
            ga.push(1);
            ga.ifICmp(Opcodes.IFGT, moreThanOne.label());
            ga.loadLocal(itemVar);
            ga.storeLocal(resultVar);
            ga.goTo(loop);
            methodInfo.placeLabel(notAtomicLab);
        }

        if (maybeExternal) {
            visitAnnotation(compiler, " SingletonAtomizerCompiler-external");
            LabelInfo notExternalLab = methodInfo.newLabel("notExternalLab");
            if (!alwaysExternal) {
                ga.loadLocal(itemVar);
                ga.ifNotInstance(ObjectValue.class, notExternalLab);
            }
            // An external object counts as one value, and the result is a StringValue made from
            // its string value.
            ga.iinc(countVar, 1);
            ga.loadLocal(countVar);
            ga.push(1);
            ga.ifICmp(Opcodes.IFGT, moreThanOne.label());
            ga.loadLocal(itemVar);
            ga.invokeInstanceMethod(Item.class, "getStringValue");
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            ga.storeLocal(resultVar);
            ga.goTo(loop);
            methodInfo.placeLabel(notExternalLab);
        }

        if (maybeFunction) {
            visitAnnotation(compiler, " SingletonAtomizerCompiler-Function");
            LabelInfo notFnItemLab = methodInfo.newLabel("notFnItemLab");
            if (!alwaysFunction) {
                ga.loadLocal(itemVar);
                ga.ifNotInstance(Function.class, notFnItemLab);
            }
            // An array adds the length of its atomized value to the count, like a node.
            LabelInfo notArrayLab = methodInfo.newLabel("notArrayLab");
            ga.loadLocal(itemVar);
            ga.ifNotInstance(ArrayItem.class, notArrayLab);
            ga.loadLocal(itemVar);
            ga.invokeInstanceMethod(Item.class, "atomize");
            // The array's atomized sequence is kept in a local because it is needed twice: for its
            // length and, if the count is still at most one, for its head.
            int arrayValueVar = methodInfo.allocateLocal(AtomicSequence.class);
            ga.storeLocal(arrayValueVar);
            ga.loadLocal(arrayValueVar);
            ga.invokeInstanceMethod(AtomicSequence.class, "getLength");
            ga.loadLocal(countVar);
            ga.math(Opcodes.IADD, Type.getType(int.class));
            ga.storeLocal(countVar);
            ga.loadLocal(countVar);
            ga.push(1);
            ga.ifICmp(Opcodes.IFGT, moreThanOne.label());
            ga.loadLocal(arrayValueVar);
            ga.invokeInstanceMethod(AtomicSequence.class, "getLength");
            // An array whose atomized value is empty adds nothing and leaves resultVar unchanged;
            // e.g. [] then 5 gives count 1 and result 5.
            ga.ifZCmp(Opcodes.IFEQ, loop.label());
            ga.loadLocal(arrayValueVar);
            ga.invokeInstanceMethod(Sequence.class, "head");
            ga.storeLocal(resultVar);
            ga.goTo(loop);
            methodInfo.releaseLocal(arrayValueVar);
            methodInfo.placeLabel(notArrayLab);
            // Any other function item is rejected, whatever the count so far.
            compiler.generateDynamicError("A function item cannot appear as the " + role.getMessage(),
                                  role.getErrorCode(), expression.getLocation(), true);
            methodInfo.placeLabel(notFnItemLab);
        }

        if (maybeNode) {
            visitAnnotation(compiler, " SingletonAtomizerCompiler-Node");

            // When the base might not be a node, an item that is not a node returns to the loop to
            // fetch the next item.
            if (!alwaysNode) {
                ga.loadLocal(itemVar);
                ga.ifNotInstance(NodeInfo.class, loop);
            }
            ga.loadLocal(itemVar);
            ga.checkClass(NodeInfo.class);
            // The count grows by the whole length of the node's atomized value, so a node whose
            // typed value has three items makes the count at least 3 and reaches moreThanOne.
            ga.invokeInstanceMethod(NodeInfo.class, "atomize");

            int valueVar = methodInfo.allocateLocal(AtomicSequence.class);
            ga.storeLocal(valueVar);

            ga.loadLocal(valueVar);
            ga.invokeInstanceMethod(AtomicSequence.class, "getLength");
            ga.loadLocal(countVar);
            ga.math(Opcodes.IADD, Type.getType(int.class));
            ga.storeLocal(countVar);

            ga.loadLocal(countVar);
            ga.push(1);
            ga.ifICmp(Opcodes.IFGT, moreThanOne.label());
            ga.loadLocal(valueVar);
            ga.invokeInstanceMethod(Sequence.class, "head");
            ga.storeLocal(resultVar);
            ga.goTo(loop);
            methodInfo.releaseLocal(valueVar);
        }

        // Every branch whose count exceeds one jumps here; the error uses the role's message and
        // error code.
        methodInfo.placeLabel(moreThanOne);
        compiler.generateDynamicError("A sequence of more than one item is not allowed as the " +
                                              role.getMessage(),
                                      role.getErrorCode(), expression.getLocation(), true);

        // isEmpty and done mark the same point, reached when the iterator is exhausted.
        methodInfo.placeLabel(isEmpty);
        methodInfo.placeLabel(done);
        // When empty is not allowed, a count of zero at this point raises the empty-sequence
        // error; otherwise resultVar, possibly still null, becomes the result.
        if (!allowEmpty) {
            LabelInfo notEmpty = methodInfo.newLabel("notEmpty");
            ga.loadLocal(countVar);
            ga.ifZCmp(Opcodes.IFNE, notEmpty.label());
            compiler.generateDynamicError(
                    "An empty sequence is not allowed as the " + role.getMessage(),
                    role.getErrorCode(), expression.getLocation(), true);
            methodInfo.placeLabel(notEmpty);
        }

        // The result item is left on the operand stack for the enclosing code.
        ga.loadLocal(resultVar);

        // The slots of the iterator, the result and the current item are handed back to the
        // method's local allocator.
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(resultVar);
        methodInfo.releaseLocal(itemVar);
    }

    /**
     * Used when the base yields at most one item: the item is atomized once and, where atomization
     * might not give exactly one value, the length is checked at run time.
     */
    private void compileSingletonInputToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Expression arg = ((SingletonAtomizer) expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SingletonAtomizerCompilerS-fromSingleton");
        RoleDiagnostic role = ((SingletonAtomizer) expression).getRole();
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        ItemType baseType = arg.getItemType();
        boolean allowEmpty = ((SingletonAtomizer) expression).isAllowEmpty();

        boolean maybeNode = th.relationship(baseType, AnyNodeTest.getInstance()) != Affinity.DISJOINT;
        // Only a possible node in a schema-aware package, or a possible array, gets the length
        // check; any other single item goes straight to head of its atomized sequence.
        boolean maybeTypedNode = maybeNode && expression.getPackageData().isSchemaAware();
        boolean maybeArray = th.relationship(baseType, ArrayItemType.getInstance()) != Affinity.DISJOINT;

        LabelInfo done = methodInfo.newLabel("doneAtomizer");
        LabelInfo isEmpty = methodInfo.newLabel("isEmpty");
        // The item is duplicated so that a null from an empty base reaches isEmpty with that null
        // still on the stack, where it becomes the result if empty is allowed.
        compiler.compileToItem(arg);
        ga.dup();
        ga.ifNull(isEmpty.label());
        ga.invokeInstanceMethod(Item.class, "atomize");

        if (maybeTypedNode || maybeArray) {
            ga.dup();
            ga.invokeInstanceMethod(AtomicSequence.class, "getLength");
            // With empty disallowed, a zero length drops both the length and the sequence and
            // pushes null, so isEmpty sees the same stack shape as an empty base and raises the
            // error.
            if (!allowEmpty) {
                LabelInfo notEmpty = methodInfo.newLabel("notEmpty");
                ga.dup();
                ga.ifZCmp(Opcodes.IFNE, notEmpty.label());
                ga.pop();
                ga.pop();
                ga.pushNull();
                ga.goTo(isEmpty);
                methodInfo.placeLabel(notEmpty);
            }
            // The length is compared with one: e.g. 2 falls through to the error, while 1, or 0
            // when empty is allowed, continues to head.
            ga.push(1);
            LabelInfo isSingleton = methodInfo.newLabel("isSingleton");
            ga.ifICmp(Opcodes.IFLE, isSingleton.label());

            compiler.generateDynamicError("A sequence of more than one item is not allowed as the " +
                                                  role.getMessage(),
                                          role.getErrorCode(), expression.getLocation(), true);
            methodInfo.placeLabel(isSingleton);

        }
        // head takes the first atomic value of the sequence as the result.
        ga.invokeInstanceMethod(AtomicSequence.class, "head");
        ga.goTo(done);

        // The stack holds null here; with empty disallowed the empty-sequence error is raised,
        // otherwise that null is the result.
        methodInfo.placeLabel(isEmpty);
        if (!allowEmpty) {
            compiler.generateDynamicError(
                    "An empty sequence is not allowed as the " + role.getMessage(),
                    role.getErrorCode(), expression.getLocation(), true);
        }
        methodInfo.placeLabel(done);
    }

}
