/*
 * Generates JVM bytecode that calls a user-defined function, either in pull mode, where the call
 * leaves a Sequence on the stack, or in push mode, where the function writes to the current
 * Outputter. The three entry points each emit a marker annotation and delegate to
 * compileFunctionCall. That method first fills a local Sequence array with the evaluated
 * arguments. It then emits one of three call shapes: a recursive tail call that resets the
 * parameters and jumps back, a runtime lookup of the target component through the binding slot, or
 * a direct call on a function allocated statically.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.EmptySequence;

/**
 * Compiler for a Saxon {@link UserFunctionCall}.
 */
public class UserFunctionCallCompiler extends ToIteratorCompiler {


    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Itr");
        compileFunctionCall(compiler, expression, true);
        Generator generator = compiler.getCurrentGenerator();
        // The pull call leaves a Sequence on the stack, and iterate turns it into the iterator
        // this mode must deliver.
        generator.invokeInstanceMethod(Sequence.class, "iterate");
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Item");
        compileFunctionCall(compiler, expression, true);
        Generator generator = compiler.getCurrentGenerator();
        // head reduces the returned Sequence to its first item for single-item evaluation.
        generator.invokeInstanceMethod(Sequence.class, "head");
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Push");
        // With pull false, the function's process method is used, so results go to the outputter
        // rather than coming back as a Sequence.
        compileFunctionCall(compiler, expression, false);
    }


    /* Method to generate the bytecode to invoke a Saxon user-defined function */
    @SuppressWarnings({"Duplicates"})
    public void compileFunctionCall(CompilerService compiler, Expression expression, boolean pull) throws CannotCompileException {
        UserFunctionCall userFunctionCall = (UserFunctionCall)expression;
        UserFunction provisionalFunction = userFunctionCall.getFunction();

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo end = methodInfo.newLabel("endUFC");      // label at end of the call

        int numArgs = userFunctionCall.getArity();

        // allocate argument evaluators

        if (userFunctionCall.getArgumentEvaluators() == null) {
            // Evaluators are allocated only when absent, and their evaluation modes steer how each
            // argument is compiled below.
            userFunctionCall.allocateArgumentEvaluators();
        }

        Evaluator[] argumentEvaluators = userFunctionCall.getArgumentEvaluators();
        // The array length equals the arity; for a zero-argument function the array is empty and
        // the loop below emits nothing.
        generator.push(numArgs);
        generator.newArray(Type.getType(Sequence.class));
        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        generator.storeLocal(arrVar);


        for (int i = 0; i < numArgs; i++) {
            LabelInfo notNull = methodInfo.newLabel("notNullUFC"+i);
            int refs = 10;
            // The array reference and index are pushed before the value, so arrayStore finds
            // array, index and value in that order.
            generator.loadLocal(arrVar);
            generator.push(i);
            LetExpressionCompiler.compileCommonExpr(compiler, userFunctionCall.getArg(i), argumentEvaluators[i].getEvaluationMode(), refs);
            // create an empty sequence if argument expression delivers null
            generator.dup();
            // The dup lets the null test consume a copy; a null result is popped and replaced by
            // EmptySequence, so no array slot is left null.
            generator.ifNonNull(notNull.label());
            generator.pop();
            generator.invokeStaticMethod(EmptySequence.class, "getInstance");
            methodInfo.placeLabel(notNull);
            generator.arrayStore(Type.getType(Sequence.class));
        }

        // For a recursive tail call, the existing major context's parameters are overwritten and
        // control jumps to the method's tail-call label, so no new context is made.
        if (userFunctionCall.isRecursiveTailCall()) {
            compiler.generateGetContext();
            generator.checkClass(XPathContextMajor.class);
            generator.loadLocal(arrVar);
            generator.invokeInstanceMethod(XPathContextMajor.class, "resetParameterValues", Sequence[].class);
            visitAnnotation(compiler, "RecursiveTailCall");
            generator.goTo(methodInfo.getTailCallLabel());
        } else if (userFunctionCall.getBindingSlot() >= 0) {
            // A binding slot of 0 or more means the callee is resolved at run time, for example
            // getTargetComponent(3) for slot 3.
            compiler.generateGetContext();
            generator.push(userFunctionCall.getBindingSlot());
            generator.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class);
            int componentVar = methodInfo.allocateLocal(Component.class);
            // The component is kept in a local because it is needed again for getActor and
            // setCurrentComponent after the abstract check.
            generator.dup();
            generator.storeLocal(componentVar);
            generator.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");
            LabelInfo notAbstract = methodInfo.newLabel("notAbstract");
            // If the component is not a hidden abstract one, this jumps past the error; otherwise
            // XTDE3052 is thrown, for example "Cannot call an abstract function (f#2) with no
            // implementation".
            generator.ifFalse(notAbstract);
            compiler.generateDynamicError("Cannot call an abstract function (" + userFunctionCall.getDisplayName() +
                    "#"+userFunctionCall.getArity() + ") with no implementation", "XTDE3052", expression.getLocation(), false);
            generator.throwException();
            methodInfo.placeLabel(notAbstract);
            generator.loadLocal(componentVar);
            generator.invokeInstanceMethod(Component.class, "getActor");
            generator.checkClass(UserFunction.class);
            // This copy stays below the new context as the receiver of call or process.
            generator.dup();

            compiler.generateGetContext();
            generator.pushNull();   // originator always null
            generator.invokeInstanceMethod(UserFunction.class, "makeNewContext",
                    XPathContext.class, ContextOriginator.class);
            // One copy of the new context is consumed by setCurrentComponent; the other becomes
            // the context argument.
            generator.dup();

            generator.loadLocal(componentVar);
            generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentComponent", Component.class);

            generator.loadLocal(arrVar);
            // The stack now holds function, context and argument array; push mode adds the
            // outputter as a third argument.
            if (pull) {
                generator.invokeInstanceMethod(UserFunction.class, "call", XPathContext.class, Sequence[].class);
            } else {
                compiler.generateGetOutputter();
                generator.invokeInstanceMethod(UserFunction.class, "process",
                        XPathContextMajor.class, Sequence[].class, Outputter.class);
            }
        } else {

            // With no binding slot, the function known at compile time is placed on the stack, and
            // the dup keeps it as the receiver for the call.
            allocateStatic(compiler, provisionalFunction);
            generator.dup();

            compiler.generateGetContext();
            generator.pushNull();   // originator always null
            generator.invokeInstanceMethod(UserFunction.class, "makeNewContext",
                    XPathContext.class, ContextOriginator.class);

            // Unlike the bound branch, this path sets no current component on the new context.
            if (pull) {
                generator.loadLocal(arrVar);
                generator.invokeInstanceMethod(UserFunction.class, "call", XPathContext.class, Sequence[].class);
            } else {
                generator.loadLocal(arrVar);
                compiler.generateGetOutputter();
                generator.invokeInstanceMethod(UserFunction.class, "process",
                        XPathContextMajor.class, Sequence[].class, Outputter.class);
            }
        }

        methodInfo.placeLabel(end);
        // Releasing the array local lets later generated code reuse its slot.
        methodInfo.releaseLocal(arrVar);
    }



}
