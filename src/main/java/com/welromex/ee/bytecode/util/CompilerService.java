package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.AccessorFnCompiler;
import com.welromex.ee.bytecode.BaseURICompiler;
import com.welromex.ee.bytecode.BooleanFnCompiler;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.ConcatCompiler;
import com.welromex.ee.bytecode.ContainsCompiler;
import com.welromex.ee.bytecode.CountCompiler;
import com.welromex.ee.bytecode.DateTimeConstructorCompiler;
import com.welromex.ee.bytecode.EmptyCompiler;
import com.welromex.ee.bytecode.ExistsCompiler;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.ForceCaseCompiler;
import com.welromex.ee.bytecode.GenerateIdCompiler;
import com.welromex.ee.bytecode.GeneratedCode;
import com.welromex.ee.bytecode.LastCompiler;
import com.welromex.ee.bytecode.LocalNameCompiler;
import com.welromex.ee.bytecode.MatchesCompiler;
import com.welromex.ee.bytecode.NameCompiler;
import com.welromex.ee.bytecode.NamespaceUriFnCompiler;
import com.welromex.ee.bytecode.NodeNameFnCompiler;
import com.welromex.ee.bytecode.NormalizeSpaceCompiler;
import com.welromex.ee.bytecode.NotFnCompiler;
import com.welromex.ee.bytecode.NumberFnCompiler;
import com.welromex.ee.bytecode.PositionCompiler;
import com.welromex.ee.bytecode.QNameFnCompiler;
import com.welromex.ee.bytecode.RootFunctionCompiler;
import com.welromex.ee.bytecode.RoundingCompiler;
import com.welromex.ee.bytecode.StartsWithCompiler;
import com.welromex.ee.bytecode.StringFnCompiler;
import com.welromex.ee.bytecode.StringJoinCompiler;
import com.welromex.ee.bytecode.StringLengthCompiler;
import com.welromex.ee.bytecode.SubstringAfterCompiler;
import com.welromex.ee.bytecode.SubstringBeforeCompiler;
import com.welromex.ee.bytecode.SubstringCompiler;
import com.welromex.ee.bytecode.SumCompiler;
import com.welromex.ee.bytecode.TranslateCompiler;
import com.welromex.ee.bytecode.VariableReferenceCompiler;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidatorCompiler;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.objectweb.asm.ClassVisitor;
import com.welromex.objectweb.asm.ClassWriter;
import com.welromex.objectweb.asm.Opcodes;
import com.welromex.objectweb.asm.Type;
import com.welromex.objectweb.asm.commons.Method;
import com.welromex.objectweb.asm.util.TraceClassVisitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.IdentityComparable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;

/**
 *
 * This service is accessed by expressions. In theory, it should also
 * be accessible by other aspects of Saxon which need direct byte code
 * compilation.
 *
 */
public class CompilerService implements ICompilerService {

    private Configuration config;

    /**
     * COMPUTE_FRAMES is the default; when byte code debugging is on the constructor drops it and
     * keeps only COMPUTE_MAXS, so stack map frames are not computed for dumped classes.
     */
    private int flags = ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES;

    /** the stack of information about the method we are currently generating */
    private Stack<GeneratedMethodInfo> currentMethods = new Stack<GeneratedMethodInfo>();

    /** the stack of information about the class we are currently generating */
    private Stack<GeneratedClassInfo> currentClasses = new Stack<GeneratedClassInfo>();

    /** classloader. */
    private ClassLoader myClassLoader = null;

    /** Maximum number of compiled classes before compilation is refused. */
    private int maxClasses = 10000;

    /** Number of classes compiled so far. */
    private static int classCounter = 0;

    private HostLanguage hostLanguage;


    private HashMap<ExpressionCompiler, GeneratedExpression> addMethods = new HashMap<>();

    public static int tracePoint = 0;

    private static int sequenceNumber = 0 ;

    private boolean displayByteCode;

    private boolean debugByteCode;

    /**
     * The name of the directory which, if defined, contains byte code dump files,
     * one for each class that is generated
     */
    private String debugByteCodeDirectory;

    /**
     * The generated line number of the most recent expression compiled
     */

    public int mostRecentLineNumber = -1;

    /**
     * Create a new CompilerService
     * @param config the Saxon configuration object
     * @param lang the host language
     */

    @SuppressWarnings({"MagicConstant"})
    public CompilerService(Configuration config, HostLanguage lang) {
        this.config = config;
        hostLanguage = lang;
        // Debug mode also turns on display and gives the dump directory a default value, so every
        // generated class gets its own trace file.
        if (config.getBooleanProperty(Feature.DEBUG_BYTE_CODE)) {
            flags = ClassWriter.COMPUTE_MAXS;
            displayByteCode = true;
            debugByteCode = true;
            debugByteCodeDirectory = config.getConfigurationProperty(Feature.DEBUG_BYTE_CODE_DIR);
            if (debugByteCodeDirectory == null) {
                debugByteCodeDirectory = "saxonByteCode";
            }
        }
        if (config.getBooleanProperty(Feature.DISPLAY_BYTE_CODE)) {
            displayByteCode = true;
        }

        // The configured limit replaces the default of 10000. Casting the property to int assumes
        // that it is stored as an Integer.
        maxClasses = (int) config.getConfigurationProperty(Feature.MAX_COMPILED_CLASSES);
    }

