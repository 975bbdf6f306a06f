package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

/**
 * Compile a call on the number() function: the argument (the context item if there is none)
 * converted to xs:double. A number is converted, a boolean gives 1 or 0, and anything else is
 * converted from its string value; an empty argument or a string that is not a number gives NaN.
 */
public class NumberFnCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        // null is passed for onEmpty because the double path handles an empty argument itself and
        // gives NaN.
        compileToPrimitive(compiler, expression, double.class, null);
        // The double is parked in a local so that the new DoubleValue and its dup can sit beneath
        // it for the constructor.
        int valueVar = ga.newLocal(Type.DOUBLE_TYPE);
        ga.storeLocal(valueVar);
        ga.newInstance(DoubleValue.class);
        ga.dup();
        ga.loadLocal(valueVar);
        ga.invokeConstructor(DoubleValue.class, double.class);
    }

    /**
     * The value is computed as a double; other classes are derived from the item
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        // Only double is compiled inline; every other class goes through the superclass.
        if (requiredClass != double.class) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
            return;
        }
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression arg = fnc.getArity() == 0 ? new ContextItemExpression() : fnc.getArg(0);
        LabelInfo end = methodInfo.newLabel("endNumber");

        compiler.compileToItem(arg);
        int itemVar = methodInfo.allocateLocal(Item.class);
        ga.storeLocal(itemVar);
        // The null test is generated only when the argument may be empty. An empty argument gives
        // NaN.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo notEmpty = methodInfo.newLabel("numberNotEmpty");
            ga.loadLocal(itemVar);
            ga.ifNonNull(notEmpty);
            ga.push(Double.NaN);
            ga.goTo(end);
            methodInfo.placeLabel(notEmpty);
        }

        LabelInfo notNumeric = methodInfo.newLabel("notNumeric");
        ga.loadLocal(itemVar);
        // The tests run in order: numbers, then booleans, then everything else by string value.
        // For example, 7 gives 7.0, "12" gives 12.0 and "abc" gives NaN.
        ga.ifNotInstance(NumericValue.class, notNumeric);
        ga.loadLocal(itemVar);
        ga.checkClass(NumericValue.class);
        ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
        ga.goTo(end);
        methodInfo.placeLabel(notNumeric);

        LabelInfo notBoolean = methodInfo.newLabel("notBoolean");
        ga.loadLocal(itemVar);
        ga.ifNotInstance(BooleanValue.class, notBoolean);
        ga.loadLocal(itemVar);
        ga.checkClass(BooleanValue.class);
        ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
        // The JVM boolean is an int on the stack, so widening it to double turns true into 1.0 and
        // false into 0.0.
        ga.cast(Type.INT_TYPE, Type.DOUBLE_TYPE);
        ga.goTo(end);
        methodInfo.placeLabel(notBoolean);

        // Strings, untyped values and nodes are converted from their string value
        ga.invokeStaticMethod(StringToDouble.class, "getInstance");
        ga.loadLocal(itemVar);
        ga.invokeInstanceMethod(Item.class, "getStringValueCS");
        ga.invokeStaticMethod(Callback.class, "stringToNumberOrNaN", StringToDouble.class, CharSequence.class);

        // Every path reaches here with one double on the stack.
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(itemVar);
    }
}
