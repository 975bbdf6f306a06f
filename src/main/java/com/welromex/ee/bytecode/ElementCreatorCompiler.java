/*
 * Generates bytecode that pushes a constructed element to the current Outputter, for both fixed
 * and computed element forms. The code saves the outputter in locals and, unless types are
 * preserved, swaps in an element validator from the Configuration. It sets a system ID if one is
 * missing, emits startElement, and compiles namespace nodes and content with outVar as the current
 * outputter before emitting endElement. Subclasses supply the node name, namespace output and
 * identifyExpression. addTypeStripper is a separate static helper that registers a new current
 * outputter, which strips type annotations when the existing one uses them.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.validate.SkipValidator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * Abstract compiler for element constructors: used for both fixed and computed forms.
 */
public abstract class ElementCreatorCompiler extends ToPushCompiler {

    /**
     * Compile the expression so that is writes its result to the current Outputter
     *
     * @param compiler   encapsulates the byte code generation mechanism
     * @param expression the expression to be compiled
     * @throws CannotCompileException
     *          if the compilation is not possible for some reason
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        identifyExpression(compiler, expression, "push");
        visitAnnotation(compiler, "ElementCreator-push");
        visitLineNumber(compiler, ga, expression);

        ElementCreator elementCreator = (ElementCreator)expression;
        // Validation.PRESERVE gives xs:anyType as the element annotation; any other value gives
        // xs:untyped.
        SchemaType typeCode = (elementCreator.getValidationAction() == Validation.PRESERVE ?
                AnyType.getInstance() : Untyped.getInstance());

        // Holds -1 until the validation branch stores the computed node name; at 388 the value -1
        // means the name is pushed afresh.
        int nodeNameVar = -1;
        // outVar and elemOutVar both start as the current Outputter. startElement, endElement and
        // the content write through outVar, and the system-ID check uses elemOutVar; the
        // validation branch may replace either one.
        int outVar = methodInfo.allocateLocal(Outputter.class);
        compiler.generateGetOutputter();
        ga.storeLocal(outVar);
        int elemOutVar = methodInfo.allocateLocal(Receiver.class);
        compiler.generateGetOutputter();
        ga.storeLocal(elemOutVar);

        if (!elementCreator.isPreservingTypes()) {
            // obtain an element validator that writes to the current Outputter
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
            compiler.generateGetOutputter();
            // The operand stack is now Configuration, Outputter, and then the new ParseOptions
            // built from the static validation options; these become the receiver and first two
            // arguments of getElementValidator.
            ga.newInstance(ParseOptions.class);
            ga.dup();
            allocateStatic(compiler, elementCreator.getValidationOptions());
            ga.invokeConstructor(ParseOptions.class, ParseOptions.class);

            ga.dup();
            // The node name is evaluated once here and kept in nodeNameVar, so startElement reuses
            // it rather than running pushNodeName a second time.
            pushNodeName(compiler, elementCreator);
            nodeNameVar = methodInfo.allocateLocal(NodeName.class);
            ga.dup();
            ga.storeLocal(nodeNameVar);
            ga.invokeInstanceMethod(NodeName.class, "getStructuredQName");
            // setTopLevelElement consumes the duplicated ParseOptions and the QName, which leaves
            // the original ParseOptions in place as an argument.
            ga.invokeInstanceMethod(ParseOptions.class, "setTopLevelElement", StructuredQName.class);

            allocateStatic(compiler, expression.getLocation());
            ga.invokeInstanceMethod(
                    Configuration.class, "getElementValidator",
                    Receiver.class, ParseOptions.class, Location.class);
            int validatorVar = methodInfo.allocateLocal(Receiver.class);
            ga.storeLocal(validatorVar);

            // if the validator differs from the current receiver, write through a new ComplexContentOutputter
            ga.loadLocal(validatorVar);
            ga.loadLocal(elemOutVar);
            LabelInfo sameReceiver = methodInfo.newLabel("sameReceiver");
            // Jumps when the validator is the very same object as the current outputter, leaving
            // outVar unchanged; otherwise outVar becomes a new ComplexContentOutputter over the
            // validator.
            ga.ifSameObject(sameReceiver);
            ga.newInstance(ComplexContentOutputter.class);
            ga.dup();
            ga.loadLocal(validatorVar);
            ga.invokeConstructor(ComplexContentOutputter.class, Receiver.class);
            ga.storeLocal(outVar);

            methodInfo.placeLabel(sameReceiver);

            // In this branch elemOutVar always becomes the validator, so the system-ID check below
            // applies to it.
            ga.loadLocal(validatorVar);
            ga.storeLocal(elemOutVar);
            methodInfo.releaseLocal(validatorVar);
        }

        // If the receiver has no systemId, set it to the static base URI of the element
        LabelInfo nonNullSystemId = methodInfo.newLabel("nonNullSystemId");
        // The check is only generated when a static base URI exists; at run time setSystemId runs
        // only if getSystemId returned null.
        if (elementCreator.getStaticBaseURIString() != null) {
            ga.loadLocal(elemOutVar);
            ga.invokeInstanceMethod(Receiver.class, "getSystemId");
            ga.ifNonNull(nonNullSystemId.label());
            visitAnnotation(compiler, "ElementCreator-setting system ID to " + elementCreator.getStaticBaseURIString());
            ga.loadLocal(elemOutVar);
            ga.push(elementCreator.getStaticBaseURIString());
            ga.invokeInstanceMethod(Receiver.class, "setSystemId", String.class);
            methodInfo.placeLabel(nonNullSystemId);
        }

        // Evaluate the content of the new element, sending the content to the current Outputter

        Expression content = elementCreator.getContentExpression();

        Location locationId = expression.getLocation();

        // Each condition adds its own bit. For example, if neither bequeathing to children nor
        // inheriting from the parent is set, properties is 128 | 0x10000 = 65664.
        boolean disinherit = !elementCreator.isBequeathNamespacesToChildren();
        int properties = disinherit ? 128 : 0;
        if (!elementCreator.isInheritNamespacesFromParent()) {
            properties |= 0x10000;
        }


        // The pushes follow the startElement(NodeName, SchemaType, Location, int) signature, with
        // outVar as the target.
        ga.loadLocal(outVar);
        if (nodeNameVar == -1) {
            pushNodeName(compiler, elementCreator);
        } else {
            ga.loadLocal(nodeNameVar);
        }
        allocateStatic(compiler, typeCode);
        allocateStatic(compiler, locationId);
        ga.push(properties);
        ga.invokeInstanceMethod(Outputter.class, "startElement",
                                NodeName.class, SchemaType.class, Location.class, Integer.TYPE );

        // Namespace nodes and content are compiled with outVar as the current outputter, so they
        // pass through any validator wrapper. The pop at 407 restores the previous outputter
        // before endElement.
        methodInfo.pushOutputterInfo(outVar);

        outputNamespaceNodes(compiler, elementCreator);

        // Content that is a literal empty sequence generates no code.
        if (!Literal.isEmptySequence(content)) {
            compiler.compileToPush(content);
        }

        methodInfo.popOutputterInfo();

        ga.loadLocal(outVar);
        ga.invokeInstanceMethod(Outputter.class, "endElement");

        methodInfo.releaseLocal(nodeNameVar);
    }


    /**
     * Subclasses override this to emit namespace nodes after startElement; the base version emits
     * nothing.
     */
    protected void outputNamespaceNodes(CompilerService compiler, Expression elementCreator) {
        // default implementation is not to output namespace nodes at all
    }