    /**
     * Determine whether this type should be treated as a built-in type for the purposes of instance of
     * and treat as. The answer is false unless the type annotation is one of a few built-in atomic
     * types that are treated as primitive types in the type hierarchy. It excludes user-defined
     * subtypes of xs:string, which have a different treatment under backwards compatibility mode.
     * @param targetType the target type against which the comparison is being made
     * @return true if the target type is one of the primitive types recognized in backwards compatibility
     *     mode.
     */
    public static boolean isLanguagePrimitiveType(AtomicType targetType) {
        // A fingerprint identifies a type by name, so a user-defined subtype has a different
        // fingerprint and is excluded.
        int prim = targetType.getFingerprint();
        return prim == StandardNames.XS_STRING ||
                prim == StandardNames.XS_BOOLEAN ||
                prim == StandardNames.XS_DOUBLE ||
                prim == StandardNames.XS_FLOAT ||
                prim == StandardNames.XS_UNTYPED_ATOMIC ||
                prim == StandardNames.XS_INTEGER;
    }

    public boolean isDisplayByteCode() {
        return displayByteCode;
    }

    public boolean isDebugByteCode() {
        return debugByteCode;
    }

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    /**
     * Create a print writer for byte code dumps
     * @param filename the name of the file to be written to
     * @return the created PrintWriter
     */

    public PrintWriter createPrintWriter(String filename) {
        // Dumps are appended to the file, so repeated runs add to the same file. When no directory
        // is set, or the file cannot be opened, output goes to standard output instead.
        if (debugByteCodeDirectory != null) {
            File dir = new File(debugByteCodeDirectory);
            dir.mkdirs();
            File file = new File(dir, filename);
            try {
                return new PrintWriter(new FileWriter(file, true)); // true - append to existing file
            } catch (IOException e) {
                return new PrintWriter(System.out);
            }
        } else {
            return new PrintWriter(System.out);
        }
    }


    /**
     * This map is static and shared by every CompilerService, and getNamedExpressionCompiler adds
     * entries to it with no synchronization.
     */
    private static HashMap<String, ExpressionCompiler> expressionCompilers = new HashMap<String, ExpressionCompiler>();

    // Pre-register the known expression compilers, keyed by their simple class name
    static {
        expressionCompilers.put("ExistsCompiler", new ExistsCompiler());
        expressionCompilers.put("StringJoinCompiler", new StringJoinCompiler());
        expressionCompilers.put("RoundingCompiler", new RoundingCompiler());
        expressionCompilers.put("StringFnCompiler", new StringFnCompiler());
        expressionCompilers.put("ConcatCompiler", new ConcatCompiler());
        expressionCompilers.put("PositionCompiler", new PositionCompiler());
        expressionCompilers.put("LastCompiler", new LastCompiler());
        expressionCompilers.put("StartsWithCompiler", new StartsWithCompiler());
        expressionCompilers.put("AccessorFnCompiler", new AccessorFnCompiler());
        expressionCompilers.put("NameCompiler", new NameCompiler());
        expressionCompilers.put("LocalNameCompiler", new LocalNameCompiler());
        expressionCompilers.put("ContainsCompiler", new ContainsCompiler());
        expressionCompilers.put("ForceCaseCompiler", new ForceCaseCompiler());
        expressionCompilers.put("SubstringCompiler", new SubstringCompiler());
        expressionCompilers.put("StringLengthCompiler", new StringLengthCompiler());
        expressionCompilers.put("EmptyCompiler", new EmptyCompiler());
        expressionCompilers.put("CountCompiler", new CountCompiler());
        expressionCompilers.put("BooleanFnCompiler", new BooleanFnCompiler());
        expressionCompilers.put("NumberFnCompiler", new NumberFnCompiler());
        expressionCompilers.put("NormalizeSpaceCompiler", new NormalizeSpaceCompiler());
        expressionCompilers.put("NamespaceUriFnCompiler", new NamespaceUriFnCompiler());
        expressionCompilers.put("SubstringBeforeCompiler", new SubstringBeforeCompiler());
        expressionCompilers.put("NotFnCompiler", new NotFnCompiler());
        expressionCompilers.put("TranslateCompiler", new TranslateCompiler());
        expressionCompilers.put("GenerateIdCompiler", new GenerateIdCompiler());
        expressionCompilers.put("NodeNameFnCompiler", new NodeNameFnCompiler());
        expressionCompilers.put("RootFunctionCompiler", new RootFunctionCompiler());
        expressionCompilers.put("MatchesCompiler", new MatchesCompiler());
        expressionCompilers.put("SumCompiler", new SumCompiler());
        expressionCompilers.put("BaseURICompiler", new BaseURICompiler());
        expressionCompilers.put("DateTimeConstructorCompiler", new DateTimeConstructorCompiler());
        expressionCompilers.put("QNameFnCompiler", new QNameFnCompiler());
        expressionCompilers.put("SubstringAfterCompiler", new SubstringAfterCompiler());
    }

    /**
     * Compilers that are not registered in advance are loaded by reflection from the
     * com.welromex.ee.bytecode package and then cached in the static map. A class that cannot be
     * loaded is treated as an internal error.
     */
    public ExpressionCompiler getNamedExpressionCompiler(String name) {
        ExpressionCompiler ec = expressionCompilers.get(name);
        if (ec == null) {
            try {
                ec = (ExpressionCompiler) getConfiguration().getInstance("com.welromex.ee.bytecode." + name, null);
                expressionCompilers.put(name, ec);
            } catch (XPathException e) {
                throw new AssertionError(e);
            }
        }
        return ec;
    }

    /**
     * Register an expression for which the given ExpressionCompiler will generate an extra method.
     * @param ec an ExpressionCompiler.
     * @param e an Expression
     **/
    public void addNewMethod(ExpressionCompiler ec, Expression e) {
        addMethods.put(ec, new GeneratedExpression(ec, e));
    }
        /**
     * Pairs an expression with the ExpressionCompiler that generates a method for it (used with the method above).
     */
    public class GeneratedExpression {

        /** The ExpressionCompiler associated with this Expression */
        ExpressionCompiler exprCompiler;

        /** The Expression we wish to generate a method for. */
        Expression expr;

