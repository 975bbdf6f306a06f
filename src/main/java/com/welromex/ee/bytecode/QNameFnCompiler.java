/*
 * Generates bytecode for a two-argument fn:QName call, leaving the resulting QNameValue on the
 * operand stack at the end label. The first argument becomes a URI string, or null when it is
 * empty. The second is split into a prefix and a local part, and a non-empty prefix must be a
 * valid NCName. An invalid prefix, or a QNameException raised while building the name, becomes a
 * FOCA0002 dynamic error. An XPathException is rethrown with this call's location.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageFromStack;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

/**
 * Handle calls on function fn:QName#2
 */
public class QNameFnCompiler extends ToItemCompiler {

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
        GeneratedMethodInfo mi = compiler.getCurrentMethod();

        // notNull and uriLab join the two branches that turn the first argument into a URI string;
        // nameOK skips the prefix error, and end is where all paths meet.
        LabelInfo notNull = mi.newLabel("qnameNotNull");
        LabelInfo uriLab = mi.newLabel("uriLab");
        LabelInfo end = mi.newLabel("endTryCatch");
        LabelInfo nameOK = mi.newLabel("nameOK");

        // Both try ranges start and end at the same two points, so QNameException and
        // XPathException are caught over the same code, from splitting the lexical name to the
        // constructor call.
        LabelInfo qnameTryStart = mi.newLabel("L0");
        LabelInfo qnameTryEnd = mi.newLabel("L1");
        LabelInfo partsTryStart = mi.newLabel("L0_1");
        LabelInfo partsTryEnd = mi.newLabel("L1_1");

        LabelInfo qnameHandler = mi.newLabel("L2");
        LabelInfo xpathHandler = mi.newLabel("L3");

        SystemFunctionCall fn = (SystemFunctionCall)expression;

        // compile the input into the method
        compiler.compileToItem(fn.getArg(0));
        // The first argument is an atomic value, or null for the empty sequence; null is kept as a
        // null URI instead of calling getStringValue on it.
        ga.checkClass(AtomicValue.class);
        ga.dup();
        ga.ifNonNull(notNull.label());
        ga.pop();
        ga.pushNull();
        ga.goTo(uriLab);
        mi.placeLabel(notNull);
        ga.invokeInstanceMethod(AtomicValue.class, "getStringValue");
        mi.placeLabel(uriLab);

        int uriVar = mi.allocateLocal(String.class);
        ga.storeLocal(uriVar);

        // ASM requires try-catch entries to be registered before their labels are visited, so both
        // are declared before the protected code is placed.
        ga.visitTryCatchBlock(qnameTryStart, qnameTryEnd, qnameHandler, "net/sf/saxon/om/QNameException");
        ga.visitTryCatchBlock(partsTryStart, partsTryEnd, xpathHandler, "net/sf/saxon/trans/XPathException");

        mi.placeLabel(qnameTryStart);

        // generate code to construct a QNameValue from the two strings

        mi.placeLabel(partsTryStart);
        // The QNameValue is allocated and duplicated now so the uninitialized reference lies
        // beneath the constructor arguments pushed later; the copy left after the constructor call
        // is the result.
        ga.newInstance(QNameValue.class);
        ga.dup();
        // An empty second argument becomes the empty string; getQNameParts gives an array whose
        // index 0 is used as the prefix and index 1 as the local part, e.g. "xs:integer" gives
        // ["xs", "integer"].
        compiler.compileToPrimitive(fn.getArg(1), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        ga.invokeStaticMethod(NameChecker.class, "getQNameParts", CharSequence.class);

        int partsVar = mi.allocateLocal(String[].class);
        ga.storeLocal(partsVar);

        // An empty prefix is accepted at once; a non-empty one must pass isValidNCName, otherwise
        // the prefix string is supplied as the parameter of a FOCA0002 error message.
        ga.loadLocal(partsVar);
        ga.push(0);
        ga.arrayLoad(Type.getType(String.class));
        ga.invokeInstanceMethod(String.class, "length");
        ga.ifZCmp(Opcodes.IFEQ, nameOK.label());
        ga.loadLocal(partsVar);
        ga.push(0);
        ga.arrayLoad(Type.getType(String.class));
        ga.invokeStaticMethod(NameChecker.class, "isValidNCName", CharSequence.class);
        ga.ifTrue(nameOK);
        ga.loadLocal(partsVar);
        ga.push(0);
        ga.arrayLoad(Type.getType(String.class));
        compiler.generateParameterizedDynamicError(new MessageTemplate(ga, "Malformed prefix in QName: {$1}", -1),
                "FOCA0002", expression.getLocation(), false);
        ga.goTo(end);

        mi.placeLabel(nameOK);


        // Constructor arguments are pushed in the order prefix, URI, local part, the xs:QName
        // type, then true for the boolean parameter.
        ga.loadLocal(partsVar);
        ga.push(0);
        ga.arrayLoad(Type.getType(String.class));

        ga.loadLocal(uriVar);  // null if the first argument was empty

        ga.loadLocal(partsVar);
        ga.push(1);
        ga.arrayLoad(Type.getType(String.class));

        allocateStatic(compiler, BuiltInAtomicType.QNAME);

        ga.push(1);
        ga.invokeConstructor(QNameValue.class, String.class, String.class, String.class, AtomicType.class, boolean.class);

        // Closing both ranges here leaves the normal path's QNameValue on the stack and jumps past
        // both handlers.
        mi.placeLabel(qnameTryEnd);
        mi.placeLabel(partsTryEnd);
        ga.goTo(end.label());

        // A caught QNameException arrives on the stack; its message becomes the text of a FOCA0002
        // dynamic error.
        mi.placeLabel(qnameHandler);
        ga.invokeInstanceMethod(Exception.class, "getMessage");
        compiler.generateParameterizedDynamicError(MessageFromStack.getInstance(), "FOCA0002", expression.getLocation(), false);
        ga.goTo(end.label());

        // One copy of the caught XPathException receives this call's location through
        // maybeSetLocation, and the other copy is rethrown, so the original exception propagates.
        mi.placeLabel(xpathHandler);
        ga.dup();
        allocateStatic(compiler, expression.getLocation());
        ga.invokeInstanceMethod(XPathException.class, "maybeSetLocation", Location.class);
        ga.throwException();


        mi.placeLabel(end);


    }
}
