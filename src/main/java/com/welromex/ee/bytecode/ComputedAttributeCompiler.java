package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComputedAttribute;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

/**
 * Compiler for an attribute constructor whose name is computed (xsl:attribute, or a computed
 * attribute constructor in XQuery). The name is evaluated at run time by the instruction, and then
 * the attribute is written as for an attribute with a fixed name, with the same validation code.
 */
public class ComputedAttributeCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        ComputedAttribute instr = (ComputedAttribute) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);

        // stack: outputter, nodeName, type, value
        compiler.generateGetOutputter();
        // The instruction itself is pushed as the target of evaluateNodeName().
        allocateStatic(compiler, instr);
        ga.checkClass(ComputedAttribute.class);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(ComputedAttribute.class, "evaluateNodeName", XPathContext.class);
        int nodeNameVar = methodInfo.allocateLocal(NodeName.class);
        // The name is both left on the stack for attribute() and kept in a local for the xml:id
        // test after validation.
        ga.dup();
        ga.storeLocal(nodeNameVar);
        if (instr.getSchemaType() != null) {
            allocateStatic(compiler, instr.getSchemaType());
            ga.checkClass(SimpleType.class);
        } else {
            // Without a schema type, the attribute is written as xs:untypedAtomic.
            ga.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
        }
        // An empty select gives the zero-length string as the attribute value.
        compiler.compileToPrimitive(instr.getSelect(), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        FixedAttributeCompiler.generateAttributeValidationPushCode(compiler, instr, null, nodeNameVar);

        // the value of xml:id (fingerprint 388) has its whitespace collapsed
        LabelInfo notXmlId = methodInfo.newLabel("notXmlId");
        // The test works on the name kept aside, so the value produced by the validation code
        // stays on top of the stack.
        ga.loadLocal(nodeNameVar);
        ga.invokeInstanceMethod(NodeName.class, "getFingerprint");
        ga.push(388);
        ga.ifICmp(Generator.NE, notXmlId.label());
        // Only the value is changed; the outputter, name and type below it are untouched.
        ga.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);
        methodInfo.placeLabel(notXmlId);
        methodInfo.releaseLocal(nodeNameVar);

        // The location and options complete the argument list of attribute(), after outputter,
        // name, type and value.
        allocateStatic(compiler, expression.getLocation());
        ga.checkClass(Location.class);
        ga.push(instr.getOptions());
        ga.invokeInstanceMethod(Outputter.class, "attribute", NodeName.class, SimpleType.class, CharSequence.class,
                Location.class, int.class);
    }

    /**
     * Builds a parentless attribute node, with the name evaluated at run time, validated as for
     * an attribute with a fixed name. The node is left on the stack.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        ComputedAttribute instr = (ComputedAttribute) expression;
        Generator ga = compiler.getCurrentGenerator();
        // The Orphan is duplicated before each setter, since each call consumes its target; one
        // reference remains at the end for validation and as the result.
        ga.newInstance(Orphan.class);
        ga.dup();
        allocateStatic(compiler, compiler.getConfiguration());
        ga.invokeConstructor(Orphan.class, Configuration.class);

        ga.dup();
        // setNodeKind takes a short, so the node kind is pushed as one.
        ga.push((short) Type.ATTRIBUTE);
        ga.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);

        ga.dup();
        allocateStatic(compiler, instr);
        ga.checkClass(ComputedAttribute.class);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(ComputedAttribute.class, "evaluateNodeName", XPathContext.class);
        ga.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);

        ga.dup();
        // As in push mode, an empty select gives a zero-length string value.
        compiler.compileToPrimitive(instr.getSelect(), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        ga.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);

        FixedAttributeCompiler.validateOrphanAttribute(compiler, instr);
    }
}