        /**
         * Constructor.
         * @param ec the ExpressionCompiler that contains the necessary methods to
         * push the method generation onto the generator stack.
         * @param e the Expression we are generating a method for.
         **/
        public GeneratedExpression(ExpressionCompiler ec, Expression e) {
            exprCompiler = ec;
            expr = e;
        }

        /** Getter for the ExpressionCompiler */
        public ExpressionCompiler getExpressionCompiler() {
            return exprCompiler;
        }

        /** Getter for the Expression. */
        public Expression getExpression() {
            return expr;
        }

    }



    /**
     * Compile code to run setting it as a Sequence
     * @param expression the expression to be evaluated
     * @throws CannotCompileException if there is a problem
    */

    public void compileToSequence(Expression expression)
            throws CannotCompileException {
        Generator ga = getCurrentGenerator();
        GeneratedMethodInfo methodInfo = getCurrentMethod();


        if (expression instanceof VariableReference) {
            VariableReferenceCompiler.compileToSequence(this, (VariableReference)expression);
        } else if (expression instanceof Literal) {
            if (Literal.isEmptySequence(expression)) {
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
            } else {
                ExpressionCompiler.allocateStatic(this, ((Literal) expression).getValue());
            }
        } else if (Cardinality.allowsMany(expression.getCardinality())) {
            compileToIterator(expression);
            ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
        } else {
            compileToItem(expression);

            // compileToItem leaves null on the stack when the result is empty. A Sequence result
            // needs the EmptySequence instance instead: the value is duplicated, tested, and
            // replaced only when it is null.
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo nonNull = methodInfo.newLabel("nonNull");

                ga.dup();
                ga.ifNonNull(nonNull.label());
                ga.pop();
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");

                methodInfo.placeLabel(nonNull);
            }
        }
    }

    /** An inner class for holding a static variable name and its corresponding
     *  class to facilitate the placement of static object into a static code
     * section during bytecode generation.
     **/
    public static class StaticVariableInfo {

        /** The conventional name of the static field. */
        public String name;

        /** The class of the static field as deduced by its object. */
        public Class classVar;

        /** The instantiated object that will be used to derive it's class and to access the object at runtime. */
        public Object object;

    }

    public static class StaticSubClasses {
        public String name;
        public Object object;

    }

    /**
     * The keys use the same identity wrapper, so an expression is found again only when an
     * equivalent expression object is used.
     */
    public HashMap<ObjectIdentityWrapper, StaticSubClasses> cClassMap = new HashMap<ObjectIdentityWrapper, StaticSubClasses>();

    public Class getCompiledClass(Expression expr) {
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        if (cClassMap.get(oiw) != null) {
            return (Class)(cClassMap.get(oiw)).object;
        }

        return null;
    }

    public void setCompiledClass(Expression expr, Class clss) {
        StaticSubClasses staticSubClass = new StaticSubClasses();
        staticSubClass.name = expr.getExpressionName();
        staticSubClass.object = clss;
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        cClassMap.put(oiw, staticSubClass);
    }


    /**
     * An ObjectIdentityWrapper such that if it is instantiated with the first
     * parameter being a primative or some complex object that overrides equals()
     * the returned value will be wrapped. Otherwise, an  reference will be wrapped
     * to provide identity behavior.
     */
    private static class ObjectIdentityWrapper {

        /** The Object being wrapped */
        private Object theObject = null;

        /**
         * Constructor
         * @param obj an Object to be wrapped.
         **/
        public ObjectIdentityWrapper(Object obj) {
            theObject = obj;
        }

        /**
         * A method to access the wrapped object.
         * @return the wrapped object.
         **/
        public Object getObject() {
            return theObject;
        }

        /**
         * Non-standard hashCode method to use IdentityComparable
         * interface.
         * @return the int value of the identity hashCode
         **/
        public int hashCode() {
            // The hash code must agree with equals. For IdentityComparable objects both use
            // identity semantics rather than the ordinary equals and hashCode.
            if (theObject instanceof IdentityComparable) {
                return ((IdentityComparable)theObject).identityHashCode();
            } else {
                return theObject.hashCode();
            }
        }

        /**
         * Non-standard equals method to use IdentityComparable
         * interface.
         * @return true if the instances wrapped are equal, otherwise false
         **/
        public boolean equals(Object o2) {
            if (o2 instanceof ObjectIdentityWrapper) {
                ObjectIdentityWrapper oiw2 = (ObjectIdentityWrapper)o2;

                // Objects of different runtime classes never count as equal, even when isIdentical
                // or equals would say they are.
                if (oiw2.theObject.getClass() == theObject.getClass()) {
                    if (theObject instanceof IdentityComparable) {
                        if (!((IdentityComparable)oiw2.theObject).isIdentical((IdentityComparable)theObject)) {
                            return false;
                        } else {
                            // Identical atomic values can still differ in type annotation.
                            // Checking the item type keeps, for example, an xs:integer and a
                            // user-defined subtype holding the same value from sharing one static
                            // field.
                            if (theObject instanceof AtomicValue) {
                                return ((AtomicValue)theObject).getItemType().equals(((AtomicValue)oiw2.theObject).getItemType());
                            } else {
                                return true;
                            }
                        }
                    } else {
                        return oiw2.theObject.equals(theObject);
                    }

                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Inner class holding information about a class that is being generated.
     */
    public static class GeneratedClassInfo {
        /**
         * The class writer
         */
        ClassWriter cw;

        /**
         * The superclass of this class
         */
        Class superclass;

        /**
         * The name of this class
         */
        String className;

        /**
         * Map for static variables.
         */
        HashMap<ObjectIdentityWrapper, StaticVariableInfo> staticVarsMap = new HashMap<ObjectIdentityWrapper, StaticVariableInfo>();

        /**
         * Constructor
         */
        public GeneratedClassInfo() {
        }

        /**
         * Method to access the class name
         * @return the class name
         */
        public String getClassName() {
            return className;
        }

        /**
         * Method to access the class writer
         * @return the ClassWriter
         */
        public ClassWriter getClassWriter() {
            return cw;
        }

        /**
         * Method to access the superclass
         * @return the Class of the super class
         */
        public Class getSuperclass() {
            return superclass;
        }

        /**
         * Setter for the class name
         * @param className the name of the class
         */
        public void setClassName(String className) {
            this.className = className;
        }

        /**
         * Setter for the superclass
         * @param superclass the Class of the superclass
         */
        public void setSuperClass(Class superclass) {
            this.superclass = superclass;
        }

        /**
         * Setter for the class writer
         * @param cw the ClassWriter for this class
         */
        public void setClassWriter(ClassWriter cw) {
            this.cw = cw;
        }

        /**
         * Method to get the type descriptor - replaces all '.'s with '/'s to conform to java
         * guidelines.
         * @return the restated class name with java conventions.
         **/
        public String getTypeDescriptor() {
            // This produces a JVM field descriptor. For example, the class name a.b.C becomes
            // "La/b/C;".
            StringBuilder newBuffer = new StringBuilder("L");
            for (int i = 0; i < className.length(); i++) {
                char c = className.charAt(i);
                newBuffer.append((c == '.') ? '/' : c);
            }
            newBuffer.append(';');
            return newBuffer.toString();
        }
    }

    /**
     * get unique serial number.
     * @return a sequential integer.
     */
    public static int getUniqueNumber() {
        // The counter is static and not synchronized. It keeps generated class and field names
        // unique within the JVM, but only while compilation runs on one thread.
        return sequenceNumber++;
    }

    /**
     * Pushes a new OutputterInfo block onto the stack for a new
     * runtime instance.
     * @param ga the Generator to be used during code generation
     */
    public void pushNewOutputterInfo(Generator ga) {
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        // The outputter on top of the operand stack is moved into a new local slot, which becomes
        // the current outputter until popOutputterInfo is called.
        int newOutputterPosition = methodInfo.allocateLocal(Outputter.class);
        ga.storeLocal(newOutputterPosition);
        methodInfo.pushOutputterInfo(newOutputterPosition);
    }

    /**
     * Pops an OutputterInfo block off of the stack into oblivion.
     */
    public void popOutputterInfo() {
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        methodInfo.popOutputterInfo();
    }

    /**
     * Generate a new current method being compiled
     * @param ga the Generator to be used during code generation
     * @param contextIsArgument true if the method has the context as a parameter
     * @param contextVariablePosition the local variable position of the XPathContext
     * @param outputterVariablePosition the local variable position of the outputter
     */
    public void pushNewMethodInfo(Generator ga,
                                  boolean contextIsArgument,
                                  int contextVariablePosition,
                                  int outputterVariablePosition) {
        mostRecentLineNumber = -1;   // not clear whether this is needed
        GeneratedMethodInfo methodInfo = new GeneratedMethodInfo();
        methodInfo.currentGenerator = ga;
        methodInfo.debug = isDebugByteCode();
        // The context is pushed before the outputter. contextIsArgument decides whether the
        // context is later loaded with loadArg or loadLocal.
        methodInfo.pushContextVariableInfo(contextVariablePosition, contextIsArgument);
        methodInfo.pushOutputterInfo(outputterVariablePosition);
        currentMethods.push(methodInfo);
    }

    /**
     * Generate a new current method being compiled
     * @param ga the Generator to be used during code generation
     * @param holdReceiverAsLocal true if the ReceiverInfo should be held as a local variable, false otherwise
     */

    public void initNewMethod(Generator ga,
                              boolean holdReceiverAsLocal) {
        GeneratedMethodInfo info = currentMethods.peek();
        // Stores the value on top of the operand stack into the context slot of the current
        // method, so the context must already be on the stack when this is called.
        ga.storeLocal(info.getContextVariablePosition());
        info.pushOutputterInfo(-1);  // TODO: does this actually achieve anything?
    }

    /**
     * Push a new class being compiled onto the class stack
     * @param className the name of the class
     * @param superclass the superclass of the class
     * @param cw the ClassWriter used to write the class
     */
    public void pushNewClassInfo(String className, Class superclass, ClassWriter cw) {
        GeneratedClassInfo generatedClassInfo = new GeneratedClassInfo();
        generatedClassInfo.setClassWriter(cw);
        generatedClassInfo.setSuperClass(superclass);
        generatedClassInfo.setClassName(className);
        currentClasses.push(generatedClassInfo);

    }

    /**
     * Method to access the stack of methods.
     * @return the stack of GeneratedMethodInfo objects
     */
    public Stack<GeneratedMethodInfo> getCurrentMethods() {
        return currentMethods;
    }

    /**
     * Method to access the current method being compiled.
     * @return the current GeneratedMethodInfo, or null if there is none
     */
    public GeneratedMethodInfo getCurrentMethod() {
        // getCurrentMethod returns null when the stack is empty, but the getCurrentGenerator call
        // below would fail on an empty stack anyway.
        if (currentMethods.isEmpty()) {
            return null;
        } else {
            GeneratedMethodInfo m = currentMethods.peek();
            // Each method info records the generator it was created with. A mismatch with the top
            // of the stack means pushes and pops have fallen out of step.
            if (m.getCurrentGenerator() != getCurrentGenerator()) {
                throw new AssertionError("Generator mismatch");
            } else {
                return m;
            }
        }
    }



    /**
     * Method called externally by the Expression classes to get a reference to the
     * GeneratedClassInfo object that represents the current class that is being generated.
     * @return the GeneratedClassInfo object that represents the current class being generated.
     */
    public GeneratedClassInfo getCurrentClass() {
        return currentClasses.peek();
    }

    /**
     * Access the configuration
     * @return the Saxon configuration
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the flags used when creating a ClassWriter
     * @return either {@link ClassWriter#COMPUTE_MAXS} or {@link ClassWriter#COMPUTE_MAXS}
     * | {@link ClassWriter#COMPUTE_FRAMES}.
     */
    public int getFlags() {
        return flags;
    }


    /**
     * Compile an expression to byte code
     *
     * @param expr The expression(s) to be compiled
     * @param objectName  The basis for the name of the generated class
     * @param evaluationModes In link with {@link net.sf.saxon.expr.Expression#getImplementationMethod()}
     * @return The compiled expression, or null if compilation fails.
     * @throws CannotCompileException
     *          if the maximum number of compiled classes has been exceeded
     */
    public CompiledExpression compileToByteCode(Expression expr, String objectName,
                                                int evaluationModes)
            throws CannotCompileException {

        try {

            checkMaxClassesLimit();
            ClassWriter cw = new ClassWriter(flags);

            ClassVisitor cv = cw;

            // The unique sequence number is followed by the non-negative hash code of the
            // expression. Masking with 0x7fffffff clears the sign bit, so no '-' can appear in the
            // class name.
            String className = "EE_"+makeValidJavaName(objectName)+"_"+getUniqueNumber()+(expr.hashCode()&0x7fffffff);
            cv = makeAnnotatedTraceClassVisitor(cv, className);

            // declare the source and the class header
            cw.visitSource(expr.getLocation().getSystemId(), null);
            // Every generated expression class extends GeneratedCode. The constructor below must
            // therefore call the GeneratedCode no-argument constructor.
            cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC,
                    className, null, "com/welromex/ee/bytecode/GeneratedCode",
                    new String[0]);

            // Initialize
            pushNewClassInfo(className, GeneratedCode.class, cw);

            Method m = Method.getMethod("void <init> ()");
            Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
            ExpressionCompiler.visitLineNumber(this, ga, expr);

            // Initialize the super class:
            ga.loadThis();
            ga.invokeConstructor(Type.getType(GeneratedCode.class), m);
            ga.returnValue();
            ga.endMethod();

            if ((evaluationModes & Expression.ITERATE_METHOD) != 0) {
                m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC,
                        m,
                        true,
                        cv);
                // Context in argument slot 0 and no outputter (-1): iterate(XPathContext) has only
                // the context parameter.
                pushNewMethodInfo(ga, true, 0, -1);

                try {
                    compileToIterator(expr);
                } catch (CannotCompileException e) {
                    // The current method info and the class info are popped before returning null.
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();

                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();

            }

            if ((evaluationModes & Expression.EVALUATE_METHOD) != 0) {
                m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC,
                        m,
                        true,
                        cv);
                pushNewMethodInfo(ga, true, 0, -1);

                try {
                    compileToItem(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();

                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();
                // When only evaluateItem was requested, an iterate method is still generated. It
                // wraps the single item with SingletonIterator, so the class can be driven either
                // way.
                if ((evaluationModes & Expression.ITERATE_METHOD) == 0) {
                    m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                    ga = new Generator(Opcodes.ACC_PUBLIC,
                            m,
                            true,
                            cv);
                    pushNewMethodInfo(ga, true, 0, -1);
                    ga.loadThis();
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
                    ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);

                    ga.returnValue();

                    try {
                        ga.endMethod();
                    } catch (Exception e) {
                        handleCodeGeneratorException(objectName, e);
                        return null;
                    }
                    popCurrentMethodInfo();

                }
            }

            // This is an exact comparison, not a bit test, so the boolean path is taken only when
            // EFFECTIVE_BOOLEAN_VALUE is the only mode requested. In that case evaluateItem and
            // iterate are both generated as wrappers around effectiveBooleanValue.
            if (evaluationModes == Expression.EFFECTIVE_BOOLEAN_VALUE) {
                m = Method.getMethod("boolean effectiveBooleanValue(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC,
                        m,
                        true,
                        cv);
                pushNewMethodInfo(ga, true, 0, -1);

                try {
                    compileToBoolean(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();

                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();
                m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC,
                        m,
                        true,
                        cv);
                pushNewMethodInfo(ga, true, 0, -1);
                ga.loadThis();
                ga.loadArg(0);
                ga.invokeInstanceMethod(GeneratedCode.class, "effectiveBooleanValue", XPathContext.class);
                ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
                ga.returnValue();

                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();
                m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC,
                        m,
                        true,
                        cv);
                pushNewMethodInfo(ga, true, 0, -1);
                ga.loadThis();
                ga.loadArg(0);
                ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
                ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);

                ga.returnValue();

                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();

            }

            if ((evaluationModes & Expression.PROCESS_METHOD) != 0) {
                m = Method.getMethod("void process(net.sf.saxon.event.Outputter, net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC,
                        m,
                        true,
                        cv);
                // In process(Outputter, XPathContext) the outputter is argument 0 and the context
                // is argument 1.
                pushNewMethodInfo(ga, true, 1, 0);

                ExpressionCompiler.visitLineNumber(this, ga, expr);

                try {
                    compileToPush(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();

                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();

            }

            // Extra methods registered through addNewMethod are added to this class. The map is
            // never cleared here, so entries registered while compiling an earlier class are
            // generated again in later classes.
            for (GeneratedExpression ge : addMethods.values()) {
                ge.getExpressionCompiler().generateMethod(this, ge.getExpression(), cv);
            }

            cv.visitEnd();

            String message = objectName + " at line " + expr.getLocation().getLineNumber() + " in " + expr.getLocation().getSystemId();
            try {
                ExpressionCompiler.verify(cw, message, isDebugByteCode());
            } catch (IllegalStateException e) {
                // If verification fails, each child operand is compiled on its own, only so that a
                // diagnostic can be printed. The results are discarded and the parent class is
                // still loaded below.
                for (Operand o : expr.operands()) {
                    Expression child = o.getChildExpression();
                    System.err.println("Trying to compile " + child.toString());
                    compileToByteCode(child, child.toString(), evaluationModes);
                }
            }
            Class generated = makeClass(cw, className);
            GeneratedCode gc;
            try {
                gc = (GeneratedCode) generated.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
            gc.setConfiguration(getConfiguration());
            CompiledExpression compiledExpression = new CompiledExpression(expr, gc);
            compiledExpression.setClassName(className);

            return compiledExpression;

        } catch (VerifyError | ClassFormatError | RuntimeException e) {
            handleCodeGeneratorException(objectName, e);

            currentClasses.pop();
            return null;
        }

    }

    /**
     * Handle an exception arising during byte code generation
     * @param objectName the expression being compiled
     * @param e the exception thrown
     */
    private void handleCodeGeneratorException(String objectName, Throwable e) {
        String message = e.getMessage();
        if (e instanceof CannotCompileException) {
            CannotCompileException cce = (CannotCompileException)e;
            Expression exp = cce.getExpression();
            if (exp != null) {
                Location loc = exp.getLocation();
                message = message + " at " + loc.getLineNumber() + " of " + loc.getSystemId();
            }
        }

        // Recoverable CannotCompileExceptions are always silent. Other failures become an
        // AssertionError when assertions or byte code debugging are on, and otherwise are at most
        // logged as a fallback to the interpreter.
        if (!(e instanceof CannotCompileException && ((CannotCompileException) e).isRecoverable())) {
            if (Configuration.isAssertionsEnabled() || isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + message);
                e.printStackTrace(System.err);
                throw new AssertionError(e);
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + message + ") - using interpreter");
            }
        }
    }

    /**
     * Compile code to return an iterator over the result
     * @param expr the expression to be evaluated
     */
    public void compileToIterator(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToIterator(this, expr);
    }

    /**
     * Compile code to push the result
     * @param expr the expression to be evaluated
     */
    public void compileToPush(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToPush(this, expr);
    }

    /**
     * Compile code to run setting it as an Item
     * @param expr the expression to be evaluated
     */
    public void compileToItem(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToItem(this, expr);
    }

    /**
     * Compile code to run setting it as an effective boolean value
     * @param expr the expression to be evaluated
     */
    public void compileToBoolean(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToBoolean(this, expr);
    }

    /**
     * Compile code to run setting it as a primitive value
     * @param expr the expression to be evaluated
     * @param c the class the resulting value must be held as
     */
    public void compileToPrimitive(Expression expr, Class c) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToPrimitive(this, expr, c, null);
    }

    private ExpressionCompiler getExpressionCompiler(Expression expr) throws CannotCompileException {
        return ExpressionCompilerMap.getExpressionCompiler(expr, this);
    }

    /**
     * Determine whether an expression's type can be accessd using an integer
     * @param exp the expression in question
     * @return true if the value can be held in an integer primitive value
     */
    public boolean isInRangeForInt(Expression exp) {
        // getIntegerBounds returns null when the range is unknown, and then the expression is
        // reported as not in range.
        IntegerValue[] bounds = exp.getIntegerBounds();
        return bounds != null &&
                bounds[0].compareTo(Integer.MIN_VALUE) >=  0 &&
                bounds[1].compareTo(Integer.MAX_VALUE) <= 0;
    }

    /**
     * Determine whether an expression's type can be accessd using a long
     * @param exp the expression in question
     * @return true if the value can be held in a long primitive value
     */
    public boolean isInRangeForLong(Expression exp) {
        IntegerValue[] bounds = exp.getIntegerBounds();
        return bounds != null &&
                bounds[0].compareTo(Long.MIN_VALUE) >=  0 &&
                bounds[1].compareTo(Long.MAX_VALUE) <= 0;
    }

    /**
     * Compile code to run setting it as a primitive value
     * @param expr the expression to be evaluated
     * @param requiredClass the class the resulting value must be held as
     * @param onEmpty the action to take if the expression returns the empty sequence
     */
    public void compileToPrimitive(Expression expr, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToPrimitive(this, expr, requiredClass, onEmpty);
    }

    /**
     * Get the generator currently in use
     * @return the current Generator
     */
     public Generator getCurrentGenerator(){
        return currentMethods.peek().currentGenerator;
     }

    /**
     * Pop the method we are currently compiling off of the stack
     */
    public void popCurrentMethodInfo() {
        // checkLabels runs before the pop, so any label problem in a method is reported while its
        // info is still current.
        currentMethods.peek().checkLabels();
        currentMethods.pop();
    }

    /**
     * Generate code to obtain the dynamic context
     */
    public void generateGetContext() {
        GeneratedMethodInfo gci = currentMethods.peek();
        if (gci.isContextVariableAnArgument()) {
            getCurrentGenerator().loadArg(gci.getContextVariablePosition());
        } else {
            getCurrentGenerator().loadLocal(gci.getContextVariablePosition());
        }
    }

    /**
     * Generate code to obtain the current outputter
     */
    public void generateGetOutputter() {
        GeneratedMethodInfo gci = currentMethods.peek();
        // -1 marks a method that has no outputter, such as iterate or evaluateItem. Asking for the
        // outputter there is a code generation error.
        if (gci.getOutputterPosition() == -1) {
            throw new AssertionError();
        } else {
            getCurrentGenerator().loadArgOrLocal(gci.getOutputterPosition());
        }
    }

    /**
     * Generate code to throw a dynamic error at run-time
     * @param message the text of the message
     * @param errorCode the code to be associated with this message
     * @param locator the location in the source code
     * @param isTypeError true if the error is a type error
     * (which affects a few errors in XQuery, notably the one thrown when
     * a function has the wrong arity)
     */
    public void generateDynamicError(String message, String errorCode, SourceLocator locator, boolean isTypeError) {
        Generator ga = getCurrentGenerator();
        // The operands are pushed in the order of the makeXPathException parameters: message,
        // error code, system id, line number, type-error flag.
        ga.push(message);
        ga.push(errorCode);
        pushLocation(locator, ga);
        ga.push(isTypeError);
        ga.invokeStaticMethod(Callback.class, "makeXPathException", String.class, String.class, String.class, int.class, boolean.class);
        ga.throwException();
    }

    /**
     * Generate code to throw a dynamic error at run-time
     * @param builder An objet that on request will generate code for putting the message
     * on the extack.
     * @param errorCode the code to be associated with this message
     * @param locator the location in the source code
     * @param isTypeError true if the error is a type error
     * (which affects a few errors in XQuery, notably the one thrown when
     * a function has the wrong arity)
     */
    public void generateParameterizedDynamicError(MessageBuilder builder, String errorCode, SourceLocator locator, boolean isTypeError) {
        Generator ga = getCurrentGenerator();
        // The builder must leave exactly one String on the operand stack, which becomes the
        // message argument.
        builder.generateErrorMessage();
        ga.push(errorCode);
        pushLocation(locator, ga);
        ga.push(isTypeError);
        ga.invokeStaticMethod(Callback.class, "makeXPathException", String.class, String.class, String.class, int.class, boolean.class);
        ga.throwException();
    }

    /**
     * Push the details of the location onto the stack
     * @param locator object containing the details of the location
     * @param ga the Generator to be used during code generation
     */

    private void pushLocation(SourceLocator locator, Generator ga) {
        // makeXPathException expects the system id and line number. With no locator it gets null
        // and -1.
        if (locator!=null) {
            ga.push(locator.getSystemId());
            ga.push(locator.getLineNumber());
        } else {
            ga.pushNull();
            ga.push(-1);
        }
    }

    /**
     * Convert the generated bytecode into a class
     * @param writer the class writer
     * @param className the name of the class generated
     * @return the loaded class
     */

    public Class makeClass(ClassWriter writer, String className) {

        ClassVisitor cv = writer;
        cv = makeAnnotatedTraceClassVisitor(cv, className);

        // makeClass always pops the class on top of the stack, so the name passed in must match
        // it. Otherwise the wrong class's statics would be declared and the class stack would fall
        // out of step.
        if (!getCurrentClass().className.equals(className)) {
                throw new AssertionError(getCurrentClass().className + " != " + className);
        }

        // Every static field must be declared before visitEnd closes the class. The values are
        // assigned only after the class has been loaded, further down.
        for (StaticVariableInfo staticVar : getCurrentClass().staticVarsMap.values()) {
            cv.visitField(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, staticVar.name, Type.getType(staticVar.classVar).getDescriptor(), null, null).visitEnd();
        }

        cv.visitEnd();

        byte[] classFile = writer.toByteArray();
        // The class loader is created lazily, once for each CompilerService, and every generated
        // class is registered with that same loader.
        if (myClassLoader == null) {
            myClassLoader = Version.platform.makeGeneratedClassLoader(config, getClass());
        }
        try {
            ((GeneratedClassLoader) myClassLoader).registerClass(className, classFile);
            Class myClass = myClassLoader.loadClass(className);
            // An instance is created once here, presumably to force class initialization before
            // the static fields are set by reflection.
            myClass.newInstance();

            for (StaticVariableInfo staticVar : getCurrentClass().staticVarsMap.values()) {
                try {
                    // Passing null as the target sets the public static field on the class itself.
                    // This runs after loading because the values are live objects that cannot be
                    // put into the class file.
                    myClass.getField(staticVar.name).set(null, staticVar.object);
                } catch (NoSuchFieldException ex) {
                    System.out.println(staticVar.name + " NoSuchException error");
                    String classStr = new String(classFile, "UTF-8");
                    System.out.println(classStr);
                    throw new AssertionError(ex);
                }
            }

            // The class is popped only on success. On failure the AssertionError propagates, and
            // the catch in compileToByteCode pops it instead.
            currentClasses.pop();
            return myClass;

        } catch (Exception e) {
            throw new AssertionError(e);
        }

    }

    /**
     * Add a static variable to the list - checks for duplicates.
     * @param value the value to be saved as a static.
     * @return the variable in case we wish to change or create a variable name.
     **/
     public StaticVariableInfo allocateStaticVariableInfo(Object value) {

        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(value);

        // Values are looked up by ObjectIdentityWrapper, so two identical values within the same
        // class share one static field. The map belongs to the current class, so separate
        // generated classes never share one.
        if (getCurrentClass().staticVarsMap.get(oiw) != null) {
            return getCurrentClass().staticVarsMap.get(oiw);
        } else {
            String name = value.getClass().getSimpleName();
            // getSimpleName of an array class ends with "[]", which is not legal in a field name,
            // so that suffix is removed. A String[] value gets a name such as "nString42", and a
            // plain String gets the same form.
            if (value.getClass().getSimpleName().endsWith("[]")) {
                name = "n" + name.substring(0, name.length()-2) + getUniqueNumber();
            } else {
                name = "n" + name + getUniqueNumber();
            }

            StaticVariableInfo staticVariableInfo = new StaticVariableInfo();
            staticVariableInfo.name = name;
            Class staticClass = value.getClass();
            // Classes whose names start with "gen_" are walked up to their first superclass that
            // doesn't, so the declared type of the static field is a class the generated code can
            // name. For example, gen_Foo extends gen_Bar extends Baz gives a field of type Baz.
            while (staticClass.getName().startsWith("gen_")) {
                staticClass = staticClass.getSuperclass();
            }
            staticVariableInfo.classVar = staticClass;
            staticVariableInfo.object = value;
            getCurrentClass().staticVarsMap.put(oiw, staticVariableInfo);
            return staticVariableInfo;
        }
    }

    /**
     * Add a name to a local string buffer replacing illegal javaIdentifer chars.
     * @param local the local part of the name.
     * @param sb the StringBuffer that will contain the name without illegal
     * java name characters.
     */
     private void appendJavaName(String local, FastStringBuffer sb) {
        for (int i=0; i<local.length(); i++) {
            char c = local.charAt(i);
            // Every character that is not a Java identifier part becomes '_', except '/', which
            // becomes "_Slash_". For example, "a/b-c" gives "a_Slash_b_c".
            if (!Character.isJavaIdentifierPart(c)) {
                if (c == '/') {
                    sb.append("_Slash_");
                } else {
                    sb.cat('_');
                }
            } else {
                sb.cat(c);
            }
        }
    }

    /**
     * Function that generates a valid java name - replaces invalid
     * char with an underscore. May be consolidated with appendJavaName()
     * @param name the Saxon object name
     * @return a java class name
     **/
    public String makeValidJavaName(String name) {
        // Get rid of any blanks.
        name = name.replaceAll(" ", "");
        // The name is cut to 256 characters before invalid characters are replaced. The only
        // expansion is "/" to "_Slash_", so the result can still be longer than 256.
        if (name.length() > 256) {
            name = name.substring(0, 256);
        }
        FastStringBuffer sb = new FastStringBuffer(name.length());
        appendJavaName(name, sb);
        return sb.toString();
    }

    /**
     * Wrap the class visitor in a tracing visitor if byte code display is enabled.
     * @param cv the class visitor to be wrapped
     * @param className the name of the class, used to name the trace file
     * @return the tracing class visitor, or the original one if display is disabled.
     */
    public ClassVisitor makeAnnotatedTraceClassVisitor(ClassVisitor cv, String className) {


        if (isDisplayByteCode()) {

            PrintWriter pw = createPrintWriter(className + ".txt");
            return new TraceClassVisitor(cv, pw);
        }   else {
            return cv;
        }

    }

    /* Allocate and initialize the an instance of an AtomicTypeValidator for a specific UserAtomicType'
     * @param type the UserAtomicType that contains the code necessary to validate
     * a specific string against the type.
     * @param rules the conversion rules to be used
     * @return a newly instantiated AtomicTypeValidator instance of a class that validates a String against the derived type,
     * or null if compilation fails.
     **/
    public com.welromex.ee.bytecode.simtype.AtomicTypeValidator compileAtomicValidator(UserAtomicType type, ConversionRules rules) throws CannotCompileException {
        checkMaxClassesLimit();
        String objectName;
        if (type.isAnonymousType()) {
            objectName = type.getDescription();
        } else {
            objectName = type.getTypeName().getDisplayName();
        }

        try {

        ClassWriter cw = new ClassWriter(flags);

        ClassVisitor cv = cw;

        String className = "TYPE_"+ makeValidJavaName(objectName)
                              + "_" + getUniqueNumber();
        cv = makeAnnotatedTraceClassVisitor(cv, className);

        // declare the class header
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC,
                 className, null, "com/welromex/ee/bytecode/simtype/AtomicTypeValidator",
                                                    new String[0]);

        // Initialize
        pushNewClassInfo(className, GeneratedCode.class, cw);

        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);

        // Initialize the super class:
        ga.loadThis();
        ga.invokeConstructor(Type.getType(AtomicTypeValidator.class), m);
        ga.returnValue();
        ga.endMethod();

        m = Method.getMethod("net.sf.saxon.type.ValidationFailure validate(java.lang.CharSequence)");
        ga = new Generator(Opcodes.ACC_PUBLIC,
             m,
             true,
             cv);
        // Unlike the expression methods, validate takes no context parameter, so contextIsArgument
        // is false.
        pushNewMethodInfo(ga, false, 0, -1);

        try {
            AtomicTypeValidatorCompiler atc = new AtomicTypeValidatorCompiler(type);
                atc.compileAtomicValidator(this, rules);
        } catch (CannotCompileException e) {
            handleCodeGeneratorException(objectName, e);
            currentMethods.pop();
            currentClasses.pop();
            return null;
        }
        ga.returnValue();


        try {
            ga.endMethod();
        } catch (Exception e) {

            handleCodeGeneratorException(objectName, e);
            return null;
        }
        popCurrentMethodInfo();



        cv.visitEnd();

        // The verify failures here reach the VerifyError and RuntimeException handlers below, and
        // each of them pops the class info.
        ExpressionCompiler.verify(cw, objectName, isDebugByteCode());
        Class generated = makeClass(cw, className);
        com.welromex.ee.bytecode.simtype.AtomicTypeValidator gc;
        try {
            gc = (com.welromex.ee.bytecode.simtype.AtomicTypeValidator) generated.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
        return gc;



        } catch (UnsupportedOperationException e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() + ") - using interpreter");
            }
            currentClasses.pop();
            return null;
        } catch (VerifyError e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() + ") - using interpreter");
            }
            currentClasses.pop();
            return null;
        } catch (ClassFormatError e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() + ") - using interpreter");
            }
            currentClasses.pop();
            return null;
        } catch (RuntimeException e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() + ") - using interpreter");
            }
            currentClasses.pop();
            return null;
        }
    }

    public void checkMaxClassesLimit() throws CannotCompileException {
        // The counter is static, so the limit applies to the total across every CompilerService in
        // the JVM, not per instance. The post-increment compares the old value, so compilation is
        // refused only once more than maxClasses classes have been attempted; with maxClasses =
        // 10000 the call that sees a counter of 10001 is the first to throw. The counter also
        // rises on attempts that fail later.
        if (classCounter++ > maxClasses)
        {
            // The exception is marked recoverable, so handleCodeGeneratorException neither prints
            // it nor raises an AssertionError, and the caller falls back to the interpreter.
            throw new CannotCompileException("Too many compiled classes", true);

        }

    }

}
