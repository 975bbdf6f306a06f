/*
 * Compiles a call to string-join to bytecode. In push mode it passes the evaluated arguments to
 * the target function's own process method. As a string value it inlines the join by reading items
 * from the first argument's iterator. With fewer than two items it returns an empty result, an
 * empty string or the first item's string directly. Otherwise it appends every item's string to a
 * FastStringBuffer, with the separator before each item after the first.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.PushableFunction;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * Bytecode compiler for the string-join() function, in push mode and as a string value.
 */

public class StringJoinCompiler extends ToStringCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expr)
            throws CannotCompileException {
        // Push mode delegates to the function's own process method, passing the arguments as a
        // Sequence array sized to the function's arity.
        SystemFunctionCall fnc = (SystemFunctionCall) expr;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // create an array holding the sequences

        ga.push(fnc.getArity());
        ga.newArray(Type.getType(Sequence.class));
        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        ga.storeLocal(arrVar);
        ga.loadLocal(arrVar);
        ga.push(0);
        compiler.compileToIterator(fnc.getArg(0));
        // Wraps the first argument's iterator so it can be stored as a Sequence.
        ga.invokeStaticMethod(SequenceTool.class, "toLazySequence", SequenceIterator.class);
        ga.arrayStore(Type.getType(Sequence.class));
        if (fnc.getArity() > 1) {
            ga.loadLocal(arrVar);
            ga.push(1);
            // The separator is evaluated to a single item and stored directly; the array store
            // relies on an item being a Sequence.
            compiler.compileToItem(fnc.getArg(1));
            ga.arrayStore(Type.getType(Sequence.class));
        }



        allocateStatic(compiler, fnc.getTargetFunction());
        // The cast lets process be invoked on the static function object.
        ga.checkClass(PushableFunction.class);

        compiler.generateGetOutputter();
        compiler.generateGetContext();

        // Arguments follow the signature of process: outputter, context, then the argument array.
        ga.loadLocal(arrVar);
        ga.invokeInstanceMethod(PushableFunction.class, "process",
                Outputter.class, XPathContext.class, Sequence[].class);

        methodInfo.releaseLocal(arrVar);
    }


    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expr, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expr;
        Expression firstArg = fnc.getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "StringJoin-Item");

        LabelInfo end = methodInfo.newLabel("endSJ");
        LabelInfo notNull = methodInfo.newLabel("strJnotNull");
        LabelInfo notNull2 = methodInfo.newLabel("strJnotNull2");

        compiler.compileToIterator(firstArg);

        visitLineNumber(compiler, ga, expr);

        visitAnnotation(compiler, "StringJoin-Item-1");
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        ga.loadLocal(iterVar);
        // next returns null at the end of the sequence. The dup keeps the item for the non-null
        // branch after ifNonNull consumes one copy.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNonNull(notNull.label());
        visitAnnotation(compiler, "StringJoin-Item-1-null");
        ga.pop();
        // Chosen at compile time: the function's empty-if-empty setting decides between the
        // caller's onEmpty code and a zero-length string.
        if (((StringJoin) fnc.getTargetFunction()).isReturnEmptyIfEmpty()) {
            onEmpty.generate(ga);
        } else {
            ga.push("");
        }
        ga.goTo(end);
        methodInfo.placeLabel(notNull);
        // The first item's string is kept in a local so a single-item sequence can return it
        // without a buffer.
        ga.invokeInstanceMethod(Item.class, "getStringValueCS");
        int firstVar = methodInfo.allocateLocal(CharSequence.class);
        ga.storeLocal(firstVar);
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNonNull(notNull2.label());
        // Exactly one item: the null is discarded and the first string is the result.
        ga.pop();
        ga.loadLocal(firstVar);
        ga.goTo(end);
        methodInfo.placeLabel(notNull2);
        ga.newInstance(FastStringBuffer.class);
        ga.dup();
        ga.push(FastStringBuffer.C64);
        // The initial capacity is only a sizing hint, and the buffer grows as needed.
        ga.invokeConstructor(FastStringBuffer.class, int.class);
        int sbVar = methodInfo.allocateLocal(FastStringBuffer.class);
        ga.storeLocal(sbVar);
        ga.loadLocal(sbVar);
        ga.loadLocal(firstVar);
        ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);

        // sepVar stays -1 when there is no separator argument, and the loop tests this at compile
        // time.
        LabelInfo done = methodInfo.newLabel("doneSJ");
        int sepVar = -1;
        if (fnc.getArity() == 1) {
            ga.loadLocal(sbVar);
            // The second item is still on the stack under the buffer. The swap puts it on top so
            // its string becomes the argument of append.
            ga.swap();
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);
        } else {
            // The separator is evaluated once, only after two items have been seen, and is reused
            // for every later item.
            compiler.compileToPrimitive(((SystemFunctionCall) expr).getArg(1), CharSequence.class,
                                        OnEmpty.RETURN_EMPTY_STRING);
            sepVar = methodInfo.allocateLocal(CharSequence.class);
            ga.storeLocal(sepVar);

            ga.loadLocal(sbVar);
            ga.loadLocal(sepVar);
            ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);

            ga.loadLocal(sbVar);
            ga.swap();
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);
        }
        // Example: for items a, b and c with separator "-", the buffer holds a-b before the loop.
        // The loop adds -c, and the next call returns null, giving a-b-c.
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        // At the end, the pop after the done label discards the null copy left by the dup.
        ga.ifNull(done.label());

        ga.loadLocal(sbVar);
        if (sepVar >= 0) {
            ga.loadLocal(sepVar);
            ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);

            ga.loadLocal(sbVar);
        }
        ga.swap();

        ga.invokeInstanceMethod(Item.class, "getStringValueCS");
        ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);

        ga.goTo(loop);
        methodInfo.placeLabel(done);
        ga.pop();

        ga.loadLocal(sbVar);
        // Leaves the joined result on the stack, as the other two paths do when they reach end.
        ga.invokeInstanceMethod(FastStringBuffer.class, "condense");

        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(sbVar);
        methodInfo.releaseLocal(sepVar);
        // All three paths reach here with a CharSequence, which is converted only when the caller
        // needs a String.
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Object.class, "toString");
        }

    }

}
