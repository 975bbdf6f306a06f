package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.iter.CompiledBlockIterator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Label;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.Method;
import com.welromex.objectweb.asm.commons.TableSwitchGenerator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for block expressions. When asked to iterate over the results, a generated iterator
 * is used that evaluates each subexpression of the block in turn, only when its items are needed.
 */

public class BlockCompiler extends ToIteratorCompiler {

    /**
     * Compile code to push evaluation of an instruction: each subexpression of the block is
     * compiled in push mode in turn.
     *
     * @param compiler the compiler service for the generated code
     * @param expression The XPath expression or instruction to be compiled
     * @throws CannotCompileException
     *          if byte code generation for this expression type fails
     */

    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Operand[] children = ((Block) expression).getOperanda();
        visitAnnotation(compiler, "BlockCompiler-Push");
        for (Operand o : children) {
            compiler.compileToPush(o.getChildExpression());
        }
    }

    /**
     * Compile an expression in a run-time context where an iterator is required.
     * @param compiler the compiler service for the generated code
     * @param expression the expression to be compiled
     * @throws CannotCompileException if bytecode generation for this expression type fails
     */

    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        final Operand[] children = ((Block) expression).getOperanda();
        visitAnnotation(compiler, "BlockCompiler-Itr");
        // No children compiles to the shared empty iterator, so no class is generated for an empty
        // block.
        if (children.length == 0) {
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        } else if (children.length == 1) {
            compiler.compileToIterator(children[0].getChildExpression());
        } else {
            visitLineNumber(compiler, ga, expression);
            // The generated class is cached per expression, so each block expression generates its
            // iterator class at most once.
            Class blockIterator = compiler.getCompiledClass(expression);
            if (blockIterator == null) {
                blockIterator = generateBlockIterator(compiler, expression);
                compiler.setCompiledClass(expression, blockIterator);
            }
            allocateStatic(compiler, blockIterator);
            // Each evaluation gets a fresh instance, because the iterator holds per-evaluation
            // state (context, current state, current iterator).
            ga.invokeInstanceMethod(Class.class, "newInstance");
            // The instance is kept in a local because it is needed twice: once as the receiver of
            // setContext, and once as the value left on the stack.
            int compiledBlockVar = methodInfo.allocateLocal(CompiledBlockIterator.class);
            ga.storeLocal(compiledBlockVar);
            ga.loadLocal(compiledBlockVar);
            // newInstance returns Object, so a cast is needed before calling a
            // CompiledBlockIterator method; the same applies to the final cast, which leaves a
            // typed value for the caller.
            ga.checkClass(CompiledBlockIterator.class);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(CompiledBlockIterator.class, "setContext", XPathContext.class);
            ga.loadLocal(compiledBlockVar);
            ga.checkClass(CompiledBlockIterator.class);
            // result is an iterator in the form of a CompiledBlockIterator
        }
    }

    /**
     * Generate a subclass of com.welromex.ee.bytecode.iter.CompiledBlockIterator to evaluate the
     * block expression
     * @param compiler the compiler service for the generated code
     * @param expression The block expression
     * @return a newly generated class
     * @throws CannotCompileException if byte code compilation fails
     */

    private Class<? extends CompiledBlockIterator> generateBlockIterator(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {

        // Checking the limit before any bytecode is written means nothing is half-built if the
        // limit has been reached.
        compiler.checkMaxClassesLimit();

        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // The unique number keeps class names distinct when several blocks are compiled in the
        // same run.
        final String className = "gen_CompiledBlockIterator_" + CompilerService.getUniqueNumber();
        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        cv.visitSource(expression.getLocation().getSystemId(), null);
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC,
                className, null, "com/welromex/ee/bytecode/iter/CompiledBlockIterator", new String[0]);

        // Create a data structure to track all the methods needed for this class
        compiler.pushNewClassInfo(className, CompiledBlockIterator.class, cw);

        makeInitMethod(cv);

        makeNextMethod(compiler, expression, cv);

        cv.visitEnd();

        // Verify and load the new class

        verify(cw, "BlockIterator at line " + expression.getLocation().getLineNumber(), compiler.isDebugByteCode());

        // The class is made only after visitEnd and verification, so the bytes passed on are
        // complete.
        return compiler.makeClass(cw, className);
    }

    /**
     * Generates next() as a state machine. The "state" field holds the index of the next
     * subexpression to evaluate, and "currentIterator" holds the iterator of a many-valued
     * subexpression still being drained. For example, in a block of three, state 3 means the block
     * is exhausted and next() returns null.
     */
    private void makeNextMethod(CompilerService compiler, Expression expression, ClassVisitor cv) throws CannotCompileException {
        final Operand[] children = ((Block) expression).getOperanda();
        Method m = Method.getMethod("net.sf.saxon.om.Item next()");
        visitAnnotation(compiler, "BlockCompiler - next");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);

        int contextVar = ga.newLocal(Type.getType(XPathContext.class));
        int currentVar = ga.newLocal(Item.class);

        compiler.pushNewMethodInfo(ga, false, contextVar, -1);
        visitLineNumber(compiler, ga, expression);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // xpathContext = this.context
        ga.loadThis();
        ga.getField(Type.getType(CompiledBlockIterator.class), "context", Type.getType(XPathContext.class));
        // The context loaded from this.context is consumed by initNewMethod as the method's
        // context; nested compiled code reads contextVar.
        compiler.initNewMethod(ga, true);
        ga.pushNull();
        ga.storeLocal(currentVar);

        LabelInfo end = methodInfo.newLabel("endBlock");
        LabelInfo next = methodInfo.newLabel("next");
        LabelInfo nonNullItem = methodInfo.newLabel("nonNullItem");
        LabelInfo nonNullItr = methodInfo.newLabel("nonNullItr");

        // Every path that starts a new iterator jumps back here, so a fresh iterator is read in
        // the same next() call.
        LabelInfo loop = methodInfo.placeNewLabel("loop");


        // if this.currentIterator != null ...
        ga.loadThis();
        ga.getField(Type.getType(CompiledBlockIterator.class), "currentIterator", Type.getType(SequenceIterator.class));
        // The field value is duplicated because ifNonNull consumes one copy; on the null path the
        // leftover copy is popped so the stack is balanced at "next".
        ga.dup();
        ga.ifNonNull(nonNullItr.label());
        ga.pop();
        ga.goTo(next);
        // Continuation point when the subexpresssion returns an iterator
        methodInfo.placeLabel(nonNullItr);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.storeLocal(currentVar);
        // A null item means the current iterator is exhausted. The field is cleared so later calls
        // dispatch on state instead of calling next on a finished iterator.
        ga.ifNonNull(nonNullItem.label());
        // item returned by iterator was null
        ga.loadThis();
        ga.pushNull();
        ga.putField(Type.getType(CompiledBlockIterator.class), "currentIterator", Type.getType(SequenceIterator.class));
        ga.goTo(next);
        // Continuation point when the subexpression returns an item
        methodInfo.placeLabel(nonNullItem);
        ga.goTo(end);

        // Dispatch on the current state to evaluate the next subexpression
        methodInfo.placeLabel(next);

        final List<CannotCompileException> errors = new ArrayList<CannotCompileException>();
        TableSwitchGenerator tabSwitch = new TableSwitchGenerator() {

            /**
             * Generate the case for one state of the block iterator
             *
             * @param key the state, which is the index of the subexpression to be evaluated next
             * @param end This label must be used when generating code to exit the
             *            switch statement
             */

            public void generateCase(int key, Label end) {
                visitAnnotation(compiler, "BlockCompiler - caseStatement");
                // The extra key equal to children.length is the terminal state; it returns null on
                // every call from then on.
                if (key == children.length) {
                    // fallen off the end of the block
                    visitAnnotation(compiler, "BlockCompiler - default");
                    ga.pushNull();
                    ga.storeLocal(currentVar);
                    ga.goTo(end);
                } else {

                    // State N: this.state = N+1; then evaluate subexpression N
                    ga.loadThis();
                    // The state is advanced before the child is evaluated, so a re-entry after an
                    // empty or exhausted child moves on to the following child instead of
                    // repeating it.
                    ga.push(key + 1);
                    ga.putField(Type.getType(CompiledBlockIterator.class), "state", Type.INT_TYPE);
                    // Children that may yield many items are stored as currentIterator and read
                    // through the loop; others are evaluated directly as a single item.
                    if (Cardinality.allowsMany(children[key].getChildExpression().getCardinality())) {
                        try {
                            visitAnnotation(compiler, "BlockCompiler - caseStatement" + key);
                            compiler.compileToIterator(children[key].getChildExpression());
                        } catch (CannotCompileException e) {
                            errors.add(e);
                            // Exceptions cannot leave generateCase, so they are collected and
                            // rethrown after the switch is generated.
                            return;
                        }
                        ga.loadThis();
                        // The swap puts "this" beneath the new iterator, as putField requires.
                        ga.swap();
                        ga.putField(Type.getType(CompiledBlockIterator.class), "currentIterator", Type.getType(SequenceIterator.class));
                        ga.goTo(loop);
                    } else {
                        try {
                            visitAnnotation(compiler, "BlockCompiler - caseStatement-asItem" + key);
                            compiler.compileToItem(children[key].getChildExpression());
                        } catch (CannotCompileException e) {
                            errors.add(e);
                            return;
                        }
                        // An optional item may be null; a null result means an empty child, so
                        // control goes back to dispatch on the already-advanced state.
                        if (Cardinality.allowsZero(children[key].getChildExpression().getCardinality())) {
                            ga.dup();
                            ga.storeLocal(currentVar);
                            ga.ifNull(next.label());
                        } else {
                            ga.storeLocal(currentVar);
                        }
                        ga.goTo(end);
                    }
                }

            }

            // The states are dense from 0 to children.length, so the default case is never reached
            // and generates nothing.
            public void generateDefault() {

            }
        };

        int[] states = new int[children.length + 1];
        for (int i = 0; i < children.length + 1; i++) {
            states[i] = i;
        }
        // switch this.state
        ga.loadThis();
        ga.getField(Type.getType(CompiledBlockIterator.class), "state", Type.INT_TYPE);
        ga.tableSwitch(states, tabSwitch);

        // Only the first collected failure is reported; the partly generated method is abandoned.
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }

        methodInfo.placeLabel(end);

        // return the item
        ga.loadLocal(currentVar);

        ga.returnValue();

        try {
            ga.endMethod();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("*** end method failed");
            // ignore failure
        }

        // The method info is popped on the normal path only; if an exception is thrown above, it
        // stays on the stack.
        compiler.popCurrentMethodInfo();

    }

    /**
     * A no-argument public constructor is required because instances are created with
     * Class.newInstance.
     */
    private void makeInitMethod(ClassVisitor cv) {
        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(CompiledBlockIterator.class), m);
        ga.returnValue();
        ga.endMethod();
    }
}
