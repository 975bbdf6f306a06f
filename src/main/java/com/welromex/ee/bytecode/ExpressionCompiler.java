package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.ClassReader;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Label;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.util.CheckClassAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TailCallReturner;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * The superclass of all the compilers that generate byte code for one kind of expression.
 * Each expression can be compiled in several modes: to code that leaves an item (or null) on the
 * stack, an iterator over its value, its effective boolean value, or a primitive Java value; or to
 * code that pushes its value to the current outputter.
 */
public abstract class ExpressionCompiler {

    /**
     * Generate code that leaves the value of the expression, a single item or null if it is empty,
     * on the stack
     * @param compiler the compiler service
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public abstract void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Generate code that leaves an iterator over the value of the expression on the stack
     * @param compiler the compiler service
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public abstract void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Generate code that writes the value of the expression to the current outputter
     * @param compiler the compiler service
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public abstract void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Generate code that leaves the effective boolean value of the expression on the stack
     * @param compiler the compiler service
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public abstract void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Generate code that leaves the value of the expression on the stack as a primitive Java value
     * (or a String or CharSequence). The default implementation evaluates the expression as an
     * item and converts the item.
     * @param compiler the compiler service
     * @param expression the expression to be compiled
     * @param requiredClass the class of the required value: int, long, double, float, boolean,
     *                      String or CharSequence
     * @param onEmpty the action to take if the value is empty; null if it cannot be empty
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The default compiles the expression to an item and converts that item below.
        compileToItem(compiler, expression);
        LabelInfo end = null;
        // The null check is generated only when an empty action is given and the expression may be
        // empty. Otherwise the item is assumed to be non-null.
        if (onEmpty != null && Cardinality.allowsZero(expression.getCardinality())) {
            end = methodInfo.newLabel("endPrim");
            LabelInfo notEmpty = methodInfo.newLabel("primNotEmpty");
            // The item is duplicated so that the null test consumes the copy. On the empty path,
            // the remaining null is popped before the empty action pushes its value.
            ga.dup();
            ga.ifNonNull(notEmpty.label());
            ga.pop();
            onEmpty.generate(ga);
            // The value pushed by the empty action skips the conversion, so it must already be of
            // the required class.
            ga.goTo(end);
            methodInfo.placeLabel(notEmpty);
        }
        if (requiredClass == CharSequence.class) {
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
        } else if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Item.class, "getStringValue");
        } else if (requiredClass == boolean.class) {
            // The checkClass casts make an item of the wrong type fail at run time with a
            // ClassCastException.
            ga.checkClass(BooleanValue.class);
            ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
        } else if (requiredClass == double.class) {
            ga.checkClass(NumericValue.class);
            ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
        } else if (requiredClass == float.class) {
            ga.checkClass(NumericValue.class);
            ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
        } else if (requiredClass == long.class) {
            ga.checkClass(NumericValue.class);
            ga.invokeInstanceMethod(NumericValue.class, "longValue");
        } else if (requiredClass == int.class) {
            ga.checkClass(NumericValue.class);
            // The value is read as a long and then narrowed, so anything outside the int range
            // wraps: 4294967297 becomes 1.
            ga.invokeInstanceMethod(NumericValue.class, "longValue");
            ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
        } else {
            // Any other required class is rejected at compile time.
            throw new CannotCompileException(expression, "Cannot compile to " + requiredClass);
        }
        if (end != null) {
            methodInfo.placeLabel(end);
        }
    }

    /**
     * Generate an additional method in the class being generated, for an expression registered
     * with {@link CompilerService#addNewMethod}. Compilers that register expressions override this.
     * @param compiler the compiler service
     * @param expression the expression for which the method is generated
     * @param cv the visitor of the class being generated
     * @throws CannotCompileException if the method cannot be generated
     */
    public void generateMethod(CompilerService compiler, Expression expression, ClassVisitor cv) throws CannotCompileException {
        // Reaching this means an expression was registered by a compiler that does not override
        // this method.
        throw new CannotCompileException(expression, getClass().getSimpleName() + " generates no additional method");
    }

