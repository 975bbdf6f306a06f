/*
 * Emits inline code that leaves a boolean on the stack. The value iterator, both bounds and a
 * double converter are kept in locals set up before the loop. Each pass turns the next item into a
 * NumericValue in valueVar, then tests it against the bounds. Any null from a bound or from the
 * iterator jumps to FalseLabel. The static item type of the value decides whether the conversion
 * branch and the whole-number test are emitted.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Opcodes;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntegerRangeTest;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Compiler for integer range test expressions.
 * <p>The generated code iterates over the values, returning <code>true</code> as soon as
 * one lies between the minimum and maximum. An untypedAtomic value is converted to xs:double
 * (raising FORG0001 if this fails); any other non-numeric value raises XPTY0004. Values that
 * are not whole numbers are skipped. An empty minimum or maximum yields <code>false</code>.</p>
 */
public class IntegerRangeTestCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression)
        throws CannotCompileException {

        IntegerRangeTest test = (IntegerRangeTest) expression;
        Expression valExp = test.getValue();
        Expression minExp = test.getMin();
        Expression maxExp = test.getMax();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        // This is decided at compile time: if the value's static type cannot overlap
        // xs:untypedAtomic, no conversion code is emitted.
        boolean maybeUntypedAtomic = th.relationship(valExp.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "IntegerRangeTestCompiler");
        visitLineNumber(compiler, ga, expression);

        LabelInfo done = methodInfo.newLabel("IRTdone");
        int valueVar = 0;
        valueVar = methodInfo.allocateLocal(NumericValue.class);

        compiler.compileToIterator(valExp);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);


        LabelInfo intRangeLoop = methodInfo.newLabel("intRange_loop");
        LabelInfo FalseLabel = methodInfo.newLabel("intRange_FalseLabel");
        compiler.compileToItem(minExp);
        int minVar = methodInfo.allocateLocal(IntegerValue.class);
        ga.checkClass(IntegerValue.class);
        // The null test is emitted only when the bound's cardinality allows empty. The test
        // consumes the duplicate, so on the jump a null is still on the stack, and the pop at
        // FalseLabel removes it.
        if (Cardinality.allowsZero(minExp.getCardinality())) {
            ga.dup();
            ga.ifNull(FalseLabel.label());
        }
        ga.storeLocal(minVar);
        compiler.compileToItem(maxExp);
        int maxVar = methodInfo.allocateLocal(IntegerValue.class);
        ga.checkClass(IntegerValue.class);
        if (Cardinality.allowsZero(maxExp.getCardinality())) {
            ga.dup();
            ga.ifNull(FalseLabel.label());
        }
        ga.storeLocal(maxVar);

        Configuration config = compiler.getConfiguration();
        // The xs:double converter is obtained under the configuration's conversion rules at
        // compile time, held as a static, and copied into a local once before the loop.
        StringConverter toDouble = BuiltInAtomicType.DOUBLE.getStringConverter(config.getConversionRules());
        int toDoubleVar = methodInfo.allocateLocal(StringConverter.class);
        allocateStatic(compiler, toDouble);
        ga.storeLocal(toDoubleVar);

        methodInfo.placeLabel(intRangeLoop);
        // At the loop head, a null from next() means the sequence is exhausted. The duplicated
        // null reaches FalseLabel with the same stack shape as an empty bound.
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNull(FalseLabel.label());
        ga.checkClass(AtomicValue.class);
        int atomicValueVar = methodInfo.allocateLocal(AtomicValue.class);
        ga.storeLocal(atomicValueVar);

        LabelInfo not_untypedAtomicValueLb = methodInfo.newLabel("untypedAtomicType_label");
        LabelInfo numericInstanceLb = methodInfo.newLabel("numericInstance_label");
        LabelInfo checkWholeNumber_lb = methodInfo.newLabel("checkWholeNumber_lb");

        // Deal with untypedAtomicValues if they may arise
        if (maybeUntypedAtomic) {
            ga.loadLocal(atomicValueVar);
            ga.ifNotInstance(UntypedAtomicValue.class, not_untypedAtomicValueLb);

            untypedAtomicChecker(
                test, ga, methodInfo, valueVar,
                toDoubleVar, atomicValueVar,
                checkWholeNumber_lb);
            methodInfo.placeLabel(not_untypedAtomicValueLb);
        }

        // Any other non-numeric value cannot be compared: generate an exception.
        ga.loadLocal(atomicValueVar);
        // Numeric values jump ahead. Anything else builds an XPTY0004 exception from its UType and
        // the source location, and the exception is thrown.
        ga.ifInstance(NumericValue.class, numericInstanceLb);

        ga.push("Cannot compare value of type ");
        ga.loadLocal(atomicValueVar);
        ga.invokeInstanceMethod(AtomicValue.class, "getUType");
        ga.invokeInstanceMethod(UType.class, "toString");
        ga.push(" to xs:integer");
        ga.concatenateStrings(3);
        ga.push("XPTY0004");
        ga.push(test.getLocation().getSystemId());
        ga.push(test.getLocation().getLineNumber());
        ga.push(true);
        ga.invokeStaticMethod(
            Callback.class,
            "makeXPathException",
            String.class, String.class,
            String.class, int.class, boolean.class
        );
        ga.throwException();

        methodInfo.placeLabel(numericInstanceLb);
        ga.loadLocal(atomicValueVar);
        ga.checkClass(NumericValue.class);
        ga.storeLocal(valueVar);

        // The numeric path and the converted untypedAtomic path both arrive here with valueVar
        // holding a NumericValue.
        methodInfo.placeLabel(checkWholeNumber_lb);

        // This test is emitted only if the static type is not known to be an xs:integer subtype.
        // With xs:decimal values, 2.5 fails and the loop moves on, while 3.0 goes on to the
        // comparisons.
        if (!(valExp.getItemType() instanceof AtomicType) || !Type.isSubType(
            (AtomicType) valExp.getItemType(),
            BuiltInAtomicType.INTEGER)) {
            ga.loadLocal(valueVar);
            ga.invokeInstanceMethod(NumericValue.class, "isWholeNumber");
            ga.ifFalse(intRangeLoop);
        }

        // Example with min 1, max 5 and value 3: compareTo(1) is positive, so control reaches
        // geMin; compareTo(5) is negative, so true is pushed. A failed comparison fetches the next
        // item.
        ga.loadLocal(valueVar);
        ga.loadLocal(minVar);
        ga.invokeInstanceMethod(NumericValue.class, "compareTo",
                Object.class);

        LabelInfo geMin = methodInfo.newLabel("IRTgeMin");
        ga.ifZCmp(Opcodes.IFGE, geMin.label());
        ga.goTo(intRangeLoop);
        methodInfo.placeLabel(geMin);

        ga.loadLocal(valueVar);
        compiler.compileToItem(maxExp);
        ga.invokeInstanceMethod(NumericValue.class, "compareTo",
                Object.class);

        LabelInfo leMax = methodInfo.newLabel("IRTleMax");
        ga.ifZCmp(Opcodes.IFLE, leMax.label());
        ga.goTo(intRangeLoop);
        methodInfo.placeLabel(leMax);
        ga.push(true);
        ga.goTo(done);

        ga.goTo(intRangeLoop);
        // Every null test jumps here with a null on the stack, which is swapped for false, so both
        // exits leave one boolean.
        methodInfo.placeLabel(FalseLabel);
        ga.pop();
        ga.push(false);
        methodInfo.placeLabel(done);
        methodInfo.releaseLocal(valueVar);
        methodInfo.releaseLocal(toDoubleVar);
        methodInfo.releaseLocal(minVar);
        methodInfo.releaseLocal(maxVar);
        methodInfo.releaseLocal(toDoubleVar);
        methodInfo.releaseLocal(atomicValueVar);
    }

    /**
     * The item's string value goes through the double converter. A ValidationFailure result is
     * dropped and replaced by a FORG0001 exception. Otherwise the DoubleValue is stored in
     * valueVar, and control skips the numeric instance test to reach the whole-number test.
     */
    private void untypedAtomicChecker(
            IntegerRangeTest test, Generator ga,
            GeneratedMethodInfo methodInfo,
            int valueVar, int toDoubleVar, int atomicValueVar,
            LabelInfo checkWholeNumber_lb) {
                ga.loadLocal(toDoubleVar);
                ga.loadLocal(atomicValueVar);
                ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");

                ga.invokeInstanceMethod(
                        StringConverter.class,
                        "convertString",
                        CharSequence.class);
                // One copy is consumed by the instance test, and the other stays for either the
                // pop on failure or the store on success.
                ga.dup();

                LabelInfo  notValidationFailure_lb = methodInfo.newLabel("notValidationFailure_label");
                ga.ifNotInstance(ValidationFailure.class, notValidationFailure_lb);
                ga.pop();
                ga.push("Failed to convert untypedAtomic value {");
                ga.loadLocal(atomicValueVar);
                ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                ga.checkClass(String.class);
                ga.push("}  to xs:integer");
                ga.concatenateStrings(3);
                ga.push("FORG0001");
                ga.push(test.getLocation().getSystemId());
                ga.push(test.getLocation().getLineNumber());
                ga.push(true);
                ga.invokeStaticMethod(
                        Callback.class,
                        "makeXPathException",
                        String.class, String.class,
                        String.class, int.class, boolean.class
                );
                ga.throwException();

                methodInfo.placeLabel(notValidationFailure_lb);
                ga.checkClass(DoubleValue.class);
                ga.invokeInstanceMethod(AtomicValue.class, "asAtomic");
                ga.checkClass(DoubleValue.class);
                ga.storeLocal(valueVar);
                ga.goTo(checkWholeNumber_lb);
    }

}