    /**
     * Must leave one NodeName on the operand stack, because the callers at 329 and 389 use it
     * straight away.
     */
    protected abstract void pushNodeName(CompilerService compiler, Expression elementCreator) throws CannotCompileException;

    /**
     * Generate a Receiver to do type-stripping if needed. This may be an identity operation
     */

    protected static void addTypeStripper(CompilerService compiler) {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo noStripNeeded = methodInfo.newLabel("noStripNeeded");
        LabelInfo returnReceiver = methodInfo.newLabel("returnReceiver");
        compiler.generateGetOutputter();
        ga.invokeInstanceMethod(Outputter.class, "usesTypeAnnotations");
        // If the outputter does not use type annotations, the code jumps ahead and the current
        // outputter itself is used.
        ga.ifFalse(noStripNeeded);

            // The nested newInstance/dup pairs make the inner constructors run first, giving
            // ComplexContentOutputter(TreeReceiver(SkipValidator(current outputter))).
            ga.newInstance(ComplexContentOutputter.class);
            ga.dup();
            ga.newInstance(TreeReceiver.class);
            ga.dup();
            ga.newInstance(SkipValidator.class);
            ga.dup();
            compiler.generateGetOutputter();
            ga.invokeConstructor(SkipValidator.class, Receiver.class);
            ga.invokeConstructor(TreeReceiver.class, Receiver.class);
            ga.invokeConstructor(ComplexContentOutputter.class, Receiver.class);
            ga.goTo(returnReceiver);

        methodInfo.placeLabel(noStripNeeded);
            compiler.generateGetOutputter();
        // Both paths reach this point with exactly one receiver on the stack, and
        // pushNewOutputterInfo makes it the current outputter; nothing in this method pops it.
        methodInfo.placeLabel(returnReceiver);

        compiler.pushNewOutputterInfo(ga);

    }


    /**
     * Let the subclass do any operations on the implicitly compiled expression
     */
    public abstract void identifyExpression(CompilerService compiler, Expression expression, String mode);


}
