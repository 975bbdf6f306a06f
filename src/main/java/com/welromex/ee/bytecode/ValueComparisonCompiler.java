/*
 * Generates JVM bytecode that evaluates an XPath value comparison. The generated code leaves a
 * primitive boolean, or for item results a BooleanValue or null. compileToItem and
 * compileToBoolean both pass the operands, operator and comparer to compile. compile first tries
 * primitive fast paths when both operands share one static type; otherwise it evaluates both
 * operands into AtomicValue locals and compares them at run time. Every branch ends by jumping to
 * shared true, false, done or empty labels that are placed in a fixed order at the end, and
 * translateOperator turns each comparison token into the matching opcode.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ComparableAtomicValueComparer;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for ValueComparison (and SingletonComparison)
 */
public class ValueComparisonCompiler extends ToBooleanCompiler {

    /**
     * Compile to Item.
     *
     * @param compiler Compiler information and support methods
     * @param expr     The to-be-compiled expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException {
        // Passing true asks compile to turn the result into a BooleanValue, and to produce null
        // for an empty operand when the comparison has no fixed result for empty input.
        ValueComparison ve = (ValueComparison)expr;
        compile(compiler, expr, ve.getLhsExpression(), ve.getRhsExpression(), ve.getOperator(), ve.getAtomicComparer(), true);
    }

    /**
     * Compile to boolean.
     *
     * @param compiler Compiler information and support methods
     * @param expr     The to-be-compiled expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToBoolean(CompilerService compiler, Expression expr) throws CannotCompileException {
        ValueComparison ve = (ValueComparison)expr;
        // With false, an empty operand with no fixed empty result jumps to the false branch
        // instead of producing null, so the generated code leaves a primitive boolean.
        compile(compiler, expr, ve.getLhsExpression(), ve.getRhsExpression(), ve.getOperator(), ve.getAtomicComparer(), false);
    }



    /**
     * Compile this expression to be a value comparison.
     *
     * @param compiler Compiler information and support methods
     * @param op       The expression being compiled
     * @param lhs      The left-hand-side expression
     * @param rhs      The right-hand-side expression
     * @param operator The actual comparison operator, eg, Token.FNE or Token.FLE
     * @param comparer Comparer to use
     * @param isItem   What kind of return value is expected?
     *                 true for item/empty if the result is empty or a boolean; false for xs:boolean
     * @throws CannotCompileException if the expression cannot be compiled
     */
    private static void compile(CompilerService compiler, Expression op, Expression lhs, Expression rhs, int operator, AtomicComparer comparer, boolean isItem) throws CannotCompileException {
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();

        visitAnnotation(compiler, op instanceof ValueComparison
                ? "ValueComparison-compare"
                : "SingletonComparison-compare");
        // Only a ValueComparison supplies a fixed result for empty operands and a flag for the
        // run-time comparability test; otherwise the result stays null and the test is not
        // generated.
        BooleanValue resultWhenEmpty = null;
        boolean needsRuntimeCheck = false;
        if (op instanceof ValueComparison) {
            resultWhenEmpty = ((ValueComparison)op).getResultWhenEmpty();
            needsRuntimeCheck = ((ValueComparison)op).needsRuntimeComparabilityCheck();
        }
        // These flags mean an operand may be empty, not that it is; they decide whether null tests
        // are generated in the general path and whether booleans may use the fast path.
        boolean lhsEmpty = Cardinality.allowsZero(lhs.getCardinality());
        boolean rhsEmpty = Cardinality.allowsZero(rhs.getCardinality());
        ItemType type1 = lhs.getItemType();
        // Untyped atomic operands count as strings only for the type match, so untypedAtomic
        // against string can still take the string fast path; the NaN test later rereads the
        // original item types.
        if (type1 == BuiltInAtomicType.UNTYPED_ATOMIC) {
            type1 = BuiltInAtomicType.STRING;
        }
        ItemType type2 = rhs.getItemType();
        if (type2 == BuiltInAtomicType.UNTYPED_ATOMIC) {
            type2 = BuiltInAtomicType.STRING;
        }
        /* The comparison code leaves one of several results: push true (returnTrue), push false (returnFalse),
         * push null (returnEmpty), or a boolean already on the stack (lab_done).  When returnEmpty is used, the
         * code jumps over it to reallyDone at the end.
         */
        LabelInfo lab_done = mi.newLabel("doneVC");
        LabelInfo returnFalse = mi.newLabel("returnFalseValueComp");
        LabelInfo returnTrue = mi.newLabel("returnTrueValueComp");
        LabelInfo returnEmpty = null;                      // This is set when we *know* we are going to need it

        // Both UnwindAndJump handlers receive this stack; each fast path pushes the left operand's
        // Java type after compiling it, so that the type is recorded before the right operand is
        // compiled.
        Stack<Class> stack = new Stack<Class>();
        // Set once a fast path has emitted the whole comparison; while it stays false, the general
        // path below is generated instead.
        boolean done = false;

        // Efficient code generation when both operands are statically known to have the same
        // boolean, numeric or string type.
        if (type1 == type2) {
            LabelInfo operandEmptyReturn;
            // Figure out where to jump if an operand is an empty sequence
            if (resultWhenEmpty == null && isItem) {
                // Null is the empty result only for item results with no fixed empty value;
                // otherwise a fixed TRUE picks returnTrue, and a FALSE or missing value picks
                // returnFalse.
                returnEmpty = mi.newLabel("returnEmpty");
                operandEmptyReturn = returnEmpty;
            } else if (resultWhenEmpty != null && resultWhenEmpty.getBooleanValue()) {
                operandEmptyReturn = returnTrue;
            } else {
                operandEmptyReturn = returnFalse;
            }
            OnEmpty onEmptyPrimitive = new OnEmpty.UnwindAndJump(stack, operandEmptyReturn);
            OnEmpty onEmptyItem = new OnEmpty.UnwindAndJump(stack, operandEmptyReturn);
            // Booleans take this path only when neither operand can be empty, because
            // compileToBoolean is called without an empty handler; otherwise they fall through to
            // the general path.
            if (type1 == BuiltInAtomicType.BOOLEAN && !lhsEmpty && !rhsEmpty) {
                compiler.compileToBoolean(lhs);
                compiler.compileToBoolean(rhs);
                // The opcode from translateOperator serves as the comparison mode, so for example
                // Token.FNE gives IFNE and jumps to returnTrue when the two booleans differ.
                generator.ifCmp(Type.BOOLEAN_TYPE, translateOperator(operator), returnTrue.label());
                generator.goTo(returnFalse);
                done = true;
            } else if (type1 == BuiltInAtomicType.INTEGER && compiler.isInRangeForInt(lhs) &&
                    compiler.isInRangeForInt(rhs)) {
                compiler.compileToPrimitive(lhs, int.class, onEmptyPrimitive);
                // Recorded after the left operand is compiled, so when the right operand is
                // compiled the list shows that one int is already on the operand stack.
                stack.push(int.class);
                compiler.compileToPrimitive(rhs, int.class, onEmptyPrimitive);
                generator.ifCmp(Type.INT_TYPE, translateOperator(operator), returnTrue.label());
                generator.goTo(returnFalse);
                done = true;
            } else if (type1 == BuiltInAtomicType.INTEGER && compiler.isInRangeForLong(lhs) &&
                    compiler.isInRangeForLong(rhs)) {
                compiler.compileToPrimitive(lhs, long.class, onEmptyPrimitive);
                stack.push(long.class);
                compiler.compileToPrimitive(rhs, long.class, onEmptyPrimitive);
                generator.ifCmp(Type.LONG_TYPE, translateOperator(operator), returnTrue.label());
                generator.goTo(returnFalse);
                done = true;
            } else if (type1 == BuiltInAtomicType.DOUBLE) {
                compiler.compileToPrimitive(lhs, double.class, onEmptyPrimitive);
                stack.push(double.class);
                compiler.compileToPrimitive(rhs, double.class, onEmptyPrimitive);
                generator.ifCmp(Type.DOUBLE_TYPE, translateOperator(operator), returnTrue.label());
                generator.goTo(returnFalse);
                done = true;
            } else if (type1 == BuiltInAtomicType.FLOAT) {
                compiler.compileToPrimitive(lhs, float.class, onEmptyPrimitive);
                stack.push(float.class);
                compiler.compileToPrimitive(rhs, float.class, onEmptyPrimitive);
                generator.ifCmp(Type.FLOAT_TYPE, translateOperator(operator), returnTrue.label());
                generator.goTo(returnFalse);
                done = true;
            } else if (type1 == BuiltInAtomicType.STRING && comparer instanceof CodepointCollatingComparer) {

                switch (operator) {
                    case Token.FEQ:
                    case Token.FNE:
                        compiler.compileToPrimitive(lhs, String.class, isItem ? onEmptyItem : onEmptyPrimitive);
                        stack.push(String.class);
                        compiler.compileToPrimitive(rhs, String.class, isItem ? onEmptyItem : onEmptyPrimitive);
                        // String.equals leaves 1 or 0, which is inverted for ne and goes straight
                        // to lab_done without passing through the true or false labels.
                        generator.invokeInstanceMethod(String.class, "equals", Object.class);
                        if (operator == Token.FNE) {
                            generator.not();
                        }
                        generator.goTo(lab_done);
                        break;
                    case Token.FLE:
                    case Token.FLT:
                    case Token.FGE:
                    case Token.FGT:
                        compiler.compileToPrimitive(lhs, CharSequence.class, isItem ? onEmptyItem : onEmptyPrimitive);
                        stack.push(CharSequence.class);
                        compiler.compileToPrimitive(rhs, CharSequence.class, isItem ? onEmptyItem : onEmptyPrimitive);
                        // compareCS returns a negative, zero or positive int that ifZCmp tests
                        // against zero; for "a" lt "b" the result is negative, so IFLT jumps to
                        // returnTrue.
                        generator.invokeStaticMethod(CodepointCollator.class, "compareCS", CharSequence.class, CharSequence.class);
                        generator.ifZCmp(translateOperator(operator), returnTrue.label());
                        generator.goTo(returnFalse);
                        break;
                    default:
                        // This exception is raised by the compiler while it generates code, not by
                        // the generated code.
                        throw new IllegalStateException("unknown operator");
                }
                done = true;
            }
        }
        if (!done) {
            // General case: evaluate both operands as atomic values held in locals
            compiler.compileToItem(lhs);
            // An empty operand arrives as null, which passes the checkcast and is then tested for
            // null below when the cardinality allows zero.
            generator.checkClass(AtomicValue.class);
            int lhsLocal = mi.allocateLocal(AtomicValue.class);
            generator.storeLocal(lhsLocal);
            // Each ifNull pops the copy it loaded, so the operand stack is empty at whichever
            // label is taken.
            if (lhsEmpty) {
                generator.loadLocal(lhsLocal);
                if (isItem) {
                    if (resultWhenEmpty == null) {
                        returnEmpty = mi.newLabel("returnEmpty");
                        generator.ifNull(returnEmpty.label());
                    } else {
                        // Have to push some value ready for the goto whichever is taken.
                        generator.ifNull(resultWhenEmpty.getBooleanValue() ? returnTrue.label() : returnFalse.label());
                    }
                } else {
                    // For boolean results, only a fixed TRUE jumps to returnTrue; a fixed FALSE or
                    // a missing empty result goes to returnFalse.
                    generator.ifNull(resultWhenEmpty == BooleanValue.TRUE ? returnTrue.label() : returnFalse.label());
                }
            }
            // Now the right-hand operand.
            compiler.compileToItem(rhs);
            generator.checkClass(AtomicValue.class);
            int rhsLocal = mi.allocateLocal(AtomicValue.class);
            generator.storeLocal(rhsLocal);
            if (rhsEmpty) {
                generator.loadLocal(rhsLocal);
                if (isItem) {
                    if (resultWhenEmpty == null) {
                        if (returnEmpty == null) {// could have been allocated already for the left-hand operand
                            returnEmpty = mi.newLabel("returnEmpty");
                        }
                        generator.ifNull(returnEmpty.label());
                    } else {
                        // Have to push some value ready for the goto whichever is taken.
                        generator.ifNull(resultWhenEmpty.getBooleanValue() ? returnTrue.label() : returnFalse.label());
                    }
                } else {
                    generator.ifNull(resultWhenEmpty == BooleanValue.TRUE ? returnTrue.label() : returnFalse.label());
                }
            }

            // Check comparability
            if (needsRuntimeCheck) {
                // Check if A and B are comparable at run-time
                visitLineNumber(compiler, generator, op);
                // isGuaranteedComparable receives the two primitive types and whether the operator
                // is ordered; a true result jumps past the throw, so the exception is raised only
                // for pairs it rejects.
                LabelInfo isComparableLab = mi.newLabel("isCompLab");
                generator.loadLocal(lhsLocal);
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                generator.loadLocal(rhsLocal);
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                generator.push(Token.isOrderedOperator(operator));
                generator.invokeStaticMethod(net.sf.saxon.type.Type.class, "isGuaranteedComparable",
                        BuiltInAtomicType.class, BuiltInAtomicType.class, boolean.class);
                generator.ifZCmp(Opcodes.IFNE, isComparableLab.label());
                generator.loadLocal(lhsLocal);
                generator.checkClass(AtomicValue.class);
                generator.loadLocal(rhsLocal);
                generator.checkClass(AtomicValue.class);

                // The error carries the expression's system id and line number;
                // makeNonComparableException builds it and throwException throws it, so the code
                // that follows is reached only through isComparableLab.
                generator.push(op.getLocation().getSystemId());
                generator.push(op.getLocation().getLineNumber());
                generator.invokeStaticMethod(Callback.class, "makeNonComparableException",
                        AtomicValue.class, AtomicValue.class, String.class, int.class);
                generator.throwException   ();
                mi.placeLabel(isComparableLab);
            }

            // Check if A or B is NaN.
            // If either operand is a float or double, and either value is NaN, then
            // we always return false, except for !=, where NaN != NaN
            Affinity doubleT1 = th.relationship(lhs.getItemType(), BuiltInAtomicType.DOUBLE);
            Affinity floatT1 = th.relationship(lhs.getItemType(), BuiltInAtomicType.FLOAT);
            Affinity doubleT2 = th.relationship(rhs.getItemType(), BuiltInAtomicType.DOUBLE);
            Affinity floatT2 = th.relationship(rhs.getItemType(), BuiltInAtomicType.FLOAT);
            // If neither operand is a double or float, no worries
            if (doubleT1 != Affinity.DISJOINT || floatT1 != Affinity.DISJOINT) {
                generator.loadLocal(lhsLocal);
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "isNaN");
                // isNaN is called on the AtomicValue, so this test is also emitted when the static
                // type merely overlaps double or float, such as a general atomic type; a value
                // that is not NaN falls through.
                generator.ifZCmp(Opcodes.IFNE,
                               operator == Token.FNE
                                       ? returnTrue.label()
                                       : returnFalse.label());
            }
            if (doubleT2 != Affinity.DISJOINT || floatT2 != Affinity.DISJOINT) {
                generator.loadLocal(rhsLocal);
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "isNaN");
                generator.ifZCmp(Opcodes.IFNE,
                               operator == Token.FNE
                                       ? returnTrue.label()
                                       : returnFalse.label());
            }

