package com.welromex.ee.bytecode.util;

import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.GeneratorAdapter;
import com.welromex.objectweb.asm.commons.Method;

import java.lang.reflect.Modifier;

import net.sf.saxon.trans.XPathException;

/**
 * The generator of one method of a generated class. It extends ASM's GeneratorAdapter with
 * methods that name the classes and methods to be called as Java classes, looking up the
 * signatures by reflection, and with jumps to the labels of a {@link GeneratedMethodInfo}.
 */
public class Generator extends GeneratorAdapter {

    /**
     * This is the number of declared parameters, not counting "this". loadArgOrLocal uses it to
     * tell arguments from locals.
     */
    private final int argumentCount;

    /**
     * Create a generator for a new method of a class
     * @param access the access flags of the method
     * @param method the name and signature of the method
     * @param throwsXPathException true if the method is declared to throw XPathException
     * @param cv the visitor of the class to which the method is added
     */
    public Generator(int access, Method method, boolean throwsXPathException, ClassVisitor cv) {
        super(Opcodes.ASM9,
              cv.visitMethod(access, method.getName(), method.getDescriptor(), null,
                             throwsXPathException ? new String[]{Type.getInternalName(XPathException.class)} : null),
              access, method.getName(), method.getDescriptor());
        // The count is of parameters, not slots: a long or double counts as one.
        argumentCount = method.getArgumentTypes().length;
    }

