package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.value.Int64Value;

/**
 * Compile a call on the last() function: the size of the sequence being processed, as the
 * dynamic context reports it.
 */
public class LastCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The value is taken as a primitive long through the path below, then wrapped as an
        // integer item.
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
        if (requiredClass != long.class && requiredClass != int.class && requiredClass != double.class) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        compiler.generateGetContext();
        // The context raises XPDY0002 itself if there is no context item
        ga.invokeInstanceMethod(XPathContext.class, "getLast");
        // getLast() returns an int, so a widening cast is needed only for long or double. For
        // example, 7 becomes 7L or 7.0.
        if (requiredClass != int.class) {
            ga.cast(Type.INT_TYPE, Type.getType(requiredClass));
        }
    }
}