            // Create try-catch handler
            LabelInfo L0 = mi.newLabel("L0");
            LabelInfo EndTryCatch = mi.newLabel("EndTryCatch_ValueCom");
            LabelInfo L1 = mi.newLabel("L1");
            LabelInfo L2 = mi.newLabel("L2");

            // Only the comparison calls between L0 and L1 are guarded; a ClassCastException there,
            // for example from a cast to StringValue or Comparable, is handled at L2.
            generator.visitTryCatchBlock(L0, L1, L2, "java/lang/ClassCastException");
            mi.placeLabel(L0);

            visitLineNumber(compiler, generator, op);

            // Comparers of these two known classes are replaced by direct calls on the values; any
            // other comparer is loaded and called through the AtomicComparer interface.
            if (comparer instanceof ComparableAtomicValueComparer) {

                switch (operator) {
                    case Token.FEQ:
                    case Token.FNE:
                        generator.loadLocal(lhsLocal);
                        generator.loadLocal(rhsLocal);
                        // AtomicValue.equals leaves 1 or 0, which is inverted for ne and taken
                        // straight to lab_done.
                        generator.invokeInstanceMethod(AtomicValue.class, "equals", Object.class);
                    if (operator == Token.FNE) {
                        generator.not();
                    }
                        generator.goTo(lab_done);
                        break;
                    case Token.FLE:
                    case Token.FLT:
                    case Token.FGE:
                    case Token.FGT:
                        generator.loadLocal(lhsLocal);
                        // The cast is needed because compareTo is invoked through the Comparable
                        // interface; a value that is not Comparable raises ClassCastException,
                        // which the handler at L2 catches.
                        generator.checkClass(Comparable.class);
                        generator.loadLocal(rhsLocal);
                        generator.invokeInstanceMethod(Comparable.class, "compareTo", Object.class);
                        generator.ifZCmp(translateOperator(operator), returnTrue.label());
                        generator.goTo(returnFalse);
                        break;
                    default:
                        throw new IllegalStateException("unknown operator");
                }
            } else if (comparer instanceof CodepointCollatingComparer) {
                switch (operator) {
                    case Token.FEQ:
                    case Token.FNE:
                        generator.loadLocal(lhsLocal);
                        // codepointEquals is declared on StringValue, so both operands are cast to
                        // it, and a value that is not a string ends in the catch handler.
                        generator.checkClass(StringValue.class);
                        generator.loadLocal(rhsLocal);
                        generator.checkClass(StringValue.class);
                        generator.invokeInstanceMethod(StringValue.class, "codepointEquals", StringValue.class);
                    if (operator == Token.FNE) {
                        generator.not();
                    }
                        generator.goTo(lab_done);
                        break;
                    case Token.FLE:
                    case Token.FLT:
                    case Token.FGE:
                    case Token.FGT:
                        generator.loadLocal(lhsLocal);
                        // Ordering compares the two string values by codepoint, and the sign of
                        // the compareCS result is then tested with the opcode from
                        // translateOperator.
                        generator.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                        generator.loadLocal(rhsLocal);
                        generator.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                        generator.invokeStaticMethod(CodepointCollator.class, "compareCS", CharSequence.class, CharSequence.class);
                        generator.ifZCmp(translateOperator(operator), returnTrue.label());
                        generator.goTo(returnFalse);
                        break;
                    default:
                        throw new IllegalStateException("unknown operator");
                }
            } else {
                // Push the comparer
                allocateStatic(compiler, comparer);
                // load and apply context to comparer
                compiler.generateGetContext();
                // provideContext supplies the current dynamic context to the comparer, and the
                // comparer it returns is stored in its own local so that each switch branch can
                // load it below the two operands.
                generator.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
                // store comparer that has had context applied to it
                int comparerLocal = mi.allocateLocal(AtomicComparer.class);
                generator.storeLocal(comparerLocal);
                switch (operator) {
                    case Token.FEQ:
                    case Token.FNE:
                        generator.loadLocal(comparerLocal);
                        generator.loadLocal(lhsLocal);
                        generator.loadLocal(rhsLocal);
                        generator.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class);
                    if (operator == Token.FNE) {
                        generator.not();
                    }
                        generator.goTo(lab_done);
                        break;
                    case Token.FLE:
                    case Token.FLT:
                    case Token.FGE:
                    case Token.FGT:
                        generator.loadLocal(comparerLocal);
                        generator.loadLocal(lhsLocal);
                        generator.loadLocal(rhsLocal);
                        // compareAtomicValues returns an int whose sign is tested against zero;
                        // for example, le jumps to returnTrue when the result is 0 or negative.
                        generator.invokeInstanceMethod(AtomicComparer.class, "compareAtomicValues", AtomicValue.class, AtomicValue.class);
                        generator.ifZCmp(translateOperator(operator), returnTrue.label());
                        generator.goTo(returnFalse);
                        break;
                    default:
                        throw new IllegalStateException("unknown operator");
                }
                // The comparer local is released once its uses have been emitted, so that later
                // code in the method can reuse the slot.
                mi.releaseLocal(comparerLocal);
            }
            // Releases both the lhsLocal and rhsLocal allocated above.
            mi.releaseLocal(lhsLocal);
            mi.releaseLocal(rhsLocal);

            // Close try-catch handler
            mi.placeLabel(L1);
            // Normal completion jumps past the handler; every path inside the try block has
            // already jumped to lab_done, returnTrue or returnFalse.
            generator.goTo(EndTryCatch.label());
            mi.placeLabel(L2);
            // The handler reports both operand values with the expression location through
            // makeNonComparableException, throwing that error in place of the ClassCastException.
            visitAnnotation(compiler, "Catch");
            generator.loadLocal(lhsLocal);
            generator.checkClass(AtomicValue.class);
            generator.loadLocal(rhsLocal);
            generator.checkClass(AtomicValue.class);
            generator.push(op.getLocation().getSystemId());
            generator.push(op.getLocation().getLineNumber());
            generator.invokeStaticMethod(Callback.class, "makeNonComparableException",
                         AtomicValue.class, AtomicValue.class, String.class, int.class);
            generator.throwException   ();
            mi.placeLabel(EndTryCatch);
        }
        /* The returnTrue and returnFalse labels are always allocated, but only placed when something
         * jumps to them.  When both are used, the returnTrue code jumps over the returnFalse code.
         */
        if (returnTrue.isUsed()) {
            // When returnFalse is also placed, the true path jumps over it, so exactly one
            // constant reaches lab_done.
            mi.placeLabel(returnTrue);
            generator.push(true);
            if (returnFalse.isUsed()) {
                generator.goTo(lab_done);
            }
        }
        if (returnFalse.isUsed()) {
            mi.placeLabel(returnFalse);
            generator.showMessage(compiler, "ValueComp-returnFalse returnEmpty:" + returnEmpty);
            generator.push(false);
        }
        // Whichever branch arrives, exactly one primitive boolean is on the operand stack at this
        // point.
        mi.placeLabel(lab_done);

        if (isItem) {
            generator.showMessage(compiler, "ValueComp-toItem");
            // BooleanValue.get turns the primitive boolean into a BooleanValue item for item
            // results.
            generator.invokeStaticMethod(BooleanValue.class, "get", Boolean.TYPE);
        }
        // We need this if we are using the returnEmpty label (ie. we have a label) and isItem is true (ie. we are allowed
        // to leave an untyped null value on the stack).
        if (returnEmpty != null) {
            // The null path is placed after the conversion so that it skips BooleanValue.get; both
            // paths meet at reallyDone with one reference on the stack.
            LabelInfo reallyDone = mi.newLabel("reallyDone");
            generator.goTo(reallyDone);
            mi.placeLabel(returnEmpty);
            generator.showMessage(compiler, "ValueComp-returnEmpty");
            generator.pushNull   ();
            mi.placeLabel(reallyDone);
        }
    }

    /**
     * Maps a comparison token to the IF opcode for the same relation; that opcode is used after a
     * compare call with ifZCmp and as the mode for ifCmp. For example, Token.FGE gives IFGE, which
     * is true when compareTo returns 0 or more. Any other token throws
     * UnsupportedOperationException during compilation.
     */
    static public int translateOperator(int jOperator) {
        // Switch a Java comparison operator to a JVM opcode
        switch (jOperator) {
            case Token.FEQ:
                return Opcodes.IFEQ;
            case Token.FNE:
                return Opcodes.IFNE;
            case Token.FGT:
                return Opcodes.IFGT;
            case Token.FLT:
                return Opcodes.IFLT;
            case Token.FGE:
                return Opcodes.IFGE;
            case Token.FLE:
                return Opcodes.IFLE;
            default:
                throw new UnsupportedOperationException("Unknown operator " + jOperator);
        }
    }


}
