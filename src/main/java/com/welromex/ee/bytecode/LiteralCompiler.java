package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for literals: the value is known at compile time, and is held in a static field of the
 * generated class (or, for primitive values, pushed as a constant).
 */
public class LiteralCompiler extends ExpressionCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        GroundedValue value = ((Literal) expression).getValue();
        // An empty literal is represented as an item by null.
        if (value.getLength() == 0) {
            compiler.getCurrentGenerator().pushNull();
        } else {
            // Only the first item is needed, and it is held in a static field.
            allocateStatic(compiler, value.head());
        }
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        GroundedValue value = ((Literal) expression).getValue();
        Generator ga = compiler.getCurrentGenerator();
        if (value.getLength() == 0) {
            // An empty literal needs no static field; an empty iterator is obtained instead.
            ga.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
        } else {
            allocateStatic(compiler, value);
            ga.checkClass(GroundedValue.class);
            ga.invokeInstanceMethod(GroundedValue.class, "iterate");
        }
    }

    /**
     * The effective boolean value is computed at compile time; if it is an error, code is
     * generated to raise the error at run time
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        GroundedValue value = ((Literal) expression).getValue();
        try {
            // Every failure is reported with the code FORG0006 and the message produced at compile
            // time, for example for a literal sequence of two numbers.
            compiler.getCurrentGenerator().push(ExpressionTool.effectiveBooleanValue(value.iterate()));
        } catch (XPathException e) {
            compiler.generateDynamicError(e.getMessage(), "FORG0006", expression.getLocation(), true);
        }
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        GroundedValue value = ((Literal) expression).getValue();
        Generator ga = compiler.getCurrentGenerator();
        // Each item is appended to the outputter separately, with the literal's location. An empty
        // literal generates no code here.
        for (int i = 0; i < value.getLength(); i++) {
            compiler.generateGetOutputter();
            allocateStatic(compiler, value.itemAt(i));
            allocateStatic(compiler, expression.getLocation());
            ga.checkClass(Location.class);
            ga.push(524288);
            ga.invokeInstanceMethod(Outputter.class, "append", Item.class, Location.class, int.class);
        }
    }

    /**
     * A singleton atomic literal is pushed as a constant of the required class
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        GroundedValue value = ((Literal) expression).getValue();
        Generator ga = compiler.getCurrentGenerator();
        // With no onEmpty action, an empty literal falls through to the superclass.
        if (value.getLength() == 0 && onEmpty != null) {
            onEmpty.generate(ga);
        } else if (value.getLength() == 1 && value.head() instanceof AtomicValue) {
            AtomicValue v = (AtomicValue) value.head();
            // When a string is required, any atomic value is pushed as its string value.
            if (requiredClass == CharSequence.class || requiredClass == String.class) {
                ga.push(v.getStringValue());
            } else if (requiredClass == boolean.class && v instanceof BooleanValue) {
                ga.push(((BooleanValue) v).getBooleanValue());
            } else if (v instanceof NumericValue && requiredClass == double.class) {
                // A numeric literal is pushed directly as the required primitive, so no item is
                // created at run time.
                ga.push(((NumericValue) v).getDoubleValue());
            } else if (v instanceof NumericValue && requiredClass == float.class) {
                ga.push(((NumericValue) v).getFloatValue());
            } else if (v instanceof NumericValue && (requiredClass == long.class || requiredClass == int.class)) {
                long n;
                try {
                    n = ((NumericValue) v).longValue();
                } catch (Exception e) {
                    // not convertible (for example NaN): the conversion is left to run time
                    super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
                    return;
                }
                if (requiredClass == long.class) {
                    ga.push(n);
                } else {
                    ga.push((int) n);
                }
            } else {
                // Other combinations, such as a non-boolean value required as boolean, go to the
                // superclass.
                super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
            }
        } else {
            // Literals of two or more items, or a single non-atomic item, go to the superclass.
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }
}
