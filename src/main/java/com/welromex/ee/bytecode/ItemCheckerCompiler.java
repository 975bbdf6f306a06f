package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.iter.OneToOneMappingIterator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.Method;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Handle the bytecode generation of the class ItemChecker
 */
public class ItemCheckerCompiler extends ToIteratorCompiler {

    /**
     * Compile code to evaluate this expression in a context where a single item is required
     *
     * @param compiler the compiler service
     * @param expression the expression to be compiled
     */

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ItemChecker itemChecker = (ItemChecker) expression;
        Expression operand = itemChecker.getBaseExpression();
        compiler.compileToItem(operand);
        visitLineNumber(compiler, ga, expression);
        // now check if the item is of the right type
        boolean allowEmpty = Cardinality.allowsZero(operand.getCardinality());
        LabelInfo ok = null;
        // An empty operand shows up as null on the stack; jumping past the check leaves that null
        // as the result, so () passes through unchanged.
        if (allowEmpty) {
            // need to check for empty sequence separately; here, we allow () -> ()
            ok = methodInfo.newLabel("ok");
            // Keeps a copy for the null test because ifNull consumes the value it tests.
            ga.dup();
            ga.ifNull(ok.label());
        }
        ItemType requiredType = itemChecker.getRequiredType();
        RoleDiagnostic role = itemChecker.getRoleLocator();
        generateItemCheck(compiler, ga, requiredType, role, expression.getLocation());
        if (ok != null) {
            methodInfo.placeLabel(ok);
        }
    }

    /**
     * Compile code to evaluate this expression as an iterator
     *
     * @param compiler   the compiler service
     * @param expression the expression to be compiled
     */

    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "ItemCheckerCompiler");
        // The generated class is cached per expression, so repeated compilation of the same
        // ItemChecker reuses one iterator class instead of emitting a new one each time.
        Class checkingIterator = compiler.getCompiledClass(expression);
        if (checkingIterator == null) {
            checkingIterator = generateItemCheckingIterator(compiler, (ItemChecker) expression);
            compiler.setCompiledClass(expression, checkingIterator);
        }

        // allocate the iterator and set its parameters

        ExpressionCompiler.allocateStatic(compiler, checkingIterator);
        // Each evaluation needs its own iterator instance, since setSequence stores per-evaluation
        // state; the class object alone is shared.
        ga.invokeInstanceMethod(Class.class, "newInstance");
        ga.checkClass(OneToOneMappingIterator.class);
        // setSequence returns nothing, so this copy is what stays on the stack as the iterator
        // result.
        ga.dup();
        compiler.compileToIterator(((ItemChecker) expression).getBaseExpression());
        visitLineNumber(compiler, ga, expression);
        // The base iterator is compiled before the context is pushed, matching the argument order
        // of setSequence(SequenceIterator, XPathContext).
        compiler.generateGetContext();
        ga.invokeInstanceMethod(OneToOneMappingIterator.class, "setSequence", SequenceIterator.class, XPathContext.class);

    }

    /**
     * Generate an OneToOneMappingIterator to handle the operation
     * @param compiler the compiler service
     * @param expression the expression to be compiled. Specifically, an ItemChecker expression
     * @return  the compiled class that wraps the code in an iterator
     * @throws CannotCompileException if compilation fails
     */

    private Class generateItemCheckingIterator(CompilerService compiler, ItemChecker expression) throws CannotCompileException {
        // Every ItemChecker compiled as an iterator adds a class, so the limit is checked before
        // any class is generated.
        compiler.checkMaxClassesLimit();
        ItemType requiredType = expression.getRequiredType();
        RoleDiagnostic role = expression.getRoleLocator();

        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // The unique number keeps class names distinct when several checkers are compiled in one
        // configuration.
        String className = "ItemCheckingIterator_" + CompilerService.getUniqueNumber();
        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        cv.visitSource(expression.getLocation().getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "gen/" + className, null,
                 "com/welromex/ee/bytecode/iter/OneToOneMappingIterator", new String[0]);

        compiler.pushNewClassInfo("gen." + className, OneToOneMappingIterator.class, cw);

        // constructor

        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(OneToOneMappingIterator.class), m);
        ga.returnValue();
        ga.endMethod();

        // each class has a map() method

        m = Method.getMethod("net.sf.saxon.om.Item map(net.sf.saxon.om.Item)");
        ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);

        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar, -1);

        visitLineNumber(compiler, ga, expression);

        ga.loadThis();
        // map() has no context parameter; the context comes from the field set by setSequence and
        // is stored in contextVar by initNewMethod, so generated code that needs it reads the
        // local.
        ga.getField(Type.getType(OneToOneMappingIterator.class), "context", Type.getType(XPathContext.class));
        compiler.initNewMethod(ga, false);

        // The item to check is map's only argument; the check leaves it on the stack, so it
        // becomes map's return value unchanged.
        ga.loadArg(0);

        generateItemCheck(compiler, ga, requiredType, role, expression.getLocation());

        ga.returnValue();
        try {
            // A failure here is reported on the error stream but not rethrown; verification and
            // class creation still run afterwards.
            ga.endMethod();
        } catch (Exception err) {
            System.err.println("**** endMethod failed");
        }
        compiler.popCurrentMethodInfo();
        cv.visitEnd();
        verify(cw, "Item checker at line " + expression.getLocation().getLineNumber(), compiler.isDebugByteCode());
        return compiler.makeClass(cw, "gen." + className);

    }

    /**
     * Generate code to perform an item type check
     * @param compiler the compilation context
     * @param ga the code generator
     * @param requiredType the required item type
     * @param role information on the role being matched (for use in error messages)
     * @param locator provides the location of the expression for use in error messages
     */

    private void generateItemCheck(CompilerService compiler, Generator ga, ItemType requiredType,
                                   RoleDiagnostic role, SourceLocator locator) {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo ok = methodInfo.newLabel("ok");
        LabelInfo errorLab = null;
        ga.dup();
        // Leaves the original item under the test result, so after ifTrue jumps to ok the item is
        // still on the stack as the value of the expression, and the error path can still read it
        // for the message.
        if (requiredType == AnyNodeTest.getInstance()) {
            ga.instanceOf(Type.getType(NodeInfo.class));
        } else if (requiredType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            ga.instanceOf(Type.getType(AtomicValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.STRING)) {
            errorLab = methodInfo.newLabel("errorLab");
            ga.dup();
            ga.instanceOf(Type.getType(StringValue.class));
            // Stack is now item, bool(is StringValue), item; the swap brings the item copy to the
            // top so the second instanceOf works on it.
            ga.swap();
            // item is original item, boolean stack
            ga.instanceOf(Type.getType(UntypedAtomicValue.class));
            // item is original item, bool, bool stack
            ga.not();
            // Compares "is StringValue" with "is not UntypedAtomicValue": equal only when the item
            // is a StringValue and not untyped, which is the only case accepted. A failure jumps
            // straight to errorLab, skipping the shared ifTrue because no boolean is left for it.
            ga.ifICmp(Opcodes.IFEQ, ok.label());
            ga.goTo(errorLab);
        } else if (requiredType.equals(NumericType.getInstance())) {
            ga.instanceOf(Type.getType(NumericValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.DOUBLE)) {
            ga.instanceOf(Type.getType(DoubleValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.FLOAT)) {
            ga.instanceOf(Type.getType(FloatValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.INTEGER)) {
            ga.instanceOf(Type.getType(IntegerValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.BOOLEAN)) {
            ga.instanceOf(Type.getType(BooleanValue.class));
        } else {
            // Generalised cases
            // Now call the ItemType for an instance check
            ExpressionCompiler.allocateStatic(compiler, requiredType);
            // Stack goes from item, item, requiredType to item, requiredType, item, so the
            // receiver sits below the argument for matches(Item, TypeHierarchy).
            ga.swap();
            Configuration config = compiler.getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            allocateStatic(compiler, th);
            ga.invokeInstanceMethod(ItemType.class, "matches", Item.class, TypeHierarchy.class);
        }
        ga.ifTrue(ok);
        if (errorLab != null) {
            methodInfo.placeLabel(errorLab);
        }
        String msg = role.composeRequiredMessage(requiredType);
        // Keeps the offending item below its display name so the message gets the name and the
        // item stays on the stack.
        ga.dup();
        ga.invokeStaticMethod(net.sf.saxon.type.Type.class, "displayTypeName", Item.class);
        // The composed message is extended with a placeholder filled from the type name on the
        // stack, for example "...; actual type is xs:untypedAtomic".
        compiler.generateParameterizedDynamicError(new MessageTemplate(ga,
                                                                       msg + "; actual type is {$1}", -1),
                                                   role.getErrorCode(),
                                                   locator, true);
        // Both the success path and the dynamic-error path meet here with the item on top of the
        // stack.
        methodInfo.placeLabel(ok);
    }

}
