package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Abstract superclass for compilation of constructor expressions that construct a single leaf node
 * with a string value computed from the content expression.
 */
public abstract class SimpleNodeConstructorCompiler extends ToPushCompiler {


    /**
     * Callback to fill in any code for adding a node name at the start of the node constructor; does nothing
     * unless overridden.
     *
     * @param compiler   the compiler context
     * @param expression the expression being compiled
     * @throws CannotCompileException if compilation fails. The compiler will
     * recover by generating interpretive code.
     */
    protected void compileNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
    }

    /**
     * Callback to fill in any code for checking the content string of the node; does nothing
     * unless overridden.
     *
     * @param compiler   the compiler context
     * @param expression the expression being compiled
     */
    protected void checkContent(CompilerService compiler, Expression expression) {
    }

    /**
     * Method which the subclass overrides to indicate that there will be no
     * node if the content expression is empty
     *
     * @param expr the node constructor expression
     * @return true if an empty sequence of content yields no node
     */

    protected boolean isNoNodeIfEmpty(Expression expr) {
        return false;
    }

    /**
     * Method which the subclass must override to generate code to do the actual node construction.
     *
     * @param compiler   the compiler context
     * @param expression the expression being compiled
     */
    protected abstract void pushNode(CompilerService compiler, Expression expression);

    /**
     * Method the subclass can override to indicate that the nodes it creates have a name
     *
     * @return false unless overridden
     */

    protected boolean isNamedNodeKind() {
        return false;
    }


    /**
     * Compile an expression in a way that pushes the result of evaluating the expression onto the evaluation stack.
     *
     * @param compiler   a service providing access to the relevant methods of the compiler
     * @param expression the expression being compiled
     * @throws CannotCompileException
     *          if compilation fails. The compiler will
     *          recover by generating interpretive code.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SimpleNodeConstructorCompiler-Push " + expression.getExpressionName());

        SimpleNodeConstructor simpleNode = (SimpleNodeConstructor) expression;

        // The outputter, then any name, then the content string are stacked in this order, beneath
        // one another, when pushNode generates its code.
        compiler.generateGetOutputter();
        compileNodeName(compiler, expression);

        Expression content = simpleNode.getSelect();
        visitAnnotation(compiler, "SimpleNodeConstructor-Push-content");
        // With RETURN_NULL, an empty content sequence arrives as null, which the check below tells
        // apart from a zero-length string.
        compiler.compileToPrimitive(content, CharSequence.class, OnEmpty.RETURN_NULL);
        LabelInfo done = null;

        // The null test is generated only when the content can be empty.
        if (Cardinality.allowsZero(content.getCardinality())) {
            LabelInfo notNull = methodInfo.newLabel("simpleNodeNotNull");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            if (isNoNodeIfEmpty(expression)) {
                // empty content: no node is constructed
                done = methodInfo.newLabel("doneSimpleNode");
                // The first pop removed the null; this one discards the further stack entry below
                // it. checkContent and pushNode are then skipped.
                ga.pop();
                ga.goTo(done);
            } else {
                // Empty content still yields a node, with a zero-length string value.
                ga.push("");
            }
            methodInfo.placeLabel(notNull);
        }
        checkContent(compiler, expression);
        this.pushNode(compiler, expression);

        // done exists only when empty content may skip node construction.
        if (done != null) {
            methodInfo.placeLabel(done);
        }

    }

    /**
     * Compile an expression to an item
     *
     * @param compiler   a service providing access to the relevant methods of the compiler
     * @param expression the expression being compiled
     * @throws com.welromex.ee.bytecode.util.CannotCompileException if compilation fails. The compiler will
     *                                                              recover by generating interpretive code.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SimpleNodeConstructorCompiler-Push");

        SimpleNodeConstructor simpleNode = (SimpleNodeConstructor) expression;

        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        // construct an orphan node of the required kind

        ga.newInstance(Orphan.class);
        // Each dup keeps the Orphan on the stack, since every setter consumes its receiver. The
        // Orphan is the item left at the end.
        ga.dup();
        allocateStatic(compiler, config);
        ga.invokeConstructor(Orphan.class, Configuration.class);

        ga.dup();
        // The node kind is the primitive type of the constructor's item type, narrowed to short
        // for setNodeKind.
        ga.push((short) simpleNode.getItemType().getPrimitiveType());
        ga.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);

        if (isNamedNodeKind()) {
            ga.dup();

            ga.newInstance(FingerprintedQName.class);
            ga.dup();
            compileNodeName(compiler, expression);
            // compileNodeName must push exactly one string here. The two push/swap pairs turn
            // [name] into ("", "", name) as the three constructor arguments.
            ga.push("");
            ga.swap();
            ga.push("");
            ga.swap();
            ga.invokeConstructor(FingerprintedQName.class, String.class, String.class, String.class);
            ga.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);

        }

        ga.dup();

        Expression content = simpleNode.getSelect();
        // Unlike compileToPush, empty content becomes a zero-length string here. So a node is
        // always created, whatever isNoNodeIfEmpty returns.
        compiler.compileToPrimitive(content, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);

        // checkContent runs with the content string on top of the stack, before setStringValue
        // consumes it.
        checkContent(compiler, expression);

        ga.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);
    }
}