    /**
     * Find a method by reflection, looking in superclasses and superinterfaces as well
     */
    private static java.lang.reflect.Method findMethod(Class<?> theClass, String name, Class<?>[] args) {
        try {
            // getMethod finds public methods, including those inherited from superclasses and
            // superinterfaces.
            return theClass.getMethod(name, args);
        } catch (NoSuchMethodException e) {
            // Non-public methods are searched up the class chain. For an interface,
            // getSuperclass() is null, so only the interface itself is searched.
            for (Class<?> c = theClass; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name, args);
                } catch (NoSuchMethodException e2) {
                    // try the superclass
                }
            }
            // Looking up a method on an interface does not reach the methods of Object, such as
            // toString, so Object is searched explicitly.
            if (theClass.isInterface()) {
                return findMethod(Object.class, name, args);
            }
            // A missing method fails here, while code is generated, not when the generated class
            // runs.
            throw new IllegalArgumentException("No method " + theClass.getName() + "." + name +
                    java.util.Arrays.toString(args));
        }
    }

    /**
     * Generate a call on an instance method; the target and the arguments are on the stack
     * @param theClass the class (or interface) that declares or inherits the method
     * @param name the name of the method
     * @param args the classes of the declared parameters
     */
    public void invokeInstanceMethod(Class<?> theClass, String name, Class<?>... args) {
        // The descriptor comes from the reflected method, so its return type is the declared one,
        // not a guess.
        Method m = Method.getMethod(findMethod(theClass, name, args));
        // A call on an interface needs INVOKEINTERFACE. INVOKEVIRTUAL with an interface owner
        // would fail verification.
        if (theClass.isInterface()) {
            invokeInterface(Type.getType(theClass), m);
        } else {
            invokeVirtual(Type.getType(theClass), m);
        }
    }

    /**
     * Generate a call on a static method; the arguments are on the stack
     * @param theClass the class that declares the method
     * @param name the name of the method
     * @param args the classes of the declared parameters
     */
    public void invokeStaticMethod(Class<?> theClass, String name, Class<?>... args) {
        java.lang.reflect.Method method = findMethod(theClass, name, args);
        if (!Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException(theClass.getName() + "." + name + " is not static");
        }
        // The owner is the declaring class, not the class given, and the interface flag is needed
        // for static methods of interfaces.
        Type owner = Type.getType(method.getDeclaringClass());
        visitMethodInsn(Opcodes.INVOKESTATIC, owner.getInternalName(), name,
                Type.getMethodDescriptor(method), method.getDeclaringClass().isInterface());
    }

    /**
     * Generate a call on a constructor; the new uninitialized object (normally duplicated) and the
     * arguments are on the stack
     * @param theClass the class being instantiated
     * @param args the classes of the declared parameters
     */
    public void invokeConstructor(Class<?> theClass, Class<?>... args) {
        // No reflection is done here, so a wrong parameter list is not detected while the code is
        // generated.
        Type[] argTypes = new Type[args.length];
        for (int i = 0; i < args.length; i++) {
            argTypes[i] = Type.getType(args[i]);
        }
        invokeConstructor(Type.getType(theClass), new Method("<init>", Type.VOID_TYPE, argTypes));
    }

    /**
     * Generate code to create a new instance of a class using its no-argument constructor,
     * leaving the new object on the stack
     * @param theClass the class to be instantiated
     */
    public void invokeDefaultConstructor(Class<?> theClass) {
        newInstance(theClass);
        // The constructor call consumes one reference, so the duplicate is the one left on the
        // stack.
        dup();
        invokeConstructor(theClass);
    }

    /**
     * Generate a NEW instruction for a class; the constructor must be called separately
     * @param theClass the class to be instantiated
     */
    public void newInstance(Class<?> theClass) {
        newInstance(Type.getType(theClass));
    }

    /**
     * Generate a checked cast of the item on the top of the stack
     * @param theClass the required class
     */
    public void checkClass(Class<?> theClass) {
        checkCast(Type.getType(theClass));
    }

    /**
     * Generate code to push the value of a static field
     * @param owner the class containing the field
     * @param name the name of the field
     * @param fieldClass the class of the field
     */
    public void getStaticField(Class<?> owner, String name, Class<?> fieldClass) {
        getStatic(Type.getType(owner), name, Type.getType(fieldClass));
    }

    /**
     * Allocate a new local variable
     * @param theClass the class of the variable
     * @return the number of the local variable
     */
    public int newLocal(Class<?> theClass) {
        return newLocal(Type.getType(theClass));
    }

    /**
     * Push the null reference
     */
    public void pushNull() {
        visitInsn(Opcodes.ACONST_NULL);
    }

    /**
     * Load a value that is held either in an argument of the method (if the position is that of
     * an argument) or in a local variable
     * @param position the argument number, or the number of the local variable
     */
    public void loadArgOrLocal(int position) {
        // This relies on local numbers never being lower than the argument count.
        if (position < argumentCount) {
            loadArg(position);
        } else {
            loadLocal(position);
        }
    }

    public void goTo(LabelInfo label) {
        goTo(label.label());
    }

    /**
     * Declare a handler for exceptions of a given class thrown by the code between two labels
     * @param start the start of the guarded code
     * @param end the end of the guarded code
     * @param handler the start of the handler
     * @param exceptionClass the internal name of the exception class
     */
    public void visitTryCatchBlock(LabelInfo start, LabelInfo end, LabelInfo handler, String exceptionClass) {
        visitTryCatchBlock(start.label(), end.label(), handler.label(), exceptionClass);
    }

    /**
     * Jump if the boolean (int) on top of the stack is true
     * @param label the destination
     */
    public void ifTrue(LabelInfo label) {
        ifZCmp(NE, label.label());
    }

    /**
     * Jump if the boolean (int) on top of the stack is false
     * @param label the destination
     */
    public void ifFalse(LabelInfo label) {
        ifZCmp(EQ, label.label());
    }

    public void ifNull(LabelInfo label) {
        ifNull(label.label());
    }

    public void ifNonNull(LabelInfo label) {
        ifNonNull(label.label());
    }

    /**
     * Jump if the two references on top of the stack are the same object
     * @param label the destination
     */
    public void ifSameObject(LabelInfo label) {
        // This compares references (identity), not equals().
        ifCmp(Type.getType(Object.class), EQ, label.label());
    }

    /**
     * Jump if the object on top of the stack is an instance of a class; the object is consumed
     * @param theClass the class
     * @param label the destination
     */
    public void ifInstance(Class<?> theClass, LabelInfo label) {
        // instanceof leaves 0 or 1, which is then tested, so the object is consumed either way.
        instanceOf(Type.getType(theClass));
        ifZCmp(NE, label.label());
    }

    /**
     * Jump if the object on top of the stack is not an instance of a class; the object is consumed
     * @param theClass the class
     * @param label the destination
     */
    public void ifNotInstance(Class<?> theClass, LabelInfo label) {
        instanceOf(Type.getType(theClass));
        ifZCmp(EQ, label.label());
    }

    /**
     * Concatenate the given number of strings on top of the stack, leaving one string in their place
     * @param count the number of strings
     */
    public void concatenateStrings(int count) {
        // Takes count-1 calls, so 0 or 1 generates nothing. With "a", "b", "c" on the stack, the
        // first call gives "bc" and the second gives "abc", keeping the stack order. None of the
        // strings may be null.
        for (int i = 1; i < count; i++) {
            invokeVirtual(Type.getType(String.class), Method.getMethod("String concat(String)"));
        }
    }

    /**
     * When byte code debugging is on, generate code that writes a message when it is executed
     * @param compiler the compiler service
     * @param message the message
     */
    public void showMessage(CompilerService compiler, String message) {
        // The setting is tested while the code is generated, so with debugging off no code at all
        // is emitted.
        if (compiler.isDebugByteCode()) {
            getStaticField(System.class, "err", java.io.PrintStream.class);
            push(message);
            invokeInstanceMethod(java.io.PrintStream.class, "println", String.class);
        }
    }

    /**
     * When byte code debugging is on, generate code that writes the value of an object variable
     * when it is executed
     * @param compiler the compiler service
     * @param name a name identifying the variable in the message
     * @param var the local variable (or argument) holding the object
     */
    public void showObjectVariable(CompilerService compiler, String name, int var) {
        if (compiler.isDebugByteCode()) {
            getStaticField(System.class, "err", java.io.PrintStream.class);
            push(name + " = ");
            loadArgOrLocal(var);
            // valueOf turns null into "null", so the concatenation that follows never receives a
            // null.
            invokeStaticMethod(String.class, "valueOf", Object.class);
            concatenateStrings(2);
            invokeInstanceMethod(java.io.PrintStream.class, "println", String.class);
        }
    }
}
