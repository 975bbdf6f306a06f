/*
 * Generates JVM bytecode for an attribute-creating instruction whose name is fixed at compile
 * time, in two forms: a push form that writes the attribute straight to the current Outputter, and
 * an item form that builds a parentless Orphan attribute node and leaves it on the operand stack.
 * Both forms compile the select expression to a CharSequence, with an empty sequence giving an
 * empty string. Both then emit validation code chosen at compile time: a fixed schema type, strict
 * or lax validation through the Configuration, or none. The two static helpers rely on the exact
 * operand stack their caller has built.
 */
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
import net.sf.saxon.expr.instruct.AttributeCreator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.ValidatingInstruction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * Compiler for the XSLT fixed-name attribute creator instruction (xsl:attribute with name supplied as
 * a literal or fixed result expression)
 */
public class FixedAttributeCompiler extends ToPushCompiler {

    /**
     * Builds the stack as outputter, name, annotation, value. The validation helper then checks or
     * retypes the value in place, and location and options are pushed as the last two arguments of
     * Outputter.attribute.
     */
    @Override
    public void compileToPush(CompilerService compiler,
                              Expression instruction) throws CannotCompileException {

        // the attribute value xsl:attribute name="x" select="(6+7)" generates the invocation:
        //      outputter.attribute(nodeName, type, value, locationId, properties)
        // where
        //      nodeName is the node name,
        //      type is the required type for validation (a SimpleType),
        //      value is the attribute value
        //      locationId is for diagnostics
        //      properties are the instruction's options
		final Generator generator = compiler.getCurrentGenerator();
		final GeneratedMethodInfo currentMethod = compiler.getCurrentMethod();
        FixedAttribute instr = (FixedAttribute) instruction;
        Expression content = instr.getSelect();
        visitLineNumber(compiler, generator, instruction);
		// -1 means no local variable holds the name; the validation helper reads that slot only
		// when it is given a null name.
		final int nodeNameVar = -1;
        // The name is fixed, so it is evaluated now without a dynamic context and embedded as a
        // static constant rather than computed at run time.
        NodeName nodeName = instr.evaluateNodeName(null);
        int options = instr.getOptions();
        Location locationId = instr.getLocation();
        // The outputter goes first because it is the receiver of the final attribute() call;
        // everything pushed after it becomes an argument.
        compiler.generateGetOutputter();
        allocateStatic(compiler, nodeName);
		SchemaType type = instr.getSchemaType();
        // A declared schema type becomes the annotation; without one the slot holds untypedAtomic,
        // which strict or lax validation may later replace.
        if (type != null) {
            allocateStatic(compiler, instr.getSchemaType());
        } else {
        	generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
        }

		compiler.compileToPrimitive(content, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);

        // Runs with the value on top and the annotation directly below it; it leaves the value on
        // top and, under strict or lax validation, puts the type the Configuration returns in the
        // annotation's place.
        generateAttributeValidationPushCode(compiler, instr, nodeName, nodeNameVar);
		// 388 is the fingerprint of xml:id, whose value has its whitespace collapsed
		if (nodeName.getFingerprint()==388) {
			// Runs after validation, so the check sees the value as computed and only the written
			// value is collapsed.
			generator.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);
		}
        allocateStatic(compiler, locationId);
        generator.push(options);
        visitAnnotation(compiler, "FixedAttributeCompiler - call attribute()");
        generator.invokeInstanceMethod(Outputter.class, "attribute", NodeName.class, SimpleType.class, CharSequence.class,
                                       Location.class, int.class);
    }

    /**
     * Precondition: the attribute value is on top of the stack, and in the strict/lax branch the
     * annotation sits directly beneath it, because that entry is replaced. On exit the value is
     * still on top. With a fixed type, validateContent yields null on success, so any non-null
     * result branches to an XTTE1540 error.
     */
    protected static void generateAttributeValidationPushCode(
			CompilerService compiler, final ValidatingInstruction instr,
			NodeName nodeName, int nodeNameVar) {

		final Generator generator = compiler.getCurrentGenerator();
		final GeneratedMethodInfo currentMethod = compiler.getCurrentMethod();

	    if (instr.getSchemaType() != null) {
        	// Stack: value, then value value, then value value type, then value type value, so the
        	// type is the receiver of validateContent and the lower copy survives the check.
        	generator.dup();
		    allocateStatic(compiler, instr.getSchemaType());
		    generator.swap();
		    allocateStatic(compiler, DummyNamespaceResolver.getInstance());
		    allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
		    generator.invokeInstanceMethod(
					SimpleType.class, "validateContent",
					CharSequence.class, NamespaceResolver.class, ConversionRules.class);
			LabelInfo valFail = currentMethod.newLabel("valFail");
			LabelInfo valSuccess  = currentMethod.newLabel("valSuccess");
			// ifNonNull consumes the result on both paths, leaving only the value on the stack.
			generator.ifNonNull(valFail.label());
			generator.goTo(valSuccess.label());
			currentMethod.placeLabel(valFail);
			compiler.generateDynamicError("Invalid attribute",
					"XTTE1540", ((Expression) instr).getLocation(), true);
			currentMethod.placeLabel(valSuccess);
			generator.showMessage(compiler, "Attribute validation succeeded");
		} else if (instr.getValidationAction() == Validation.STRICT ||
				instr.getValidationAction() == Validation.LAX) {
        	// Stack: value, value value, value config value, value config value name, value config
        	// qname value, then the action. That matches Configuration.validateAttribute(qname,
        	// value, action).
        	generator.dup();
		    allocateStatic(compiler, compiler.getConfiguration());
		    generator.swap();
            if (nodeName == null) {
		    	generator.loadLocal(nodeNameVar);
            } else {
		        allocateStatic(compiler, nodeName);
            }
		    generator.invokeInstanceMethod(NodeName.class, "getStructuredQName");
		    generator.swap();
		    generator.push(instr.getValidationAction());

			LabelInfo tryStart  = currentMethod.newLabel("L0");
			LabelInfo tryEnd  = currentMethod.newLabel("L1");
			LabelInfo catchHandler  = currentMethod.newLabel("L2");
			// The try range covers only the validateAttribute call, so only a ValidationException
			// from that call reaches the handler below.
			generator.visitTryCatchBlock(tryStart, tryEnd, catchHandler,
					"net/sf/saxon/type/ValidationException");
			currentMethod.placeLabel(tryStart);
		    generator.invokeInstanceMethod(Configuration.class, "validateAttribute",
		    		StructuredQName.class, CharSequence.class, int.class);
			currentMethod.placeLabel(tryEnd);

			// Trace with the push caller's stack outputter name annotation value result: dup_x2
			// gives outputter name result annotation value result. Then pop, swap and pop leave
			// outputter name result value, so the returned type replaces the annotation and the
			// value stays on top.
			generator.dupX2();
			generator.pop();
			generator.swap();
			generator.pop();
			LabelInfo end = currentMethod.newLabel("end");
			generator.goTo(end);

			// On entry to a handler the JVM clears the operand stack and pushes only the
			// exception, so the values the caller stacked are gone and this path must end in a
			// throw.
			currentMethod.placeLabel(catchHandler);
			// Catch prologue - exception is on stack
			generator.invokeStaticMethod(XPathException.class,
					"makeXPathException", Exception.class);
			// Each dup keeps the exception on the stack for the next call and for the final throw.
			generator.dup();
			// The code is fixed at compile time: XTTE1510 for strict validation, XTTE1515 for lax.
			generator.push(instr.getValidationAction()==Validation.STRICT ? "XTTE1510": "XTTE1515");
			generator.invokeInstanceMethod(XPathException.class, "maybeSetErrorCode", String.class);
			generator.dup();
			allocateStatic(compiler, ((Expression) instr).getLocation());
			generator.invokeInstanceMethod(XPathException.class, "maybeSetLocation", Location.class);
			generator.dup();
			generator.push(true);
			generator.invokeInstanceMethod(XPathException.class, "setIsTypeError",boolean.class);

			generator.throwException();
			currentMethod.placeLabel(end);

		}
	}

	private void pushNodeName(CompilerService compiler, Expression instruction) throws CannotCompileException {
        FixedAttribute instr = (FixedAttribute) instruction;
        NodeName fixedNodeName = instr.getAttributeName();
        allocateStatic(compiler, fixedNodeName);
    }

    /**
     * Leaves the new Orphan on the stack as the item result; the dup before each setter keeps that
     * reference after the call consumes its receiver.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression instruction) throws CannotCompileException {
        // The code we generate is the equivalent of
        // Orphan orphan = new Orphan(config);
        // orphan.setNodeKind(type);
        // orphan.setNodeName(nodeName);
        // orphan.setStringValue(value);
        // then validate the orphan node and set its type annotation
        // return orphan

        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo currentMethod = compiler.getCurrentMethod();

        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
		// configVar is a new local variable to hold the Configuration
    	int configVar = currentMethod.allocateLocal(Configuration.class);
        generator.storeLocal(configVar); // Cache reference to Configuration in local variable

        FixedAttribute instr = (FixedAttribute) instruction;
        Expression expr = instr.getSelect();

		// Create new Orphan object
        generator.newInstance(Orphan.class);
		generator.dup();
        allocateStatic(compiler, compiler.getConfiguration());
		generator.invokeConstructor(Orphan.class, Configuration.class);

		generator.dup();
		generator.push(Type.ATTRIBUTE);
		generator.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);

		generator.dup();
		pushNodeName(compiler, instruction);
		generator.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);

		generator.dup();
		compiler.compileToPrimitive(expr, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        generator.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);

        // Expects the Orphan on top and leaves it there, possibly with a type annotation set.
        validateOrphanAttribute(compiler, instr);
    }

    /**
     * Precondition: the Orphan attribute is on top of the stack, and every branch leaves it there.
     * A fixed namespace-sensitive type cannot be checked on a node with no parent, so that case
     * compiles only an XTTE1545 error.
     */
    static void validateOrphanAttribute(CompilerService compiler, AttributeCreator instr){

		final Generator generator = compiler.getCurrentGenerator();
		final GeneratedMethodInfo currentMethod = compiler.getCurrentMethod();

		if (instr.getSchemaType() != null) {
			if(instr.getSchemaType().isNamespaceSensitive()){
				compiler.generateDynamicError("Cannot validate a parentless attribute whose content" +
									" is namespace-sensitive", "XTTE1545", instr.getLocation(), true);
			} else {
	        	// Stack: orphan, orphan orphan, orphan string, orphan string type, orphan type
	        	// string; validateContent then takes the resolver and conversion rules and leaves
	        	// orphan result.
	        	generator.dup();
				generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");
			    allocateStatic(compiler, instr.getSchemaType());
			    generator.swap();
			    allocateStatic(compiler, DummyNamespaceResolver.getInstance());
			    allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
			    generator.invokeInstanceMethod(
						SimpleType.class, "validateContent",
						CharSequence.class, NamespaceResolver.class, ConversionRules.class);
				LabelInfo valFail = currentMethod.newLabel("valFail");

				LabelInfo valSuccess  = currentMethod.newLabel("valSuccess");
				generator.ifNonNull(valFail.label());
				generator.goTo(valSuccess.label());
				currentMethod.placeLabel(valFail);
				compiler.generateDynamicError("Invalid attribute",
						"XTTE1540", instr.getLocation(), true);
				currentMethod.placeLabel(valSuccess);
				generator.showMessage(compiler, "Attribute validation succeeded");
		        // Only reached after validation succeeds, so the fixed type is recorded on the
		        // node.
		        generator.dup();
				allocateStatic(compiler, instr.getSchemaType());
				generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
			}
		} else {
			if(instr.getValidationAction() == Validation.STRICT || instr.getValidationAction() == Validation.LAX){
				// Stack: orphan, three copies, then orphan orphan config orphan, then orphan
				// orphan config orphan orphan. That becomes orphan orphan config nameCode string
				// action. validateAttribute leaves orphan orphan type, and setTypeAnnotation
				// leaves the orphan.
				generator.dup();
				generator.dup();
	            allocateStatic(compiler, compiler.getConfiguration());
	            generator.swap();
	            generator.dup();
	            generator.invokeInstanceMethod(NodeInfo.class, "getNameCode");
	            generator.swap();
	            generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");
	            generator.push(instr.getValidationAction());
	            // This overload takes an int name code, and with no try block here any exception
	            // it raises propagates unchanged from the generated method.
	            generator.invokeInstanceMethod(Configuration.class, "validateAttribute", int.class, CharSequence.class, int.class);
	            generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
			}else{
				generator.dup();
				if (instr.getSchemaType() != null) {
	                allocateStatic(compiler, instr.getSchemaType());
	            } else {
	            	generator.pushNull();
	            }
				generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
			}
		}
	}
}
