/*
 * Generates bytecode that builds a parentless text node from the string value of a value-of select
 * expression, or leaves null when the select is empty and no node is wanted. compileToItem first
 * puts the select's string into a CharSequence local, then constructs an Orphan, makes it a text
 * node with that value and leaves it on the stack. pushNode emits a call that writes the text to
 * an Outputter instead.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for compiling a value-of (xsl:text or text constructor)
 */
public class ValueOfCompiler extends SimpleNodeConstructorCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        ValueOf inst = (ValueOf)expression;
        Expression select = inst.getSelect();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ValueOfCompiler");
        LabelInfo notnullValOf = mi.newLabel("notNullValOf");
        LabelInfo doneValOf = mi.newLabel("doneValOf");
        LabelInfo endValOf = mi.newLabel("endValOf");
        int valueLocal = mi.allocateLocal(CharSequence.class);
        // The direct primitive compile needs both a string type and a cardinality that excludes
        // empty; in every other case the item is evaluated and may be null.
        if (th.isSubType(select.getItemType(), BuiltInAtomicType.STRING) && !Cardinality.allowsZero(select.getCardinality())) {
            // We have a single string value
            compiler.compileToPrimitive(select, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            generator.storeLocal(valueLocal);
        } else {
            compiler.compileToItem(select);
            // If the select may be empty, either return no node at all or use a zero-length string
            if (Cardinality.allowsZero(select.getCardinality())) {
                // dup keeps the item on the stack for getStringValueCS, while ifNonNull consumes
                // only the copy.
                generator.dup();
                generator.ifNonNull(notnullValOf.label());
                // Drop the dup null value - we'd generate an NPE next
                generator.pop();
                // With noNodeIfEmpty, null is pushed and control skips node construction to
                // endValOf; otherwise an empty text node is built from "".
                if (inst.isNoNodeIfEmpty()) {
                    generator.pushNull();
                    generator.goTo(endValOf);
                } else {
                    generator.push("");
                    generator.storeLocal(valueLocal);
                    generator.goTo(doneValOf);
                }
                mi.placeLabel(notnullValOf);
            }
            // A non-empty item is on the stack
            visitLineNumber(compiler, generator, expression);
            generator.invokeInstanceMethod(Item.class, "getStringValueCS");
            generator.storeLocal(valueLocal);
            mi.placeLabel(doneValOf);
        }

        // Construct the text node as an Orphan
        generator.newInstance(Type.getType(Orphan.class));

        // dup keeps one reference after invokeConstructor consumes the other; the Orphan is given
        // the configuration from the run-time context.
        generator.dup();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        generator.invokeConstructor(Orphan.class, Configuration.class);

        int orphanLocal = mi.allocateLocal(Orphan.class); // This local is for the new Orphan (to avoid stack-manipulation nastiness)
        generator.storeLocal(orphanLocal);

        generator.loadLocal(orphanLocal);
        // The short parameter receives the pushed int directly in bytecode.
        generator.push(net.sf.saxon.type.Type.TEXT);
        generator.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);

        generator.loadLocal(orphanLocal);
        generator.loadLocal(valueLocal);
        generator.invokeInstanceMethod     (Orphan.class, "setStringValue", CharSequence.class);
        generator.loadLocal(orphanLocal);
        // Both paths meet here with one reference on the stack: the new Orphan, or null in the
        // empty case.
        mi.placeLabel(endValOf);
        mi.releaseLocal(valueLocal);
        mi.releaseLocal(orphanLocal);
    }

    protected boolean isNoNodeIfEmpty(Expression expr) {
        // The cast assumes that only ValueOf expressions reach this compiler.
        return ((ValueOf)expr).isNoNodeIfEmpty();
    }

    protected void pushNode(CompilerService compiler, Expression expression) {
        ValueOf inst = (ValueOf)expression;
        Generator generator = compiler.getCurrentGenerator();
        allocateStatic(compiler, inst.getLocation());
        generator.push(inst.getOptions());
        // Only the location and the options are pushed here, so the Outputter receiver and the
        // text value must already be on the operand stack for this characters call.
        generator.invokeInstanceMethod(Outputter.class, "characters", CharSequence.class, Location.class, int.class);
    }



}
