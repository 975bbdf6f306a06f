/*
 * Generates JVM bytecode that evaluates an XPath filter expression, start[filter], and leaves a
 * SequenceIterator over the selected items on the operand stack. When the filter does not depend
 * on the focus, its value is examined once. A numeric value picks one item by position; any other
 * value is reduced to its effective boolean value, which either passes the whole start sequence
 * through or yields an empty iterator. When the filter depends on the focus, a separate class
 * extending CompiledFilterIterator is generated, and its matches() method tests the predicate for
 * each item; the emitted code creates an instance and hands it the start iterator and the context.
 * The predicate helpers share label and local-variable slots passed in by their caller and jump to
 * those labels rather than returning, so the order in which labels are placed decides the control
 * flow.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.iter.CompiledFilterIterator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Label;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.Method;

import java.util.EnumSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubsequenceIterator;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.GroundedIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Compile a filter expression as an iterator
 */
public class FilterExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile an expression that is to return an iterator over the results of the expression
     *
     * @param compiler the compiler controlling the compilation
     * @param expression the expression to be compiled
     * @throws CannotCompileException if for any reason the expression cannot be compiled
     */
    @Override
    public void compileToIterator(CompilerService compiler,
                                   Expression expression) throws CannotCompileException {

        // The select expression supplies the items being filtered and the action expression is the
        // predicate; both are compiled into the method of the current generator.
        FilterExpression filterExpr = (FilterExpression) expression;
        Expression start = filterExpr.getSelectExpression();
        Expression filter = filterExpr.getActionExpression();

        Generator generator = compiler.getCurrentGenerator();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        visitLineNumber(compiler, generator, expression);

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "FilterExpressionCompiler-Itr");

        methodInfo.newLabel("phaseTwoLab");
        // In the general case emptyIterLab and endLab are placed at the very end of this method,
        // emptyIterLab first so that it falls through into endLab, where paths join with one
        // iterator on the stack.
        LabelInfo endLab              = methodInfo.newLabel("endFilterExp"),
                  notNullLab          = methodInfo.newLabel("notNullLab"),
                  emptyIterLab        = methodInfo.newLabel("emptyIterLab");

        // firstVar holds the first item of the filter's value, seqItrVar the iterator over that
        // value when the filter may yield several items, and posVar the 1-based position to
        // select.
        int firstVar            = generator.newLocal(Item.class),
            seqItrVar           = generator.newLocal(SequenceIterator.class),
            posVar              = generator.newLocal(int.class);
        generator.newLocal(boolean.class);

        // Records whether seqItrVar was actually written, so the later boolean and string checks
        // only ask it for a second item when it holds an iterator.
        boolean seqItrVarCreated = false;
        GroundedValue literalValue = null;
        // Set only when the filter's type may or may not be numeric; it marks where a non-numeric
        // first item continues on to the node, boolean and string checks.
        LabelInfo notNumericLab = null;

        // An independent filter does not depend on the focus, so its value is computed once rather
        // than once per item of the start sequence.
        if(filterExpr.isIndependentFilter()) {
            if (filter instanceof Literal) {
                literalValue =((Literal) filter).getValue();
                // Not a single numeric item: filter on the effective boolean value of the literal
                if (literalValue.getLength() != 1 || !(literalValue.itemAt(0) instanceof NumericValue)) {
                    // The literal's effective boolean value is known at compile time, so the
                    // generated code is either an empty iterator or the plain start iterator; for
                    // example [true()] passes everything through and [""] selects nothing.
                    try {
                        boolean ebv = literalValue.effectiveBooleanValue();
                        if (!ebv) {
                            generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                            return;
                        } else {
                            compiler.compileToIterator(start);
                            return;
                        }
                    } catch (XPathException e) {
                        // A literal with no effective boolean value, such as a sequence of two
                        // strings, produces an empty iterator here rather than an error.
                        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                        return;
                    }
                } else {
                    int literalIntValue = 0;

                    try {
                        // Only a numeric literal whose string value parses as an int is taken as a
                        // position; for example 3 selects the third item.
                        literalIntValue = Integer.parseInt(literalValue.getStringValue());
                    } catch (XPathException | NumberFormatException xpe) {
                        // A numeric literal such as 2.5 has a string value that Integer.parseInt
                        // rejects, so it selects nothing.
                        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                        return;
                    }
                    // Positions start at 1, so [0] and [-1] match nothing; a literal equal to
                    // Integer.MAX_VALUE is rejected as well.
                    if (literalIntValue <= 0 || literalIntValue >= Integer.MAX_VALUE){
                        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                        return;
                    } else {
                        // The literal position is kept in posVar; for [3] it stores 3, and the
                        // indexing below reads zero-based index 3 - 1 = 2.
                        generator.push(literalIntValue);
                        generator.storeLocal(posVar);

                        // Cases for the select expression:
                        // (a) a Literal (not compiled)
                        // (b) a variable reference, possibly to a MemoClosure
                        // (c) any other expression, yielding a grounded or non-grounded iterator
                       if (start instanceof Literal){
                          // A literal start combined with a literal position is not compiled here;
                          // the exception tells the caller that this expression cannot be
                          // compiled.
                          throw new CannotCompileException();
                       } else if (start instanceof VariableReference) {
                           // The variable's value is left on the stack and duplicated, so the
                           // MemoClosure instance test consumes one copy and the original remains
                           // for whichever branch follows.
                           VariableReferenceCompiler.genEvaluateVariable(compiler, generator, (VariableReference) start);

                           generator.dup();
                           LabelInfo notMemoLab1 = methodInfo.newLabel("notMemoLab1");
                           generator.ifNotInstance(MemoClosure.class, notMemoLab1);
                           generator.checkClass(MemoClosure.class);

                           generator.loadLocal(posVar);
                           generator.push(1);
                           generator.math(Opcodes.ISUB, Type.INT_TYPE);
                           // itemAt takes a zero-based index, hence posVar minus 1; for [3] it
                           // reads index 2, and a null result means the value is shorter than the
                           // position.
                           generator.invokeInstanceMethod(MemoClosure.class, "itemAt",int.class);
                           generator.dup();
                           LabelInfo nullItem1 = methodInfo.newLabel("nullItem1_FilterExpr");
                           generator.ifNull(nullItem1.label());
                           generator.invokeInstanceMethod(Sequence.class, "iterate");
                           generator.goTo(endLab);

                           // The duplicated null is popped before the jump, so emptyIterLab is
                           // reached with the same stack as from every other path that jumps to
                           // it.
                           methodInfo.placeLabel(nullItem1);
                           generator.pop();
                           generator.goTo(emptyIterLab);

                           methodInfo.placeLabel(notMemoLab1);
                           LabelInfo nullItem2 = methodInfo.newLabel("nullItem2_FilterExpr");

                           // A value that is not a MemoClosure is first materialized into a
                           // GroundedValue and then indexed with the same zero-based position.
                           generator.invokeInstanceMethod(Sequence.class, "materialize");
                           generator.loadLocal(posVar);
                           generator.push(1);
                           generator.math(Opcodes.ISUB, Type.INT_TYPE);
                           generator.invokeInstanceMethod(GroundedValue.class, "itemAt",int.class);

                           generator.dup();
                           generator.ifNull(nullItem2.label());
                           // SingletonIterator.makeIterator wraps the selected item as a one-item
                           // iterator, which is the expression's result on this path.
                           generator.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
                           generator.goTo(endLab);

                           methodInfo.placeLabel(nullItem2);
                           generator.pop();
                           generator.goTo(emptyIterLab);

                       } else {
                           // For any other start expression the iterator is inspected at run time:
                           // a GroundedIterator is materialized and indexed directly, and any
                           // other iterator is wrapped in a subsequence.
                           compiler.compileToIterator(start);
                           generator.dup();
                           LabelInfo notGroundedLab = methodInfo.newLabel("notGroundLab");
                           generator.ifNotInstance(GroundedIterator.class,notGroundedLab);

                           generator.checkClass(GroundedIterator.class);
                           generator.invokeInstanceMethod(GroundedIterator.class, "materialize");

                           generator.loadLocal(posVar);
                           generator.push(1);
                           generator.math(Opcodes.ISUB, Type.INT_TYPE);
                           // itemAt returns null when the position lies beyond the end, for
                           // example position 5 of a three-item value, and that null is caught
                           // just below.
                           generator.invokeInstanceMethod(GroundedValue.class, "itemAt",int.class);

                           generator.dup();
                           LabelInfo gitemNullCheck = methodInfo.newLabel("gitemNullCheck_FilerExpr");
                           generator.ifNull(gitemNullCheck.label());

                           generator.invokeInstanceMethod(Item.class, "iterate");
                           generator.goTo(endLab);

                           methodInfo.placeLabel(gitemNullCheck);
                           generator.pop();
                           // emptyIterLab is not placed on this path, which stops compiling before
                           // the shared tail at the end of the method, so the empty iterator is
                           // pushed inline here.
                           generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                           generator.goTo(endLab);

                           // Non Grounded Iterator...
                           methodInfo.placeLabel(notGroundedLab);
                           // posVar is duplicated so that SubsequenceIterator.make receives it as
                           // both the first and the last position, keeping exactly one item; for
                           // [3] it keeps positions 3 to 3.
                           generator.loadLocal(posVar);
                           generator.dup();
                           generator.invokeStaticMethod(SubsequenceIterator.class, "make", SequenceIterator.class, int.class, int.class);

                           // On this path endLab is placed here and compilation returns, so the
                           // shared tail at the end of the method is never emitted for it.
                           methodInfo.placeLabel(endLab);
                           return;
                       }
                    }
                }
            } else {
                visitAnnotation(compiler, "FilterExpressionCompiler-Itr2");
                // A filter that yields at most one item is evaluated straight to an item, and no
                // iterator is kept; the code then treats a null item as an empty value.
                if (!Cardinality.allowsMany(filter.getCardinality())) {
                    compiler.compileToItem(filter);

                    // An empty filter value has effective boolean value false, so a null item
                    // leads to an empty iterator for the whole expression.
                    if(Cardinality.allowsZero(filter.getCardinality())) {
                        generator.dup();
                        generator.storeLocal(firstVar);
                        generator.ifNonNull(notNullLab.label());
                        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                        generator.goTo(endLab);
                        seqItrVarCreated = false;
                    } else {
                        generator.storeLocal(firstVar);
                    }
                } else {
                    // A filter that may yield several items is iterated: its iterator is kept in
                    // seqItrVar so later checks can ask for a second item, and its first item goes
                    // to firstVar.
                    compiler.compileToIterator(filter);
                    generator.dup();
                    generator.storeLocal(seqItrVar);
                    seqItrVarCreated = true;
                    generator.invokeInstanceMethod(SequenceIterator.class, "next");
                    generator.dup();
                    generator.storeLocal(firstVar);
                    // An empty filter sequence is false, so the whole expression yields an empty
                    // iterator.
                    generator.ifNonNull(notNullLab.label());
                    generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                    generator.goTo(endLab);
                }

                // Paths that found a first item meet here with an empty operand stack and firstVar
                // set.
                methodInfo.placeLabel(notNullLab);
            }

            // The static relation of the filter's item type to numeric decides which runtime tests
            // are emitted: none when the item can never be numeric, a type test when it might be,
            // and no type test when it always is.
            Affinity relToNumeric = th.relationship(filter.getItemType(), NumericType.getInstance());
            if (relToNumeric == Affinity.DISJOINT) {
                // no action needed

            } else {

                if (relToNumeric == Affinity.SAME_TYPE || relToNumeric == Affinity.SUBSUMED_BY) {
                } else {
                    // If the first item is not numeric at run time, control skips the positional
                    // code and goes on to the node, boolean and string checks.
                    notNumericLab = methodInfo.newLabel("notNumericLab");
                    generator.loadLocal(firstVar);
                    generator.ifNotInstance(NumericValue.class, notNumericLab );
                }

                // When the filter may yield several items and starts with a number, a second item
                // is an error: for example [(1, 2)] is neither a position nor a value with an
                // effective boolean value.
                if (Cardinality.allowsMany(filter.getCardinality())) {

                    LabelInfo singleSeqLab = methodInfo.newLabel("singleSeqLab");
                    generator.loadLocal(seqItrVar);
                    generator.invokeInstanceMethod(SequenceIterator.class, "next");
                    generator.ifNull(singleSeqLab.label());
                    generator.push("sequence of two or more items starting with a numeric value");
                    generator.invokeStaticMethod(ExpressionTool.class, "ebvError", String.class);

                    // The null pushed after ebvError gives this path the same single-reference
                    // stack as the other paths into endLab.
                    generator.pushNull();
                    generator.goTo(endLab);

                    methodInfo.placeLabel(singleSeqLab);
                }
                // A numeric filter value selects by position only when it is a whole number, so
                // 2.5 leads to an empty iterator unless the static type already rules such values
                // out.
                Affinity relToInteger = th.relationship(filter.getItemType(), BuiltInAtomicType.INTEGER);
                if (relToInteger == Affinity.SAME_TYPE || relToNumeric == Affinity.SUBSUMED_BY) {
                    // no whole-number check needed
                } else {
                    generator.loadLocal(firstVar);
                    generator.checkClass(NumericValue.class);
                    generator.invokeInstanceMethod(NumericValue.class, "isWholeNumber");
                    generator.ifFalse(emptyIterLab);
                }
                generator.loadLocal(firstVar);
                generator.checkClass(NumericValue.class);
                // asSubscript turns the numeric value into an int position, e.g. 3.0 becomes 3;
                // any position of zero or less selects nothing through emptyIterLab.
                generator.invokeInstanceMethod(NumericValue.class, "asSubscript");
                generator.storeLocal(posVar);

                generator.loadLocal(posVar);
                generator.ifZCmp(Opcodes.IFLE, emptyIterLab.label());


                // The start value is indexed in the same ways as for a literal position, but with
                // the position computed at run time.
                if (start instanceof VariableReference) {
                    VariableReferenceCompiler.genEvaluateVariable(compiler, generator, (VariableReference) start);

                    generator.dup();
                    LabelInfo notMemoLab = methodInfo.newLabel("notMemoLab");
                    generator.ifNotInstance(MemoClosure.class, notMemoLab);
                    generator.checkClass(MemoClosure.class);

                    generator.loadLocal(posVar);
                    generator.push(1);
                    generator.math(Opcodes.ISUB, Type.INT_TYPE);
                    // SequenceTool.itemAt is called statically with the MemoClosure as its
                    // Sequence argument and the zero-based index posVar - 1.
                    generator.invokeStaticMethod(SequenceTool.class, "itemAt", Sequence.class, int.class);
                    generator.dup();

                    LabelInfo itemNullCheck = methodInfo.newLabel("itemNullCheck_FilerExpr");
                    generator.ifNull(itemNullCheck.label());

                    // Item.iterate yields an iterator over the single selected item.
                    generator.invokeInstanceMethod(Item.class, "iterate");
                    generator.goTo(endLab);

                    methodInfo.placeLabel(itemNullCheck);
                    generator.pop();
                    generator.goTo(emptyIterLab);

                    methodInfo.placeLabel(notMemoLab);

                    generator.invokeInstanceMethod(Sequence.class, "materialize");

                    generator.loadLocal(posVar);
                    generator.push(1);
                    generator.math(Opcodes.ISUB, Type.INT_TYPE);
                    generator.invokeInstanceMethod(GroundedValue.class, "itemAt",int.class);

                    generator.dup();
                    LabelInfo itemIsNull = methodInfo.newLabel("itemIsNull");
                    generator.ifNull(itemIsNull.label());

                    generator.invokeInstanceMethod(Item.class, "iterate");

                    generator.goTo(endLab);

                    methodInfo.placeLabel(itemIsNull);
                    generator.pop();
                    generator.goTo(emptyIterLab);


                } else if (start instanceof Literal) {
                    // allocateStatic pushes the literal's grounded value, which is indexed
                    // directly because a literal needs no evaluation.
                    allocateStatic(compiler, ((Literal)start).getValue());
                    generator.loadLocal(posVar);
                    generator.push(1);
                    generator.math(Opcodes.ISUB, Type.INT_TYPE);
                    generator.invokeInstanceMethod(GroundedValue.class, "itemAt",int.class);

                    generator.dup();
                    LabelInfo itemNullCheck2 = methodInfo.newLabel("itemNullCheck2_FilerExpr");
                    generator.ifNull(itemNullCheck2.label());

                    generator.invokeInstanceMethod(Item.class, "iterate");
                    generator.goTo(endLab);

                    methodInfo.placeLabel(itemNullCheck2);
                    generator.pop();
                    generator.goTo(emptyIterLab);

                } else {
                    // Non-MemoClosure code --------------------------------------------------------
                    compiler.compileToIterator(start);

                    generator.dup();
                    // The iterator's properties decide the route: if GROUNDED is among them, the
                    // iterator is materialized and indexed directly; otherwise it is wrapped in a
                    // subsequence.
                    generator.invokeInstanceMethod(SequenceIterator.class, "getProperties");

                    // The GROUNDED constant is pushed through allocateStatic, so that
                    // EnumSet.contains can test it against the properties set already on the
                    // stack.
                    allocateStatic(compiler, SequenceIterator.Property.GROUNDED);
                    generator.invokeInstanceMethod(EnumSet.class, "contains", Object.class);

                    LabelInfo notGrounded = methodInfo.newLabel("notGrounded");
                    generator.ifFalse(notGrounded);
                    // The cast is needed because the stack holds a SequenceIterator as its static
                    // type, while materialize is called on GroundedIterator.
                    generator.checkClass(GroundedIterator.class);

                    generator.invokeInstanceMethod(GroundedIterator.class, "materialize");
                    generator.checkClass(GroundedValue.class);

                    generator.loadLocal(posVar);
                    generator.push(1);
                    generator.math(Opcodes.ISUB, Type.INT_TYPE);
                    generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);

                    generator.dup();

                    LabelInfo itemNullCheck3 = methodInfo.newLabel("itemNullCheck3_FilerExpr");
                    generator.ifNull(itemNullCheck3.label());

                    generator.invokeInstanceMethod(Item.class, "iterate");
                    generator.goTo(endLab);

                    methodInfo.placeLabel(itemNullCheck3);
                    generator.pop();
                    generator.goTo(emptyIterLab);

                    generator.goTo(endLab);
                    methodInfo.placeLabel(notGrounded);
                    generator.loadLocal(posVar);
                    generator.dup();
                    // For a non-grounded iterator, positions posVar to posVar give a one-item
                    // subsequence, e.g. from 4 to 4.
                    generator.invokeStaticMethod(SubsequenceIterator.class, "make", SequenceIterator.class, int.class, int.class);

                    generator.goTo(endLab);
                }
            }

            if(notNumericLab != null) {
                // Non-numeric first items arrive here and are judged by their effective boolean
                // value instead of by position.
                methodInfo.placeLabel(notNumericLab);
            }
            // End of numeric check code

            // Node, boolean and string checks
            int itemVar3 = generator.newLocal(Type.BOOLEAN_TYPE);
            // itemVar3 receives the effective boolean value computed by the checks below and
            // starts as false.
            generator.push(false);
            generator.storeLocal(itemVar3);
            LabelInfo endOfChecks = methodInfo.newLabel("endofChecks_FilterExpr");
            ItemType itemType = filter.getItemType();
            methodInfo.newLabel("boolCheck");

            // The checks run in the order node, boolean, string: each one that applies stores its
            // result in itemVar3 and jumps to endOfChecks, and an item that fails a check falls
            // through to the next one.
            compileNodeCheck2(compiler, generator, th, itemType, endOfChecks , itemVar3, firstVar);
            // The boolean and string checks look for a second item only when the filter may yield
            // several items and seqItrVar holds its iterator, because a sequence such as (true(),
            // false()) has no effective boolean value.
            compileBooleanCheck2(compiler, generator, th,
                            itemType, endOfChecks ,
                            Cardinality.allowsMany(filter.getCardinality()) && seqItrVarCreated,
                            seqItrVar,  itemVar3, firstVar);
            compileStringCheck2(compiler, generator, th,
                        itemType, endOfChecks,
                        Cardinality.allowsMany(filter.getCardinality()) && seqItrVarCreated,
                        seqItrVar, itemVar3, firstVar);

            // An item that passed none of the checks, for example an xs:date, has no effective
            // boolean value, so the error is reported through ExpressionTool.ebvError.
            generator.push("sequence starting with an atomic value other than a boolean, number, or string");
            generator.invokeStaticMethod(ExpressionTool.class, "ebvError", String.class);

            methodInfo.placeLabel(endOfChecks);

            // A true result passes the whole start sequence through as an iterator; a false
            // result, such as a non-empty filter value holding only the empty string, gives an
            // empty iterator.
            generator.loadLocal(itemVar3);
            generator.ifFalse(emptyIterLab);
            compiler.compileToIterator(start);
            generator.goTo(endLab);

            // The iterator slot and the result slot are handed back to the method so later code
            // can reuse them.
            methodInfo.releaseLocal(seqItrVar);
            methodInfo.releaseLocal(itemVar3);
        } else {

            // Dependent filter: generate (or reuse) a class that tests the predicate

        Class filterIteratorClass = compiler.getCompiledClass(filter);
        // The generated class is cached per filter expression in the compiler, so compiling the
        // same predicate again reuses the class.
        if (filterIteratorClass == null) {
            filterIteratorClass = makeFilterIteratorClass(compiler, filter);
            compiler.setCompiledClass(filter, filterIteratorClass);
        }

        // allocateStatic pushes the Class object, and Class.newInstance creates a new
        // CompiledFilterIterator each time the emitted code runs.
        allocateStatic(compiler, filterIteratorClass);
        generator.invokeInstanceMethod(Class.class, "newInstance");
        generator.checkClass(CompiledFilterIterator.class);
        // The duplicate receives setSequence, which leaves the other reference on the stack as the
        // expression's result iterator.
        generator.dup();

        compiler.compileToIterator(start);
        generator.checkClass(SequenceIterator.class);
        // setSequence receives both the start iterator and the dynamic context of the method being
        // generated.
        compiler.generateGetContext();
        generator.invokeInstanceMethod(CompiledFilterIterator.class, "setSequence",
                                       SequenceIterator.class, XPathContext.class);
        generator.goTo(endLab);
    }
        // Shared tail: paths that select nothing jump here to push an empty iterator, then fall
        // into endLab, where the paths join with one iterator on the stack.
        methodInfo.placeLabel(emptyIterLab);
        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");

        methodInfo.placeLabel(endLab);


    }


    /**
     * Builds a class extending CompiledFilterIterator whose matches() method computes the
     * predicate's truth, verifies it and turns it into a loaded class through the compiler. The
     * class limit is checked before anything is generated, and each call uses a new unique number
     * for the class name.
     */
    private Class<? extends CompiledFilterIterator> makeFilterIteratorClass(CompilerService compiler, Expression predicate) throws CannotCompileException {
        compiler.checkMaxClassesLimit();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // The unique number keeps the names of generated classes distinct, as
        // gen_CompiledFilterIterator_ followed by the counter value.
        String className = "gen_CompiledFilterIterator_" + CompilerService.getUniqueNumber();
        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        // The predicate's system identifier is recorded as the class's source, so debugging output
        // refers to where the predicate came from.
        cv.visitSource(predicate.getLocation().getSystemId(), null);

        // The class targets Java 5 bytecode, is public, and has CompiledFilterIterator as its
        // superclass with no interfaces.
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC,
                 className, null,
                 Type.getInternalName(CompiledFilterIterator.class), new String[0]);
        // Registers the new class with the compiler before any method is generated for it.
        compiler.pushNewClassInfo(className, CompiledFilterIterator.class, cw);

        // Generate default constructor
        Method m = Method.getMethod("void <init> ()");
        // The no-argument constructor only calls the superclass constructor; it must be public
        // because the emitted calling code creates instances with Class.newInstance.
        Generator generator = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        generator.loadThis();
        generator.invokeConstructor(Type.getType(CompiledFilterIterator.class), m);
        generator.returnValue();
        generator.endMethod();

        // Generate method matches()
        m = Method.getMethod("boolean matches()");
        generator = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
        int contextVar = generator.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(generator, false, contextVar, -1);

        visitLineNumber(compiler, generator, predicate);
        generator.loadThis();
        // The inherited filterContext field is pushed immediately before initNewMethod, so the
        // generated method starts from the context held by the iterator.
        generator.getField(Type.getType(CompiledFilterIterator.class), "filterContext", Type.getType(XPathContext.class));

        compiler.initNewMethod(generator, false);

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType predicateItemType = predicate.getItemType();
        // An exactly-one boolean predicate compiles straight to its boolean value; other
        // predicates need the type-dispatching code, e.g. [@id] tests for a node and [2] compares
        // against the position.
        if (predicate.getCardinality() == StaticProperty.EXACTLY_ONE &&
                th.isSubType(predicateItemType, BuiltInAtomicType.BOOLEAN)) {
            compiler.compileToBoolean(predicate);
        } else if (!Cardinality.allowsMany(predicate.getCardinality())) {
            // at most one item: applies to nodes, atomic values and function items
            compileSingletonPredicate(compiler, predicate);
        } else {
            compileGeneralPredicate(compiler, predicate);
        }

        generator.showMessage(compiler, "FilterExpression-itr-test1");
        // matches() returns the boolean left on the stack by whichever branch was compiled.
        generator.returnValue();

        try {
            // A failure while finishing the method is printed to the error stream and not
            // rethrown, so generation continues to verification.
            generator.endMethod();
        } catch (Exception err) {
            System.err.println("**** endMethod failed");
        }
        compiler.popCurrentMethodInfo();

        // Close the class
        cv.visitEnd();
        verify(cw, "Filter expression at line " + predicate.getLocation().getLineNumber(), compiler.isDebugByteCode());

        // Generate the class
        return compiler.makeClass(cw, className);
    }

    /**
     * Compile a general predicate: one that might return a sequence
     * @param compiler the compiler
     * @param predicate the predicate to be compiled
     * @throws CannotCompileException if for any reason the predicate cannot be compiled
     */

    private void compileGeneralPredicate(CompilerService compiler, Expression predicate) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType predicateItemType = predicate.getItemType();

        // end returns resultVar, checkNoMoreItems makes sure that a boolean, number or string was
        // the only item, and error raises FORG0006.
        LabelInfo end = methodInfo.newLabel("end");
        LabelInfo checkNoMoreItems = methodInfo.newLabel("checkNoMoreItems");
        LabelInfo error = methodInfo.newLabel("error");

        visitAnnotation(compiler, "FilterExpressionCompiler.compileGeneralPredicate(" +  predicate.toString() + ")");

        // The predicate's iterator is kept in a local so that a second item can be requested after
        // the first has been judged.
        compiler.compileToIterator(predicate);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);

        // declare the result of the EBV computation, and set it to false by default
        int resultVar = generator.newLocal(Type.BOOLEAN_TYPE);
        // resultVar starts false, so an empty predicate and a NaN number both return false without
        // any further store.
        generator.push(false);
        generator.storeLocal(resultVar);

        // declare the item variable being used
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        int itemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemVar);

        // if the predicate's result is possibly empty, return false immediately when it is empty
        if (Cardinality.allowsZero(predicate.getCardinality())) {
            // An empty predicate has effective boolean value false, so control goes straight to
            // end with resultVar still false.
            visitAnnotation(compiler, "FilterExpressionCompiler.compileGeneralPredicate(): test if empty");
            LabelInfo notEmptySequence =  methodInfo.newLabel("notEmptySequence");
            generator.loadLocal(itemVar);
            generator.ifNonNull(notEmptySequence.label());
            generator.goTo(end);
            methodInfo.placeLabel(notEmptySequence);
        }

        // Each check emits code only when the predicate's type allows that kind of item; boolean,
        // numeric and string results continue at checkNoMoreItems, while a node goes straight to
        // end because a sequence starting with a node is true, e.g. three child elements.
        compileBooleanCheck(compiler, generator, th, predicateItemType, checkNoMoreItems, resultVar, itemVar);
        compileNumericCheck(compiler, generator, th, predicateItemType, end, checkNoMoreItems, resultVar, itemVar);
        compileStringCheck(compiler, generator, th, predicateItemType, checkNoMoreItems, resultVar, itemVar);
        compileNodeCheck(compiler, generator, th, predicateItemType, end, error, resultVar, itemVar);

        // check if we have more than one item in the predicate's result
        methodInfo.placeLabel(checkNoMoreItems);
        visitAnnotation(compiler, "FilterExpressionCompiler.compileGeneralPredicate(): check no more items");
        // A second item after a boolean, number or string means the effective boolean value is
        // undefined, e.g. (true(), 1), and control falls into error; with no second item it jumps
        // to end.
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.ifNull(end.label());

        // Also reached by a jump from the node check when the item is neither a node nor one of
        // the atomic kinds handled above.
        methodInfo.placeLabel(error);
        compiler.generateDynamicError("Effective boolean value is not defined", "FORG0006",
                predicate.getLocation(), false);

        // return the result
        methodInfo.placeLabel(end);
        // The boolean result is left on the stack as the return value of matches().
        generator.loadLocal(resultVar);

        methodInfo.releaseLocal(itemVar);
        methodInfo.releaseLocal(iterVar);
    }

    /**
     * Compile a singleton predicate: one that is known statically to return at most one item
     * @param compiler the compiler
     * @param predicate the predicate to be compiled
     */

    private void compileSingletonPredicate(CompilerService compiler, Expression predicate) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType predicateItemType = predicate.getItemType();

        LabelInfo end = methodInfo.newLabel("end");
        LabelInfo error = methodInfo.newLabel("error");

        visitAnnotation(compiler, "FilterExpressionCompiler.compileSingletonPredicate(" +  predicate + ")");

        // compileToItem leaves the item, or null when it is empty, on the stack; resultVar is
        // initialised while the item is still there, and only then is the item stored.
        compiler.compileToItem(predicate);
        int resultVar = generator.newLocal(Type.BOOLEAN_TYPE);
        generator.push(false);
        generator.storeLocal(resultVar);

        int itemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemVar);

        // if the predicate's result is possibly empty, return false immediately when it is empty
        if (Cardinality.allowsZero(predicate.getCardinality())) {
            // A null item means an empty predicate, which is false, so control goes to end without
            // changing resultVar.
            visitAnnotation(compiler, "FilterExpressionCompiler.compileSingletonPredicate(): test if empty");
            Label notEmptySequence = new Label();
            generator.loadLocal(itemVar);
            generator.ifNonNull(notEmptySequence);
            generator.goTo(end);
            generator.mark(notEmptySequence);
        }

        // With at most one item there is nothing more to check, so every check jumps straight to
        // end; e.g. a boolean predicate stores its value, and [3] compares 3 with the position.
        compileBooleanCheck(compiler, generator, th, predicateItemType, end, resultVar, itemVar);
        compileNumericCheck(compiler, generator, th, predicateItemType, end, end, resultVar, itemVar);
        compileStringCheck(compiler, generator, th, predicateItemType, end, resultVar, itemVar);
        compileNodeCheck(compiler, generator, th, predicateItemType, end, error, resultVar, itemVar);

        // Control reaches the error only when the item fits none of the checks, e.g. an xs:date,
        // which has no effective boolean value.
        methodInfo.placeLabel(error);
        compiler.generateDynamicError("Effective boolean value is not defined", "FORG0006", predicate.getLocation(),
                false);

        // return the result
        visitAnnotation(compiler, "FilterExpressionCompiler.compileSingletonPredicate(): return");
        methodInfo.placeLabel(end);
        generator.loadLocal(resultVar);
    }

    /**
     * Code to evaluate a predicate, when the item type of the predicate is boolean, at least in part
     * @param compiler the compiler
     * @param generator the bytecode generator
     * @param th the type hierarchy cache
     * @param predicateItemType the item type of the predicate
     */

    private void compileBooleanCheck(CompilerService compiler, Generator generator, TypeHierarchy th,
                             ItemType predicateItemType, LabelInfo checkNoMoreItems, int resultVar, int itemVar) {
        // Nothing is emitted when the type can never be boolean; otherwise the item's boolean
        // value becomes the result, guarded by an instanceof test unless the type is always
        // boolean.
        Affinity relToBoolean = th.relationship(predicateItemType, BuiltInAtomicType.BOOLEAN);
        if (relToBoolean == Affinity.DISJOINT) {
            // no action needed

        } else {
            Label notBoolean = null;
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test boolean value");
            if (relToBoolean == Affinity.SAME_TYPE || relToBoolean == Affinity.SUBSUMED_BY) {
                // no action needed
            } else {
                notBoolean = new Label();
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(BooleanValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notBoolean);
            }
            generator.loadLocal(itemVar);
            generator.checkClass(BooleanValue.class);
            generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            generator.storeLocal(resultVar);
            // The jump target is the caller's next step: checkNoMoreItems for a general predicate
            // and end for a singleton.
            generator.goTo(checkNoMoreItems);
            if (notBoolean != null) {
                // Items that are not booleans continue with the caller's next check.
                generator.mark(notBoolean);
            }
        }
    }

    /**
     * Code to evaluate a predicate, when the item type of the predicate is numeric, at least in part
     * @param compiler the compiler
     * @param generator the bytecode generator
     * @param th the type hierarchy cache
     * @param predicateItemType the item type of the predicate
     * @param checkNoMoreItems label to branch to to check if more items remain
     */

    private void compileNumericCheck(CompilerService compiler, Generator generator, TypeHierarchy th, ItemType predicateItemType,
                             LabelInfo end, LabelInfo checkNoMoreItems, int resultVar, int itemVar) {

        Affinity relToNumeric = th.relationship(predicateItemType, NumericType.getInstance());

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo isZero = methodInfo.newLabel("isZeroLab");

        if (relToNumeric == Affinity.DISJOINT) {
            // no action needed

        } else {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test numeric value");
            LabelInfo notNumeric = null;
            if (relToNumeric == Affinity.SAME_TYPE || relToNumeric == Affinity.SUBSUMED_BY) {
                // no action needed
            } else {
                notNumeric = methodInfo.newLabel("notNumeric");
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(NumericValue.class));
                generator.ifFalse(notNumeric);
            }

            // Only types that may be xs:double or xs:float can be NaN, so the NaN test is left out
            // for e.g. xs:integer; a NaN predicate stays false because no position equals NaN.
            if (th.relationship(predicateItemType, BuiltInAtomicType.DOUBLE) != Affinity.DISJOINT ||
                th.relationship(predicateItemType, BuiltInAtomicType.FLOAT) != Affinity.DISJOINT)
             {
                visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test for NaN");
                generator.loadLocal(itemVar);
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "isNaN");
                Label notNaN = new Label();
                generator.ifZCmp(Opcodes.IFEQ, notNaN);
                generator.goTo(checkNoMoreItems); // NaN is always false, no further tests required
                generator.mark(notNaN);
            }
            // The number is compared with the context position from the current focus iterator,
            // widened to long; compareTo yields 0 on equality, so predicate 2 at position 2 stores
            // true and at position 3 stores false.
            generator.loadLocal(itemVar);
            generator.checkClass(NumericValue.class);
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
            generator.invokeInstanceMethod(FocusIterator.class, "position");
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            generator.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);

            generator.ifZCmp(Opcodes.IFEQ, isZero.label());
            generator.push(false);
            generator.storeLocal(resultVar);
            generator.goTo(checkNoMoreItems); // returns false

            methodInfo.placeLabel(isZero);
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(checkNoMoreItems);

            // Items that are not numbers continue with the caller's next check.
            if (notNumeric != null) {
                methodInfo.placeLabel(notNumeric);
            }
        }
    }

    /**
     * Code to evaluate a predicate, when the item type of the predicate is string, at least in part
     * @param compiler the compiler
     * @param generator the bytecode generator
     * @param th the type hierarchy cache
     * @param predicateItemType the item type of the predicate
     */

    private void compileStringCheck(CompilerService compiler, Generator generator, TypeHierarchy th,
                           ItemType predicateItemType, LabelInfo checkNoMoreItems, int resultVar, int itemVar) {
        Affinity relToString = th.relationship(predicateItemType, BuiltInAtomicType.STRING);
        if (relToString == Affinity.DISJOINT) {
            // no action needed

        } else {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate: test string value");
            Label notString = null;
            if (relToString == Affinity.SAME_TYPE || relToString == Affinity.SUBSUMED_BY) {
                // no action needed
            } else {
                notString = new Label();
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(StringValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notString);
            }
            generator.loadLocal(itemVar);
            generator.checkClass(StringValue.class);
            // A string is true when it has at least one character, so isZeroLength is negated: "a"
            // gives true and "" gives false.
            generator.invokeInstanceMethod(StringValue.class, "isZeroLength");
            generator.not();
            generator.storeLocal(resultVar);
            generator.goTo(checkNoMoreItems);
            if (notString != null) {
                generator.mark(notString);
            }
        }
    }

    /**
     * Code to evaluate a predicate, when the item type of the predicate is a node
     * @param compiler the compiler
     * @param generator the bytecode generator
     * @param th the type hierarchy cache
     * @param predicateItemType the item type of the predicate
     */

    private void compileNodeCheck(CompilerService compiler, Generator generator, TypeHierarchy th,
                          ItemType predicateItemType, LabelInfo end, LabelInfo error, int resultVar, int itemVar) {
        // A type that is always a node makes the result true with no runtime test; a type that may
        // be a node tests the item and sends non-nodes to error; a type that can never be a node
        // emits nothing.
        Affinity r = th.relationship(predicateItemType, AnyNodeTest.getInstance());

        if (r == Affinity.SAME_TYPE || r == Affinity.SUBSUMED_BY) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): node exists");
            generator.push(true); // no need to test anything
            generator.storeLocal(resultVar);
            // Jumps to end rather than checkNoMoreItems, since further items do not matter once
            // the first one is a node.
            generator.goTo(end);
        } else if (r != Affinity.DISJOINT) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test node existence");
            generator.loadLocal(itemVar);
            generator.instanceOf(Type.getType(NodeInfo.class));
            generator.ifZCmp(Opcodes.IFEQ, error.label());
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(end);
        }
    }

    /**
     * Variant for an independent filter: it stores the first item's boolean value in resultVar
     * and, when oneOrMoreCheck is set, reports an error if seqItrVar yields a second item, e.g.
     * for (true(), false()).
     */
    private void compileBooleanCheck2( CompilerService compiler,
                                       Generator generator,
                                       TypeHierarchy th,
                                       ItemType predicateItemType,
                                       LabelInfo end,
                                       boolean oneOrMoreCheck,
                                       int seqItrVar,
                                       int resultVar,
                                       int itemVar){

                GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
                Affinity relToBoolean = th.relationship(predicateItemType, BuiltInAtomicType.BOOLEAN);
                if (relToBoolean == Affinity.DISJOINT) {
                    // no action needed

                } else {
                    LabelInfo  notBoolean = null;
                    visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test boolean value2");
                    // When the type is always boolean the value is read without an instance test,
                    // and the unconditional jump below means no later check runs after it.
                    if (relToBoolean == Affinity.SAME_TYPE || relToBoolean == Affinity.SUBSUMED_BY) {
                        generator.loadLocal(itemVar);
                        generator.checkClass(BooleanValue.class);
                        generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
                        generator.storeLocal(resultVar);
                    } else {
                        notBoolean = methodInfo.newLabel("notBoolean_compileBooleanCheck2");
                        generator.loadLocal(itemVar);
                        generator.ifNotInstance(BooleanValue.class, notBoolean);

                        generator.loadLocal(itemVar);
                        generator.checkClass(BooleanValue.class);
                        generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
                        generator.storeLocal(resultVar);
                    }
                    // The error path through ebvError is followed by the jump to end, so every
                    // path out of this check reaches end with the same stack.
                    if(oneOrMoreCheck) {
                        generator.loadLocal(seqItrVar);
                        generator.checkClass(SequenceIterator.class);
                        generator.invokeInstanceMethod(SequenceIterator.class, "next");
                        generator.ifNull(end.label());
                        generator.push("sequence of two or more items starting with a boolean value");
                        generator.invokeStaticMethod(ExpressionTool.class, "ebvError", String.class);
                    }
                    generator.goTo(end);

                    if (notBoolean != null) {
                        methodInfo.placeLabel(notBoolean);
                    }
                }
    }

    /**
     * Same pattern for strings: the result is true when the first item is a non-empty string, and
     * when oneOrMoreCheck is set a second item from seqItrVar leads to ebvError.
     */
    private void compileStringCheck2( CompilerService compiler,
                                      Generator generator,
                                      TypeHierarchy th,
                                      ItemType predicateItemType,
                                      LabelInfo end,
                                      boolean oneOrMoreCheck,
                                      int seqItrVar,
                                      int resultVar,
                                      int firstVar
                        ) {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Affinity relToString = th.relationship(predicateItemType, BuiltInAtomicType.STRING);
        if (relToString == Affinity.DISJOINT) {
            // no action needed

        } else {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate: test string value");
            LabelInfo notString = null;
            if (relToString == Affinity.SAME_TYPE || relToString == Affinity.SUBSUMED_BY) {
                // no action needed
            } else {
                notString = methodInfo.newLabel("notString_compileStringCheck2");
                generator.loadLocal(firstVar);
                generator.instanceOf(Type.getType(StringValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notString.label());
            }
            generator.loadLocal(firstVar);
            generator.checkClass(StringValue.class);
            generator.invokeInstanceMethod(StringValue.class, "isZeroLength");
            generator.not();
            generator.storeLocal(resultVar);

            if(oneOrMoreCheck) {
                generator.loadLocal(seqItrVar);
                generator.invokeInstanceMethod(SequenceIterator.class, "next");
                generator.ifNull(end.label());
                generator.push("sequence of two or more items starting with a string value");
                generator.invokeStaticMethod(ExpressionTool.class, "ebvError", String.class);
            }
            generator.goTo(end);

            if (notString != null) {
                methodInfo.placeLabel(notString);
            }

        }
    }
    /**
     * Sets resultVar true when the first item is a node; unlike compileNodeCheck, an item that is
     * not a node falls through to the following checks instead of raising an error.
     */
    private void compileNodeCheck2( CompilerService compiler,
                                    Generator generator,
                                    TypeHierarchy th,
                                    ItemType predicateItemType,
                                    LabelInfo end,
                                    int resultVar, int itemVar) {

        Affinity relToNode= th.relationship(predicateItemType, AnyNodeTest.getInstance());
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo  nextCheck =methodInfo.newLabel("nextcheck");

        if ( relToNode== Affinity.SAME_TYPE || relToNode == Affinity.SUBSUMED_BY) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): node exists");
            generator.push(true); // no need to test anything
            generator.storeLocal(resultVar);
            generator.goTo(end);
        } else if (relToNode != Affinity.DISJOINT) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test node existence");
            generator.loadLocal(itemVar);
            generator.ifNotInstance(NodeInfo.class, nextCheck);
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(end);
            // nextCheck is placed only on the path where the type may or may not be a node, so
            // items that are not nodes resume with the boolean check.
            methodInfo.placeLabel(nextCheck);
        }
    }

}
