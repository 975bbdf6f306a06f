/*
 * Generates bytecode that checks the number of items a CardinalityChecker's operand yields against
 * its required cardinality, for item, iterator and push evaluation. In item mode the operand's
 * iterator is read at most twice and the first item, or null, is the result. In iterator mode a
 * LastPositionFinder's length is tested directly when the iterator has that property; otherwise
 * the iterator is wrapped in a CardinalityCheckingIterator. In push mode output flows through a
 * TypeCheckingFilter. An empty sequence that is not allowed is reported with the role's error
 * code, and too many items raise the exception built by Callback.makeMultipleItemsException.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;

import java.util.EnumSet;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.TypeCheckingFilter;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.CardinalityCheckingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.ItemType;

/**
 * Code generator for the CardinalityChecker. The expression returns the value
 * of its operand if the number of items in the operand is consistent with
 * the declared type, or fails with an exception if not.
 */


public class CardinalityCheckerCompiler extends ToIteratorCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression operand = ((CardinalityChecker)expression).getBaseExpression();
        final int requiredCardinality = ((CardinalityChecker)expression).getRequiredCardinality();
        final RoleDiagnostic role = ((CardinalityChecker)expression).getRoleLocator();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "CardinalityCheckerCompiler-Item");

        // Even for an item result the operand is compiled to an iterator, since at most two calls
        // to next decide every allowed case.
        compiler.compileToIterator(operand);
        ga.checkClass(SequenceIterator.class);

        // We've got an iterator on the stack already; check what we've got;

        if (requiredCardinality == StaticProperty.ALLOWS_ZERO) {

            // we've already established that multiple items are not allowed

            LabelInfo returnNull = methodInfo.newLabel("returnNull00");

            // Only the first item is read: null means the sequence is empty and null becomes the
            // item result, while any item leads to the dynamic error.
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.ifNull(returnNull.label());
            compiler.generateDynamicError("An empty sequence is the only allowed value for the "
                                   + role.getMessage(),
                           role.getErrorCode(), expression.getLocation(), true);
            methodInfo.placeLabel(returnNull);
            ga.pushNull();

        } else if (requiredCardinality == StaticProperty.ALLOWS_ZERO_OR_ONE) {

            LabelInfo returnFirst = methodInfo.newLabel("returnFirst01");

            // Stack trace: iter, iter; after next: iter, first; after swap: first, iter; after the
            // second next: first, second.
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.swap();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");

            // A null second item leaves the first as the result, which is itself null for an empty
            // input; for example, one item gives item and null and so returns that item, while two
            // items fall through to the exception.
            ga.ifNull(returnFirst.label());

            // The checker itself and the current context are passed to the callback, and the
            // exception it returns is thrown.
            allocateStatic(compiler, expression);
            compiler.generateGetContext();
            ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
            ga.throwException();

            methodInfo.placeLabel(returnFirst);

        } else if (requiredCardinality == StaticProperty.EXACTLY_ONE) {

            LabelInfo notEmpty = methodInfo.newLabel("notEmpty11");
            LabelInfo returnFirst = methodInfo.newLabel("returnFirst11");

            // Stack trace: iter, iter; after next: iter, first; after dup: iter, first, first, so
            // the null test leaves iter and first.
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.dup();

            ga.ifNonNull(notEmpty.label());


            compiler.generateDynamicError("An empty sequence is not allowed as the "
                                   + role.getMessage(),
                           role.getErrorCode(), expression.getLocation(), true);

            methodInfo.placeLabel(notEmpty);
            // The swap brings the iterator above the first item, so that when the second next
            // returns null the first item is left as the result.
            ga.swap();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.ifNull(returnFirst.label());

            allocateStatic(compiler, expression);
            compiler.generateGetContext();
            ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
            ga.throwException();

            methodInfo.placeLabel(returnFirst);

        } else {
            // Cardinalities that allow several items cannot be represented by a single item
            // result.
            throw new IllegalStateException("CardinalityChecker: compileToItem called when multiple items allowed");
        }

    }

    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression base = ((CardinalityChecker)expression).getBaseExpression();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        int requiredCardinality = ((CardinalityChecker)expression).getRequiredCardinality();
        RoleDiagnostic role = ((CardinalityChecker)expression).getRoleLocator();

        visitAnnotation(compiler, "CardinalityCheckerCompiler-Itr");
        visitLineNumber(compiler, ga, expression);

        LabelInfo notLastFinder = methodInfo.newLabel("notLastFinder");
        LabelInfo ok = methodInfo.newLabel("cardinalityOK");

        compiler.compileToIterator(base);

        // Whether the base can give a LastPositionFinder is only a static possibility, so the
        // iterator's properties are also tested at run time.
        if (CountCompiler.maybeLastPositionFinder(base)) {
            // If we've got a LastPositionFinder, then there will be a quick
            // way to find out whether this check will succeed or fail.

            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "getProperties");
            allocateStatic(compiler, SequenceIterator.Property.LAST_POSITION_FINDER);
            ga.invokeInstanceMethod(EnumSet.class, "contains", Object.class);

            // Without the property the iterator alone stays on the stack and control goes straight
            // to the general wrapping code.
            ga.ifFalse(notLastFinder);
            ga.dup();
            ga.checkClass(LastPositionFinder.class);
            // Stack is now iter, length; every branch consumes the length, and a passing check
            // jumps to ok with the iterator unwrapped, skipping the CardinalityCheckingIterator.
            ga.invokeInstanceMethod(LastPositionFinder.class, "getLength");

            if (requiredCardinality == StaticProperty.ALLOWS_ZERO) {
                ga.ifZCmp(Opcodes.IFEQ, ok.label());
                // Fail with error if the count is not zero
                compiler.generateDynamicError("An empty sequence is the only allowed value for the "
                                           + role.getMessage(),
                               role.getErrorCode(), expression.getLocation(), true);
            } else if (requiredCardinality == StaticProperty.ALLOWS_ZERO_OR_ONE) {
                ga.push(1);
                // Compares the length with 1: a length of 0 or 1 passes, while 2 throws the
                // multiple-items exception.
                ga.ifICmp(Opcodes.IFLE, ok.label());
                // Fail with error if the count is greater than 1
                allocateStatic(compiler, expression);
                compiler.generateGetContext();
                ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
                ga.throwException();
            } else if (requiredCardinality == StaticProperty.EXACTLY_ONE) {
                LabelInfo notEmpty = methodInfo.newLabel("cardinalityNotEmpty");
                LabelInfo notOk = methodInfo.newLabel("cardinalityNotOK");
                // The length is duplicated so that, when it is not 1, the remaining copy can tell
                // empty from multiple: 1 pops and passes, 0 raises the empty error, 3 reaches the
                // exception at notEmpty.
                ga.dup();
                ga.push(1);
                ga.ifICmp(Opcodes.IFNE, notOk.label());
                ga.pop();   // ignore the count if it's exactly 1
                ga.goTo(ok);
                methodInfo.placeLabel(notOk);
                ga.ifZCmp(Opcodes.IFNE, notEmpty.label());
                // Fail with error if the count is zero
                compiler.generateDynamicError("An empty sequence is not allowed as the "
                                       + role.getMessage(),
                               role.getErrorCode(), expression.getLocation(), true);
                methodInfo.placeLabel(notEmpty);
                allocateStatic(compiler, expression);
                compiler.generateGetContext();
                ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
                ga.throwException();

            } else if (requiredCardinality == StaticProperty.ALLOWS_ONE_OR_MORE) {
                // Any non-zero length passes; zero raises the empty-sequence error.
                ga.ifZCmp(Opcodes.IFNE, ok.label());
                // Fail with error if the count is zero
                compiler.generateDynamicError("An empty sequence is not allowed as the "
                                       + role.getMessage(),
                               role.getErrorCode(), expression.getLocation(), true);
            } else {
                // Zero-or-more is not expected here and fails at compile time.
                throw new IllegalStateException("Unexpected required cardinality " + requiredCardinality);
            }
            // Iterators without the property land here with only the iterator on the stack and go
            // on to the wrapping code.
            methodInfo.placeLabel(notLastFinder);
        }

        // General case: wrap the iterator in a CardinalityCheckingIterator.

        // stack: ..., iter => ..., CardinalityCheckingIterator
        ga.newInstance(Type.getType(CardinalityCheckingIterator.class));
        ga.swap();
        // Stack after newInstance and swap: new, iter; dup2 gives new, iter, new, iter, so after
        // the constructor consumes one pair with its three extra arguments, new, iter remain and
        // the pop leaves just the wrapper.
        ga.dup2();
        ga.push(requiredCardinality);
        allocateStatic(compiler, role);
        allocateStatic(compiler, expression.getLocation());
        ga.invokeConstructor(CardinalityCheckingIterator.class, SequenceIterator.class, int.class, RoleDiagnostic.class, Location.class);
        // stack: ..., CardinalityCheckingIterator, iter

        ga.pop();

        // Iterators that passed a length check join the wrapped path here.
        methodInfo.placeLabel(ok);

        // Both incoming paths are cast to SequenceIterator so the merged stack has one type.
        ga.checkClass(SequenceIterator.class);
    }

    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        final CardinalityChecker cc = (CardinalityChecker)expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        Expression next = cc.getBaseExpression();

        // Without an ItemChecker any item is accepted, so only the cardinality is checked.
        ItemType type = net.sf.saxon.type.Type.ITEM_TYPE;

        // An ItemChecker directly below is absorbed: its required type is checked by the same
        // filter, and its own base is compiled in its place.
        if (next instanceof ItemChecker) {
            type = ((ItemChecker)next).getRequiredType();
            next = ((ItemChecker)next).getBaseExpression();
        }

        // the base expression supports evaluation in push mode
        if ((next.getImplementationMethod() & Expression.PROCESS_METHOD) != 0 &&
                !(type instanceof DocumentNodeTest)) {

            // The filter is built around the current outputter and kept in a local, because it is
            // needed for setup, as the new outputter and for the final check.
            ga.newInstance(TypeCheckingFilter.class);
            ga.dup();
            compiler.generateGetOutputter();
            ga.invokeConstructor(TypeCheckingFilter.class, Outputter.class);
            int filterVar = methodInfo.allocateLocal(TypeCheckingFilter.class);
            ga.storeLocal(filterVar);

            ga.loadLocal(filterVar);
            allocateStatic(compiler, type);
            ga.push(cc.getRequiredCardinality());
            allocateStatic(compiler, cc.getRoleLocator());
            allocateStatic(compiler, cc.getLocation());
            ga.invokeInstanceMethod(TypeCheckingFilter.class, "setRequiredType", ItemType.class, int.class, RoleDiagnostic.class, Location.class);

            ga.loadLocal(filterVar);

            // With the filter loaded, pushNewOutputterInfo is called before compiling the base and
            // popOutputterInfo after it, bracketing the base's push code.
            compiler.pushNewOutputterInfo(ga);

            compiler.compileToPush(next);


            ga.loadLocal(filterVar);
            // finalCheck runs only after the base has written all of its output, so checks that
            // need the complete item count happen here.
            ga.invokeInstanceMethod(TypeCheckingFilter.class, "finalCheck");

            compiler.popOutputterInfo();


        } else {
            // Bases that cannot push, or document-node types, use the inherited push compilation
            // on the whole checker, including any ItemChecker.
            super.compileToPush(compiler, expression);

        }
    }

}
