/*
 * Compiles an XPath for expression either as a push loop or as code that yields an iterator. The
 * push form binds each input item to the range variable's slot in the dynamic context and runs the
 * compiled action inline. The iterator form picks a shape from static cardinalities: a single null
 * test when the input holds at most one item, or a MappingIterator or ItemMappingIterator driven
 * by a generated helper class whose method binds the variable and evaluates the action. Helper
 * classes are cached per expression, and each run creates an instance and gives it the current
 * context through setContext.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.ForItemMappingAction;
import com.welromex.ee.bytecode.map.ForSequenceMappingAction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.Method;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a "for" expression
 */
public class ForExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression instruction)
                throws CannotCompileException {
        Expression sequence = ((ForExpression)instruction).getSequence();
        Expression action = ((ForExpression)instruction).getAction();
        int slotNum = ((ForExpression)instruction).getLocalSlotNumber();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ForExpression-push");

        // The input iterator is kept in a local so every pass of the loop can fetch the next item
        // from it.
        compiler.compileToIterator(sequence);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);

        LabelInfo done = methodInfo.newLabel("doneFor");
        // The loop label sits before next(), so each jump back fetches a fresh item.
        LabelInfo loop = methodInfo.placeNewLabel("loopFor");

        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next"); // value on stack
            // The copy is consumed by ifNull; at loop exit the remaining copy is the null that
            // ended the loop, popped after the done label.
            generator.dup();
            generator.ifNull(done.label());
            compiler.generateGetContext();
            generator.swap(); // stack now is (...) ctx value
            generator.push(slotNum);
            generator.swap(); // stack now is (...) ctx id value
            generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            // The stack at the jump back must match the loop head, so the compiled action must
            // leave the operand stack as it found it.
            compiler.compileToPush(action);
            generator.goTo(loop);
        methodInfo.placeLabel(done);
        generator.pop();
        // The iterator slot is freed only after the loop, since every pass reads it.
        methodInfo.releaseLocal(iterVar);

    }


	@Override
    public void compileToIterator(CompilerService compiler,
                                  Expression instruction) throws CannotCompileException {
		Expression sequence = ((ForExpression)instruction).getSequence();
		Expression action = ((ForExpression)instruction).getAction();

        visitAnnotation(compiler, "Forexpression-itr");

	    Generator generator = compiler.getCurrentGenerator();
	    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		int localSlotNum = ((ForExpression)instruction).getLocalSlotNumber();

        if (!Cardinality.allowsMany(sequence.getCardinality())) {
			// at most one item in the sequence.  Test this by compiling the sequence
			// as an Item and ensuring we don't get null
			compiler.compileToItem(sequence);
			// The copy is tested for null; the original is bound to the variable when an item
			// exists and discarded otherwise.
			generator.dup();
			LabelInfo nullLabel = methodInfo.newLabel("nullLabel");
			LabelInfo endLabel = methodInfo.newLabel("endLabel");
			generator.ifNull(nullLabel.label());
			compiler.generateGetContext();
			generator.swap(); // stack now is (...) ctx value
			int slotNumber = ((ForExpression)instruction).getLocalSlotNumber();
	        generator.push(slotNumber);
			generator.swap(); // stack now is (...) ctx id value
			generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
			// With a single binding, the action's iterator is the whole result.
			compiler.compileToIterator(action);
	        generator.goTo(endLabel);
	        // With no item, the null is dropped and the empty iterator is pushed, so both paths
	        // leave exactly one iterator.
	        methodInfo.placeLabel(nullLabel);
			generator.pop();
			allocateStatic(compiler, EmptyIterator.emptyIterator());
	        methodInfo.placeLabel(endLabel);
            
        } else if (Cardinality.allowsMany(action.getCardinality())) {

			// :: Generate a class that extends ForSequenceMappingAction.
			// :: If we have already processed this expression, reuse the previous class

            generator.newInstance(MappingIterator.class);
            // The action may yield many items per input item, so each item maps to an iterator.
            // The two copies serve as constructor receiver and result, with the input iterator and
            // the mapping action pushed as arguments.
            generator.dup();
    
            compiler.compileToIterator(sequence);
			
			// The generated class is cached per expression, so compiling the same expression again
			// reuses it instead of generating another class.
			Class mappingActionClass = compiler.getCompiledClass(instruction);
			if(mappingActionClass == null){
				mappingActionClass = ForExpressionCompiler.generateSequenceMappingAction(
						compiler, (ForExpression)instruction, action, localSlotNum);
				compiler.setCompiledClass(instruction,  mappingActionClass);
			}
			
			allocateStatic(compiler, mappingActionClass);
			// Instantiated at run time on each evaluation, so each evaluation gets its own
			// instance holding its own context.
			generator.invokeInstanceMethod(Class.class, "newInstance");
			generator.checkClass(ForSequenceMappingAction.class);
			// cast the result on the top of the stack to (ForSequenceMappingAction)
        	generator.dup();
        	// The dup keeps the action for the constructor after setContext consumes one
        	// reference.
        	compiler.generateGetContext();
        	generator.invokeInstanceMethod(ForSequenceMappingAction.class, "setContext", XPathContext.class);
            generator.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);
        } else {

			// :: Generate a class that extends ForItemMappingAction
			// :: If we have already processed this expression, reuse the previous class

	        generator.newInstance(ItemMappingIterator.class);
	        // Used when the action yields at most one item, so mapItem returns one item or null
	        // per input item.
	        generator.dup();
    
            compiler.compileToIterator(sequence);

			Class mappingActionClass = compiler.getCompiledClass(instruction);
			if(mappingActionClass == null){
				mappingActionClass = generateItemMappingAction(
							compiler, (ForExpression)instruction, action, localSlotNum);
				compiler.setCompiledClass(instruction, mappingActionClass);
			}
			
			allocateStatic(compiler, mappingActionClass);
			generator.invokeInstanceMethod(Class.class, "newInstance");
			generator.checkClass(ForItemMappingAction.class);
	    	generator.dup();
			compiler.generateGetContext();
			generator.invokeInstanceMethod(ForItemMappingAction.class, "setContext", XPathContext.class);

	        // True only when the action can never be empty: exactly-one gives true, zero-or-one
	        // gives false.
	        generator.push(!Cardinality.allowsZero(action.getCardinality()));
			generator.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, boolean.class);
			
        }
    }

	public static Class generateSequenceMappingAction(CompilerService compiler,
			ForExpression instruction, Expression action, int slotNumber) throws CannotCompileException {
		
		compiler.checkMaxClassesLimit();

	    ClassWriter classWriter = new ClassWriter(compiler.getFlags());
	    ClassVisitor classVisitor = classWriter;

        String className = "gen_ForSequenceMappingAction_line" + instruction.getLocation().getLineNumber() + "_" + CompilerService.getUniqueNumber();
	    classVisitor = compiler.makeAnnotatedTraceClassVisitor(classVisitor, className);
        classVisitor.visitSource(instruction.getLocation().getSystemId(), null);

	    classVisitor.visit(Opcodes.V1_5,
                Opcodes.ACC_PUBLIC,
                className,
                null,
                "com/welromex/ee/bytecode/map/ForSequenceMappingAction",
                new String[0]);

        // Makes the new class the compile target, so code compiled for the action lands in it
        // until the matching pop.
        compiler.pushNewClassInfo(className, ForSequenceMappingAction.class, classWriter);

	    ///////////////////////////////////////////////////////////////////////////////////////
	    // .method public <init>()V
	    ///////////////////////////////////////////////////////////////////////////////////////
	    Method method = Method.getMethod("void <init> ()");
	    // A no-argument constructor that only calls the superclass constructor, as the
	    // Class.newInstance call in the caller requires.
	    Generator generator = new Generator(Opcodes.ACC_PUBLIC, method, false, classVisitor);
		generator.loadThis();
	    generator.invokeConstructor(Type.getType(ForSequenceMappingAction.class), method);
	    generator.returnValue();
	    generator.endMethod();

	    ///////////////////////////////////////////////////////////////////////////////////////
	    // .method public map()
	    ///////////////////////////////////////////////////////////////////////////////////////
	    method = Method.getMethod("net.sf.saxon.om.SequenceIterator map(net.sf.saxon.om.Item)");
	    generator = new Generator(Opcodes.ACC_PUBLIC, method, true, classVisitor);

	    int contextVar = generator.newLocal(XPathContext.class);
	    compiler.pushNewMethodInfo(generator, false, contextVar, -1);
	    visitLineNumber(compiler, generator, instruction);

	    // Pushes the context field filled by setContext before initNewMethod; the code after it
	    // reads the context from contextVar.
	    generator.loadThis();
	    generator.getField(
	    		Type.getType(ForSequenceMappingAction.class),
	    		"context", Type.getType(XPathContext.class));
        compiler.initNewMethod(generator, false);

        generator.loadLocal(contextVar); // stack now is (...) ctx 
	    generator.push(slotNumber);
        // Argument 0 is the current input item, stored in the range variable's slot before the
        // action runs.
        generator.loadArg(0); 
        generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        
		compiler.compileToIterator(action);
	    generator.returnValue();
	    generator.endMethod();

		// Restores the enclosing method as the compile target; it pairs with the earlier
		// pushNewMethodInfo.
		compiler.popCurrentMethodInfo();

		classVisitor.visitEnd();

        // The finished class bytes are checked before loading, labelled with the source line for
        // diagnostics.
        verify(classWriter, "For expression at line " + instruction.getLocation().getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(classWriter, className);
	
	}
	
    private Class generateItemMappingAction(CompilerService compiler,
			ForExpression instruction, Expression action, int slotNumber) throws CannotCompileException {
		
		compiler.checkMaxClassesLimit();

	    ClassWriter classWriter = new ClassWriter(compiler.getFlags());
	    ClassVisitor classVisitor = classWriter;

        int lineNumber = instruction.getLocation().getLineNumber();
        // A line of zero or below is written as 0, so an unknown line reported as -1 gives line0
        // in the name.
        String className = "gen_ForItemMappingAction_line" + (lineNumber > 0 ? lineNumber : 0) + "_" + CompilerService.getUniqueNumber();
	    classVisitor = compiler.makeAnnotatedTraceClassVisitor(classVisitor, className);
        classVisitor.visitSource(instruction.getLocation().getSystemId(), null);

	    classVisitor.visit(Opcodes.V1_5,
                Opcodes.ACC_PUBLIC,
                className,
                null,
                "com/welromex/ee/bytecode/map/ForItemMappingAction",
                new String[0]);

        compiler.pushNewClassInfo(className, ForItemMappingAction.class, classWriter);

	    ///////////////////////////////////////////////////////////////////////////////////////
	    // .method public <init>()V
	    ///////////////////////////////////////////////////////////////////////////////////////
	    Method method = Method.getMethod("void <init> ()");
	    Generator generator = new Generator(Opcodes.ACC_PUBLIC, method, false, classVisitor);
		generator.loadThis();
	    generator.invokeConstructor(Type.getType(ForItemMappingAction.class), method);
	    generator.returnValue();
	    generator.endMethod();

	    ///////////////////////////////////////////////////////////////////////////////////////
	    // .method public mapItem()
	    ///////////////////////////////////////////////////////////////////////////////////////
	    method = Method.getMethod("net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item)");
	    generator = new Generator(Opcodes.ACC_PUBLIC, method, true, classVisitor);

	    int contextVar = generator.newLocal(XPathContext.class);
	    compiler.pushNewMethodInfo(generator, false, contextVar, -1);
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
	    visitLineNumber(compiler, generator, instruction);
	    
    	// A null argument only produces a diagnostic message; control reaches the binding either
    	// way.
    	LabelInfo itemNotNull = methodInfo.newLabel("itemNotNull");
    	generator.loadArg(0);
    	generator.ifNonNull(itemNotNull.label());
		generator.showMessage(compiler, "Item is null");
		methodInfo.placeLabel(itemNotNull);
		generator.showObjectVariable(compiler, "itemArg", 0);

	    generator.loadThis();
	    generator.getField(
	    		Type.getType(ForItemMappingAction.class),
	    		"context", Type.getType(XPathContext.class));
        compiler.initNewMethod(generator, false);

        generator.loadLocal(contextVar); // stack now is (...) ctx 
	    generator.push(slotNumber);
        generator.loadArg(0); 
        generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

		// The action compiled as a single item is the return value; a null result means this input
		// item contributes nothing.
		compiler.compileToItem(action);
		generator.showMessage(compiler, "Returning");
		generator.returnValue();
	    generator.endMethod();

		compiler.popCurrentMethodInfo();

		classVisitor.visitEnd();

        verify(classWriter, "For expression at line " + instruction.getLocation().getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(classWriter, className);
	
	}


}
