package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.SearchableValue;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.EvaluationMode;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.om.Chain;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SingletonClosure;

public class LetExpressionCompiler extends ToIteratorCompiler {


    /**
     * Get the evaluation mode to be used for the variable binding. If the let
     * expression has no evaluator, ITERATE_AND_MATERIALIZE is used.
     *
     * @param expr the let expression
     * @return the overall evaluation mode
     */
    private EvaluationMode getEvaluationMode(LetExpression expr) {
        // Without an evaluator, the default mode evaluates the sequence fully and materializes it
        // before the action runs.
        Evaluator eval = expr.getEvaluator();
        if (eval == null) {
            return EvaluationMode.ITERATE_AND_MATERIALIZE;
        }
        return eval.getEvaluationMode();
    }

    /**
     * Generate bytecode that binds the variable and evaluates the action to an item
     *
     * @param compiler   the compiler service
     * @param expression the let expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToItem");

        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();

        // The context stays on the stack under the saved output state, so that the later
        // setTemporaryOutputState call restores the previous state on the same context object.
        compiler.generateGetContext();

        // Set the temporary output state while the bound value is evaluated
        // From here, must call setTemp... on return
        ga.dup();     // ..., context, context
        ga.dup();     // ..., context, context, context
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        // ..., context, context, current_temp_output_state
        ga.swap();      // ..., context, current_temp_output_state, context 
        // While the bound value is evaluated, the temporary output state is set to this fixed
        // value. The previous state is kept on the stack so it can be restored afterwards.
        ga.push(206); // ..., context, current_temp_output_state, context, state
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
        // ..., context, current_temp_output_state

        compileCommonExpr(compiler, letExpr.getSequence(), getEvaluationMode(letExpr), letExpr.getNominalReferenceCount());

        // ..., context, current_temp_output_state, sequence

        int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        // The value is stored in a local because the saved output state sits under it on the stack
        // and must be consumed first.
        ga.storeLocal(valueRepVar);

        // ..., context, current_temp_output_state
        //
        // We can now set the temp output state back
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
        // ..., 

        // Set this bound variable on the context
        compiler.generateGetContext();
        // The value is bound to the let variable's slot before the action is compiled, so
        // references inside the action find it.
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        // ...,

        // Now we can compile and evaluate the action to an item
        compiler.compileToItem(action);

        // The local is released only after the action is compiled, so the action cannot reuse the
        // slot while the value is still being handled.
        methodInfo.releaseLocal(valueRepVar);
    }

    /**
     * Generate bytecode that binds the variable and pushes the value of the action
     *
     * @param compiler   The Compiler service
     * @param expression the let expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToPush");

        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();

        compiler.generateGetContext();

        // Set the temporary output state while the bound value is evaluated
        // From here, must call setTemp... on return
        ga.dup();     // ..., context, context
        ga.dup();     // ..., context, context, context
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        // ..., context, context, current_temp_output_state
        ga.swap();      // ..., context, current_temp_output_state, context
        ga.push(206); // ..., context, current_temp_output_state, context, state
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
        // ..., context, current_temp_output_state

        compileCommonExpr(compiler, letExpr.getSequence(), getEvaluationMode(letExpr), letExpr.getNominalReferenceCount());

        // ..., context, current_temp_output_state, sequence

        int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);

        // ..., context, current_temp_output_state
        //
        // We can now set the temp output state back
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
        // ...,

        // Set this bound variable on the context
        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        // ...,

        // Now we can compile the action in push mode
        compiler.compileToPush(action);
    }


    /**
     * Generates bytecode that binds the variable and then returns an iterator over the action. The
     * binding steps are the same as in compileToItem.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToItr");

        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();

        compiler.generateGetContext();

        // Set the temporary output state while the bound value is evaluated
        // From here, must call setTemp... on return
        ga.dup();     // ..., context, context
        ga.dup();     // ..., context, context, context
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        // ..., context, context, current_temp_output_state
        ga.swap();      // ..., context, current_temp_output_state, context
        ga.push(206); // ..., context, current_temp_output_state, context, state
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
        // ..., context, current_temp_output_state

        compileCommonExpr(compiler, letExpr.getSequence(), getEvaluationMode(letExpr), letExpr.getNominalReferenceCount());

        // ..., context, current_temp_output_state, sequence

        int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);

        // ..., context, current_temp_output_state
        //
        // We can now set the temp output state back
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
        // ...,

        // Set this bound variable on the context
        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        // ...,

        compiler.compileToIterator(action);
    }

    /**
     * Bind the common sequence
     *
     * @param compiler       - the compiler
     * @param exp            - the expression to bind
     * @param evaluationMode - how we want to evaluate it
     * @param refCount       - its nominal reference count
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public static void compileCommonExpr(CompilerService compiler,
                                         Expression exp,
                                         EvaluationMode evaluationMode,
                                         int refCount)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitLineNumber(compiler, ga, exp);

        // Each branch must leave exactly one value on the operand stack, the bound value as a
        // Sequence, because every caller stores the top of the stack straight into a Sequence
        // local.
        switch (evaluationMode) {
            case EVALUATE_LITERAL:
                compiler.compileToSequence(exp);
                break;
            case EVALUATE_VARIABLE:
                compiler.compileToSequence(exp);
                break;
            case MAKE_CLOSURE: {
                makeClosure( compiler, exp, refCount, ga, methodInfo );
                break;
            }
            case MAKE_MEMO_CLOSURE:
                // A memo closure with a reference count of 1 is built with a count of 10 instead,
                // so makeClosure takes its MemoClosure path rather than the plain Closure path it
                // uses for exactly 1.
                makeClosure( compiler, exp, ( refCount == 1 ) ? 10 : refCount, ga, methodInfo );
                break;
            // The base of the tail expression is always read as a variable, and then handled by
            // its runtime class: MemoClosure, IntegerRange, other GroundedValue, and otherwise a
            // closure over the whole tail expression.
            case LAZY_TAIL_EXPRESSION: {
                TailExpression tail = (TailExpression) exp;
                VariableReference vr = (VariableReference) tail.getBaseExpression();
                compileCommonExpr(compiler, vr, EvaluationMode.EVALUATE_VARIABLE, refCount);
                // ..., val
                ga.dup();
                // ..., val, val
                int baseVar = methodInfo.allocateLocal(Sequence.class);
                ga.storeLocal(baseVar);
                // ..., val

                LabelInfo notMemoLab = methodInfo.newLabel("notMemoLabel");
                LabelInfo notIntRangeLab = methodInfo.newLabel("notIntRangeLabel");
                LabelInfo notGroundedLab = methodInfo.newLabel("notGroundedLabel");
                LabelInfo end = methodInfo.newLabel("end_LAZY_TAIL_Label");

                // A MemoClosure base is materialized first and written back to baseVar, so the
                // checks below see the grounded value rather than the closure.
                ga.ifNotInstance(MemoClosure.class, notMemoLab);
                ga.loadLocal(baseVar);
                ga.invokeInstanceMethod(Sequence.class, "materialize");
                ga.storeLocal(baseVar);

                methodInfo.placeLabel(notMemoLab);
                ga.loadLocal(baseVar);
                ga.ifNotInstance(IntegerRange.class, notIntRangeLab);
                ga.loadLocal(baseVar);
                // ...,
                // special case for integer ranges
                ga.checkClass(IntegerRange.class);
                ga.dup();
                // ..., irv, irv
                ga.invokeInstanceMethod(IntegerRange.class, "getStart");
                // ..., irv, start
                ga.push(tail.getStart() - 1L);
                // ..., irv, start, tailStart - 1
                ga.math(96, Type.LONG_TYPE);
                // ..., irv, start + tailStart - 1
                int startVar = methodInfo.allocateLocal(long.class);
                ga.storeLocal(startVar);
                // ..., irv,
                ga.invokeInstanceMethod(IntegerRange.class, "getEnd");
                // ..., end
                int endVar = methodInfo.allocateLocal(long.class);
                ga.storeLocal(endVar);
                // ..,

                LabelInfo notNELab = methodInfo.newLabel("notNELabel");
                // Opcode 154 is the JVM "not equal" test. Equal bounds mean one integer remains,
                // so a single integer value is produced instead of a one-item range.
                ga.loadLocal(startVar);
                ga.loadLocal(endVar);
                ga.ifCmp(Type.LONG_TYPE, 154, notNELab.label());
                ga.loadLocal(endVar);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
                ga.goTo(end);

                methodInfo.placeLabel(notNELab);
                ga.loadLocal(startVar);
                ga.loadLocal(endVar);
                LabelInfo notGTLab = methodInfo.newLabel("notGTLabel");
                // Opcode 155 is the JVM "less than" test, which jumps to build a range when start
                // < end. Equality was handled above, so falling through means start > end, and the
                // result is the empty sequence.
                ga.ifCmp(Type.LONG_TYPE, 155, notGTLab.label());
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.goTo(end);

                methodInfo.placeLabel(notGTLab);
                ga.newInstance(IntegerRange.class);
                ga.dup();
                ga.loadLocal(startVar);
                ga.loadLocal(endVar);
                // ..., IR, IR, start, end
                // Create an IntegerRange and leave on the stack
                ga.invokeConstructor(IntegerRange.class, long.class, long.class);

                ga.goTo(end);
                methodInfo.releaseLocal(startVar);
                methodInfo.releaseLocal(endVar);

                ga.goTo(end);

                methodInfo.placeLabel(notIntRangeLab);


                ga.loadLocal(baseVar);
                // For any other grounded base, the tail is taken as a subsequence from zero-based
                // offset start - 1 with length length - start + 1. For example, with length 5 and
                // start 2, this is subsequence(1, 4).
                ga.ifNotInstance(GroundedValue.class, notGroundedLab);
                ga.loadLocal(baseVar);
                ga.checkClass(GroundedValue.class);
                ga.dup();
                ga.invokeInstanceMethod(GroundedValue.class, "getLength");
                ga.push(tail.getStart());
                // Opcode 100 is the JVM subtract. The stack ends up as (start - 1, length - start
                // + 1) after the swap, matching subsequence(int start, int length).
                ga.math(100, Type.INT_TYPE);
                ga.push(1);
                ga.math(96, Type.INT_TYPE);
                ga.push(tail.getStart() - 1);
                ga.swap();
                ga.invokeInstanceMethod(GroundedValue.class, "subsequence", int.class, int.class);
                // reduce lets the result take a simpler representation where one applies.
                ga.invokeInstanceMethod(GroundedValue.class, "reduce");
                ga.goTo(end);

                methodInfo.placeLabel(notGroundedLab);

                // Fallback for a base that is neither a range nor grounded: the whole tail
                // expression is wrapped as a closure built by the configuration.
                visitAnnotation(compiler, "Closure, refCount:" + refCount);

                // fetch the configuration
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                // ..., config

                int configVar = methodInfo.allocateLocal(Configuration.class);
                ga.storeLocal(configVar);
                CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", Expression.ITERATE_METHOD);
                if (compiledExpr == null) {
                    throw new CannotCompileException(exp);
                }
                ga.loadLocal(configVar);
                allocateStatic(compiler, compiledExpr);
                // The count of 1 becomes 10 here too, for the same reason as in MAKE_MEMO_CLOSURE.
                refCount = (refCount == 1) ? 10 : refCount;
                ga.push(refCount);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(Configuration.class, "makeClosure", Expression.class, int.class, XPathContext.class);
                // ..., closure

                ga.dup();
                // ..., closure, closure
                ga.instanceOf(Type.getType(Closure.class));
                // ..., closure, bool
                LabelInfo notClosure = methodInfo.newLabel("notclosure");
                ga.ifFalse(notClosure);
                ga.showMessage(compiler, "created closure");

                ga.checkClass(Closure.class);
                // ..., closure

                int closureVar = methodInfo.allocateLocal(Closure.class);
                // The closure is stored in a local so it can be reloaded for each of the three
                // setter calls, which consume it from the stack.
                ga.storeLocal(closureVar);
                ga.loadLocal(closureVar);
                allocateStatic(compiler, compiledExpr);
                visitLineNumber(compiler, ga, exp);
                ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);
                ga.loadLocal(closureVar);
                compiler.generateGetContext();
                // The closure keeps a new major context, so later changes to the caller's context
                // do not affect its deferred evaluation.
                ga.invokeInstanceMethod(XPathContext.class, "newContext");
                // ..., closure, ctxt
                ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);
                ga.loadLocal(closureVar);
                allocateStatic(compiler, compiledExpr);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);
                ga.loadLocal(closureVar);
                methodInfo.placeLabel(notClosure);

                methodInfo.placeLabel(end);
                // All branches meet at end with differing static types; the cast gives the stack a
                // single Sequence type for the caller.
                ga.checkClass(Sequence.class);
                methodInfo.releaseLocal(configVar);
                methodInfo.releaseLocal(closureVar);
                methodInfo.releaseLocal(baseVar);
                break;
            }
            case MAKE_SINGLETON_CLOSURE: {

                CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", Expression.ITERATE_METHOD);
                if (compiledExpr == null) {
                    throw new CannotCompileException(exp);
                }
                ga.newInstance(Type.getType(SingletonClosure.class));
                ga.dup();
                allocateStatic(compiler, compiledExpr);
                compiler.generateGetContext();
                ga.invokeConstructor(SingletonClosure.class, Expression.class, XPathContext.class);

                break;
            }
            case RETURN_EMPTY_SEQUENCE:
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.checkClass(Sequence.class);
                break;
            // A variable whose value is still a Closure is iterated and materialized here, so the
            // bound value is grounded. Any other value is bound unchanged.
            case EVALUATE_AND_MATERIALIZE_VARIABLE: {
                LabelInfo doneEvalMaterialize = methodInfo.newLabel("doneEvalMaterialize");
                VariableReferenceCompiler.genEvaluateVariable(compiler, ga, (VariableReference) exp);
                // ..., Sequence
                ga.dup();
                // ..., Sequence, Sequence
                ga.ifNotInstance(Closure.class, doneEvalMaterialize);
                // ..., Sequence
                ga.checkCast(Type.getType(Closure.class));
                // ..., Closure
                ga.invokeInstanceMethod(Closure.class, "iterate");
                // ..., SequenceIterator
                ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
                // ..., Materialized Sequence
                methodInfo.placeLabel(doneEvalMaterialize);
                break;
            }
            // compileToItem leaves null for an empty result. The null is replaced by the empty
            // sequence, because a null cannot be stored as a bound Sequence.
            case CALL_EVALUATE_OPTIONAL_ITEM: {
                visitLineNumber(compiler, ga, exp);

                compiler.compileToItem(exp);
                LabelInfo notNullLab = methodInfo.newLabel("notNullLab");
                // ..., val
                ga.dup();
                // ..., val, val
                ga.ifNonNull(notNullLab.label());
                // ..., val
                ga.pop();
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.checkClass(Sequence.class);
                methodInfo.placeLabel(notNullLab);

                break;
            }
            case CALL_EVALUATE_SINGLE_ITEM: {
                visitLineNumber(compiler, ga, exp);
                compiler.compileToItem(exp);
                break;
            }
            case UNDECIDED:
            case ITERATE_AND_MATERIALIZE:
                // A reference count of 10000 selects an indexable SearchableValue over the
                // materialized value, instead of a plain materialized sequence.
                if (refCount == 10000) {
                    visitLineNumber(compiler, ga, exp);

                    compiler.compileToIterator(exp);
                    ga.invokeStaticMethod(SearchableValue.class, "makeSearchableValue", SequenceIterator.class);

                } else {
                    visitLineNumber(compiler, ga, exp);
                    compiler.compileToIterator(exp);
                    // ..., itr
                    ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
                }
                break;
            case PROCESS: {
                ToPushCompiler.compilePushToSequenceCollector(compiler, exp);
                ga.invokeInstanceMethod(SequenceCollector.class, "getSequence");
                break;
            }
            // The block's operands are each evaluated now and collected, in order, into a Chain.
            // Many-valued operands are materialized. Single items are wrapped in ZeroOrOne unless
            // they are already a GroundedValue.
            case SHARED_APPEND_EXPRESSION:
                if (!(exp instanceof Block)) {
                    break;
                }
                Block block = (Block) exp;
                Operand[] children = block.getOperanda();
                // result is a Chain containing the evaluation of the operands
                ga.newInstance(Chain.class);
                ga.dup();
                ga.newInstance(ArrayList.class);
                ga.dup();
                // build the list
                ga.push(children.length);
                // The list is created with capacity equal to the number of operands, one entry per
                // operand, except that empty optional items are skipped.
                ga.invokeConstructor(ArrayList.class, int.class);
                for (Operand o : children) {
                    Expression child = o.getChildExpression();
                    // The cardinality is known at compile time, so the choice between the iterator
                    // path and the item path is fixed in the generated code.
                    if (Cardinality.allowsMany(child.getCardinality())) {
                        ga.dup();
                        // ..., listVal, listVal
                        compiler.compileToIterator(child);
                        // ..., listVal, listVal, iterator
                        ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
                        // ..., listVal, listVal, sequence
                        ga.invokeInstanceMethod(List.class, "add", Object.class);
                        // ..., listVal, bool
                        ga.pop();
                        // ..., listVal
                    } else {
                        ga.dup();
                        // ..., listVal, listVal
                        compiler.compileToItem(child);
                        // ..., listVal, listVal, item
                        if (Cardinality.allowsZero(child.getCardinality())) {
                            // ..., listVal, listVal, nullable result
                            LabelInfo itemNull = methodInfo.newLabel("itemNull");
                            LabelInfo itemDone = methodInfo.newLabel("itemDone");
                            LabelInfo groundedLab = methodInfo.newLabel("groundedLab");
                            ga.dup();
                            // ..., listVal, listVal, val, val
                            ga.ifNull(itemNull.label());
                            ga.dup();
                            // ..., listVal, listVal, item, item
                            ga.ifInstance(GroundedValue.class, groundedLab);

                            // ..., listVal, listVal, item

                            ga.newInstance(ZeroOrOne.class);

                            // ..., listVal, listVal, item, ZoO

                            ga.dup2();
                            // ..., listVal, listVal, item, ZoO, item, ZoO
                            ga.swap();
                            // ..., listVal, listVal, item, ZoO, ZoO, item

                            ga.invokeConstructor(ZeroOrOne.class, Item.class);

                            ga.swap();
                            // ..., listVal, listVal, ZoO, item

                            ga.pop();

                            methodInfo.placeLabel(groundedLab);

                            // ..., listVal, listVal, GroundedItem

                            ga.invokeInstanceMethod(List.class, "add", Object.class);
                            // List.add returns a boolean, which is discarded to keep the stack
                            // balanced.
                            ga.pop();
                            // ..., listVal
                            ga.goTo(itemDone.label());
                            methodInfo.placeLabel(itemNull);
                            // ..., listVal, listVal, null
                            ga.pop2();
                            // ..., listVal
                            methodInfo.placeLabel(itemDone);
                        } else {
                            ga.dup();
                            // ..., listVal, listVal, item, item
                            // Items that are not grounded values
                            // are wrapped in a ZeroOrOne
                            LabelInfo groundedLab = methodInfo.newLabel("groundedLab");
                            ga.ifInstance(GroundedValue.class, groundedLab);

                            ga.newInstance(ZeroOrOne.class);
                            ga.dup2();
                            // ..., listVal, listVal, item, ZoO, item, ZoO
                            ga.swap();
                            // ..., listVal, listVal, item, ZoO, ZoO, item
                            ga.invokeConstructor(ZeroOrOne.class, Item.class);

                            ga.swap();
                            // ..., listVal, listVal, ZoO, item
                            ga.pop();
                            methodInfo.placeLabel(groundedLab);
                            // ..., listVal, listVal, item
                            ga.invokeInstanceMethod(List.class, "add", Object.class);
                            // ..., listVal, bool
                            ga.pop();
                        }
                    }
                }
                ga.invokeConstructor(Chain.class, List.class);
                break;
            case MAKE_INDEXED_VARIABLE:
                compiler.compileToIterator(exp);
                ga.invokeStaticMethod(SearchableValue.class, "makeSearchableValue", SequenceIterator.class);
                break;
            case STREAMING_ARGUMENT:
                PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(exp);
                // A grounded argument, or one whose posture is unknown, is evaluated eagerly into
                // a SequenceExtent. A streamed non-grounded argument is bound to the empty
                // sequence instead.
                if (ps == null || ps.getPosture() == Posture.GROUNDED) {
                    visitLineNumber(compiler, ga, exp);
                    compiler.compileToIterator(exp);
                    ga.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
                } else {
                    // a non-grounded streamed argument is represented by an empty sequence
                    allocateStatic(compiler, EmptySequence.getInstance());
                }
                break;
            default:
                // Any evaluation mode not listed here cannot be compiled, and the interpreter must
                // be used instead.
                throw new CannotCompileException(exp);
        }
    }

    /**
     * Builds a Closure for a count of exactly 1, a MemoClosure for any other count, and for 10000
     * delegates the choice to Closure.make. The closure is left on the stack, holding the compiled
     * expression and a new copy of the context.
     */
    private static void makeClosure(CompilerService compiler, Expression exp, final int refCount, Generator ga,
                                    GeneratedMethodInfo methodInfo)
            throws CannotCompileException {
        if (refCount == 10000) {
            allocateStatic(compiler, exp);
            // ..., sub_expression
            compiler.generateGetContext();
            // ..., sub_expression, context
            ga.push(refCount);
            ga.invokeStaticMethod(Closure.class, "make",
                    Expression.class, XPathContext.class, int.class);
            // ..., Closure
        } else {
            int closureVar = -1;

            // A single reference needs no memoization, so a plain Closure is used. Otherwise
            // MemoClosure is used, so the value is computed once and reused.
            if (refCount == 1) {
                ga.invokeDefaultConstructor(Closure.class);
                closureVar = methodInfo.allocateLocal(Closure.class);
            } else {
                ga.invokeDefaultConstructor(MemoClosure.class);
                closureVar = methodInfo.allocateLocal(MemoClosure.class);
            }

            ga.storeLocal(closureVar);

            ga.loadLocal(closureVar);
            // ..., closure
            ga.dup();
            // ..., closure, closure			
            CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", Expression.ITERATE_METHOD);

            if (compiledExpr == null) {
                throw new CannotCompileException(exp);
            }
            allocateStatic(compiler, compiledExpr);
            // ..., closure, closure, expr
            ga.dupX1();
            ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);
            // ..., closure, expr

            ga.loadLocal(closureVar);
            compiler.generateGetContext();
            // ..., closure, expr, closure, context
            ga.invokeInstanceMethod(XPathContext.class, "newContext");
            // ..., closure, expr, closure, context;
            ga.dupX1();
            // ..., closure, expr, context, closure, context;
            ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);
            // ..., closure, expr, context

            ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);
            // ...,

            ga.loadLocal(closureVar);
            methodInfo.releaseLocal(closureVar);
        }
    }


}