    /**
     * Generate code that evaluates an instruction in push mode by calling its own
     * processLeavingTail() method with the current outputter and context, and then running any
     * tail calls that it returns until none is left
     * @param compiler the compiler service
     * @param instruction the instruction
     */
    protected static void compileProcessLeavingTail(CompilerService compiler, Expression instruction) {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        allocateStatic(compiler, instruction);
        // The static field is cast so that the call below passes verification.
        ga.checkClass(TailCallReturner.class);
        compiler.generateGetOutputter();
        compiler.generateGetContext();
        // This leaves either the first TailCall or null.
        ga.invokeInstanceMethod(TailCallReturner.class, "processLeavingTail", Outputter.class, XPathContext.class);
        LabelInfo done = methodInfo.newLabel("tailCallsDone");
        LabelInfo loop = methodInfo.placeNewLabel("tailCallLoop");
        // The current TailCall is duplicated for the null test. Each processLeavingTail() replaces
        // it with the next one, until null ends the loop.
        ga.dup();
        ga.ifNull(done.label());
        ga.invokeInstanceMethod(TailCall.class, "processLeavingTail");
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        // This pops the null that ended the loop, so the instruction leaves nothing on the stack.
        ga.pop();
    }

    /**
     * Hold a value in a static field of the class being generated, and generate code that pushes
     * the value of that field
     * @param compiler the compiler service
     * @param value the value (null causes a null to be pushed)
     */
    public static void allocateStatic(CompilerService compiler, Object value) {
        Generator ga = compiler.getCurrentGenerator();
        // A null value allocates no field.
        if (value == null) {
            ga.pushNull();
            return;
        }
        CompilerService.StaticVariableInfo info = compiler.allocateStaticVariableInfo(value);
        // The field is read from the class currently being generated, using the type recorded for
        // it.
        ga.getStatic(Type.getType(compiler.getCurrentClass().getTypeDescriptor()), info.name,
                     Type.getType(info.classVar));
    }

    /**
     * Check a generated class (when byte code debugging is on), reporting any problem found
     * @param cw the writer of the class
     * @param message text identifying the code being compiled, used in the report
     * @param debug true if byte code debugging is on
     * @throws IllegalStateException if the class is found to be invalid
     */
    public static void verify(ClassWriter cw, String message, boolean debug) {
        if (debug) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Classes are resolved through this class's loader. The false means methods are not
            // dumped, so only problems are written.
            CheckClassAdapter.verify(new ClassReader(cw.toByteArray()), ExpressionCompiler.class.getClassLoader(), false, pw);
            pw.flush();
            // Any text written by the check counts as a failure.
            if (sw.toString().length() > 0) {
                throw new IllegalStateException("Invalid byte code generated for " + message + ": " + sw);
            }
        }
    }

    /**
     * Record the line number of an expression in the generated code, if it differs from the most
     * recent one recorded
     * @param compiler the compiler service
     * @param ga the generator of the current method
     * @param expression the expression being compiled
     */
    public static void visitLineNumber(CompilerService compiler, Generator ga, Expression expression) {
        int line = expression.getLocation().getLineNumber();
        // Line numbers of zero or less are skipped. So is a repeat, so that one entry covers a run
        // of expressions on the same line.
        if (line > 0 && line != compiler.mostRecentLineNumber) {
            Label here = ga.mark();
            ga.visitLineNumber(line, here);
            compiler.mostRecentLineNumber = line;
        }
    }

    /**
     * Place an annotation in the generated code, visible when the byte code is displayed.
     * Nothing is generated unless byte code display is on.
     * @param compiler the compiler service
     * @param annotation the text of the annotation
     */
    public static void visitAnnotation(CompilerService compiler, String annotation) {
        // The annotation is skipped when no method is open, since there is then no generator to
        // write to.
        if (compiler.isDisplayByteCode() && !compiler.getCurrentMethods().isEmpty()) {
            Generator ga = compiler.getCurrentGenerator();
            // Pushing the string and popping it at once leaves the stack unchanged, while the
            // constant still shows in the byte code listing.
            ga.push(annotation);
            ga.pop();
        }
    }
}
