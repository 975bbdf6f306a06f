package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Superclass of the compilers for expressions whose value is a single string (or possibly empty).
 * Subclasses generate the string as a CharSequence in {@link #compileToPrimitive}; the other
 * modes are derived from that.
 */
public abstract class ToStringCompiler extends ExpressionCompiler {

    /**
     * Generate code that leaves the string value on the stack as a CharSequence (or String, if
     * that class is required). If the value is empty, the onEmpty action is taken.
     */
    @Override
    public abstract void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException;

    /**
     * The item is a StringValue made from the string, or null if the value is empty
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The value is left on the stack as a CharSequence, or as null if it is empty
        // (RETURN_NULL). It is then wrapped as a StringValue item, so an empty value gives a null
        // item.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
        // Only a possibly-empty expression needs the null test. Otherwise the value is known to be
        // present and is wrapped directly.
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo end = methodInfo.newLabel("endToString");
            LabelInfo notNull = methodInfo.newLabel("stringNotNull");
            // Duplicate the value so that the null test consumes the copy. On the null path the
            // original null stays on the stack and becomes the item.
            ga.dup();
            ga.ifNonNull(notNull.label());
            // Skip the wrap when the value is null, so that the null itself is the result.
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            methodInfo.placeLabel(end);
        } else {
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        }
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The item left on the stack is null when the string value is empty.
        compileToItem(compiler, expression);
        compiler.getCurrentGenerator().invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
    }

    /**
     * The effective boolean value is true if the string is not zero-length; an empty value gives
     * false
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // RETURN_EMPTY_STRING makes an empty value look like a zero-length string. Both then give
        // length 0 and hence false, with no separate null test.
        compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        ga.invokeInstanceMethod(CharSequence.class, "length");
        LabelInfo nonZero = methodInfo.newLabel("nonZeroLength");
        LabelInfo end = methodInfo.newLabel("endStringEBV");
        // Jump to the true branch on any non-zero length. Both branches leave exactly one int.
        ga.ifZCmp(Generator.NE, nonZero.label());
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(nonZero);
        ga.push(true);
        methodInfo.placeLabel(end);
    }

    /**
     * The string, if not empty, is appended to the current outputter as an item
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compileToItem(compiler, expression);
        LabelInfo isNull = methodInfo.newLabel("stringIsNull");
        LabelInfo end = methodInfo.newLabel("endStringPush");
        // Keep a copy of the item so that the null test does not consume the only reference. The
        // null path pops that copy, so both paths leave the stack unchanged.
        ga.dup();
        ga.ifNull(isNull.label());
        compiler.generateGetOutputter();
        // The outputter was pushed above the item. Swapping puts the receiver below its argument,
        // as the call requires.
        ga.swap();
        ga.invokeInstanceMethod(Outputter.class, "append", Item.class);
        ga.goTo(end);
        methodInfo.placeLabel(isNull);
        ga.pop();
        methodInfo.placeLabel(end);
    }
}
