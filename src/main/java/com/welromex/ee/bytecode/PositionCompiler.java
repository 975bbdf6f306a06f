package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.value.Int64Value;

/**
 * Compile a call on the position() function: the position of the context item within the sequence
 * being processed, read from the current focus iterator.
 */
public class PositionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // long is requested so that makeIntegerValue, which takes a long, receives the position
        // without a further conversion.
        compileToPrimitive(compiler, expression, long.class, null);
        compiler.getCurrentGenerator().invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
    }

    /**
     * The value is obtained as an int and converted if a long or double is required; other
     * classes are derived from the item
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        // Only int, long and double are computed inline from the focus iterator.
        if (requiredClass != long.class && requiredClass != int.class && requiredClass != double.class) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
        // With no focus iterator there is no context item, so the position is undefined
        LabelInfo present = compiler.getCurrentMethod().newLabel("focusPresent");
        // dup keeps the iterator for position() while ifNonNull consumes the copy. A null iterator
        // leads to the XPDY0002 error.
        ga.dup();
        ga.ifNonNull(present);
        compiler.generateDynamicError("The context item is absent, so position() is undefined", "XPDY0002",
                                      expression.getLocation(), false);
        compiler.getCurrentMethod().placeLabel(present);
        ga.invokeInstanceMethod(FocusIterator.class, "position");
        // position() yields an int, which is widened for long or double; for example, 3 becomes 3L
        // or 3.0.
        if (requiredClass != int.class) {
            ga.cast(Type.INT_TYPE, Type.getType(requiredClass));
        }
    }
}
