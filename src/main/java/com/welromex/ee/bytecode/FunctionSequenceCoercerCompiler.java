/*
 * Compiles a function-sequence coercion into bytecode in two forms. For iteration, it generates a
 * CompiledItemMappingFunction subclass whose mapItem coerces one item with CoercedFunction.coerce,
 * then feeds the base iterator and an instance of that class into an ItemMappingIterator. For a
 * single item, it emits inline code that passes null through unchanged, wraps a Function in a
 * CoercedFunction of the required type, and raises XPTY0004 for any other item. Both forms read
 * the target type and role diagnostic from the expression as statics.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledItemMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageFromStack;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.Method;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.hof.CoercedFunction;
import net.sf.saxon.functions.hof.FunctionSequenceCoercer;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.UType;

/**
 * Compiler for the Saxon Expression object {@link FunctionSequenceCoercer}. Like many of the other expressions compiled
 * by this package, the code generated will execute within the current XPathContext.
 */
public class FunctionSequenceCoercerCompiler extends ToIteratorCompiler {

    public FunctionSequenceCoercerCompiler() {
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer)expression;
        Expression operand = functionCoercer.getBaseExpression();

        // Create the core logic
        Class itemMappingFunction = compiler.getCompiledClass(expression);
        // The generated class is cached against the expression, so compiling the same expression
        // again reuses it instead of emitting and loading another class.
        if (itemMappingFunction == null) {
            itemMappingFunction = generateMappingFunction(compiler, functionCoercer);
            compiler.setCompiledClass(expression, itemMappingFunction);
        }

        // The new iterator and its duplicate sit below the constructor arguments, which are pushed
        // next in parameter order (base iterator, mapping function, flag); the constructor
        // consumes the duplicate and leaves the initialized iterator.
        ga.newInstance(ItemMappingIterator.class);
        ga.dup();

        // compile the base expression that provides a sequence of Function objects
        compiler.compileToIterator(operand);
        // The Class object is held as a static and instantiated reflectively each time this code
        // runs, so each evaluation gets its own mapping-function object.
        ExpressionCompiler.allocateStatic(compiler, itemMappingFunction);
        ga.invokeInstanceMethod(Class.class, "newInstance");
        ga.checkCast(Type.getType(CompiledItemMappingFunction.class));

        // Saxon's three-argument ItemMappingIterator constructor takes this boolean as its
        // one-to-one flag; mapItem here returns one coerced function per input item.
        ga.push(true);

        ga.invokeConstructor(ItemMappingIterator.class,
                             SequenceIterator.class,
                             ItemMappingFunction.class,
                             boolean.class);
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        LabelInfo end = mi.newLabel("endCoercer");

        FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer)expression;

        Expression operand = functionCoercer.getBaseExpression();
        compiler.compileToItem(operand);

        // An empty operand evaluates to null; only the duplicate is consumed by the test, so the
        // null stays on the stack as the empty result when control jumps to the end.
        ga.dup();
        ga.ifNull(end.label());
        ga.dup();
        LabelInfo isFunctionLab = mi.newLabel("isFunctionLab");
        ga.ifInstance(Function.class, isFunctionLab);
        // Error path, starting from [item]: push role, swap to [role, item], push type, swap to
        // [role, type, item], replace the item by its UType, then call
        // role.composeErrorMessage(type, utype), leaving only the message that the XPTY0004 error
        // is built from.
        allocateStatic(compiler, functionCoercer.getRole());
        ga.swap();
        allocateStatic(compiler, functionCoercer.getItemType());
        ga.swap();

        ga.invokeStaticMethod(UType.class, "getUType", Item.class);

        ga.invokeInstanceMethod(RoleDiagnostic.class, "composeErrorMessage", ItemType.class, UType.class);
        compiler.generateParameterizedDynamicError(
                MessageFromStack.getInstance(), "XPTY0004",
                expression.getLocation(), true);
        ga.goTo(end);

        mi.placeLabel(isFunctionLab);
        ga.checkClass(Function.class);
        // From [fn]: new gives [fn, new], dupX1 gives [new, fn, new], swap gives [new, new, fn];
        // the required type is then pushed, and the constructor consumes the top three, leaving
        // the CoercedFunction as the result.
        ga.newInstance(CoercedFunction.class);
        ga.dupX1();
        ga.swap();
        allocateStatic(compiler, functionCoercer.getItemType());

        ga.invokeConstructor(CoercedFunction.class, Function.class, SpecificFunctionType.class);

        mi.placeLabel(end);

    }

    /**
     * Generate the code to perform the coercion of a single item.
     *
     * @param compiler The compiler from the Saxon package
     * @param expression The expression being compiled
     * @return the class of a CompiledItemMappingFunction that will perform
     * the coercion
     */
    private Class<? extends CompiledItemMappingFunction> generateMappingFunction(CompilerService compiler,
                                                                                 Expression expression)
            throws CannotCompileException {

        compiler.checkMaxClassesLimit();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        String className = "gen_CompiledItemMappingFunction_" + CompilerService.getUniqueNumber();

        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        cv.visitSource(expression.getLocation().getSystemId(), null);

        // The class is public, targets class-file version 1.5 and extends
        // CompiledItemMappingFunction, which is the type the iterator code casts the new instance
        // to.
        cv.visit(Opcodes.V1_5,
                 Opcodes.ACC_PUBLIC,
                 className, null,
                 "com/welromex/ee/bytecode/map/CompiledItemMappingFunction",
                 new String[0]);
        compiler.pushNewClassInfo(className, CompiledItemMappingFunction.class, cw);

        // Constructor

        Method m = Method.getMethod("void <init> ()");
        // The constructor only calls the superclass no-argument constructor, which the reflective
        // newInstance call relies on.
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(CompiledItemMappingFunction.class), m);
        ga.returnValue();
        ga.endMethod();

        // Generate the mapItem method

        m = Method.getMethod("net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item)");
        ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
        int contextVar = ga.newLocal(XPathContext.class);
        // The XPath context local is registered with the new method info, so generated code that
        // needs the context can reach it.
        compiler.pushNewMethodInfo(ga, false, contextVar, -1);

        FunctionSequenceCoercer expr = (FunctionSequenceCoercer)expression;
        visitLineNumber(compiler, ga, expr);
        // Argument 0 is the input item; checkcast throws ClassCastException at run time if it is
        // not a Function.
        ga.loadArg(0);
        ga.checkCast(Type.getType(Function.class));

        // The required type goes first, then the role, matching the parameter order of
        // CoercedFunction.coerce.
        allocateStatic(compiler, expr.getItemType());
        allocateStatic(compiler, expr.getRole());
        ga.invokeStaticMethod(CoercedFunction.class,
                              "coerce",
                              Function.class, SpecificFunctionType.class,
                              RoleDiagnostic.class);

        ga.returnValue();
        ga.endMethod();
        // This pops the method info pushed for mapItem before the class is finished, verified
        // under a label naming the source line, and loaded.
        compiler.popCurrentMethodInfo();
        cv.visitEnd();
        verify(cw, "FunctionSequenceCoercer " + expr.getLocation().getLineNumber(), compiler.isDebugByteCode());
        return compiler.makeClass(cw, className);
    }


}
