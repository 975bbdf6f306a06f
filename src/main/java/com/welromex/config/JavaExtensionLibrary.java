package com.welromex.config;

import com.welromex.expr.JavaExtensionFunctionCall;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * The JavaExtensionLibrary binds calls on functions whose namespace identifies a Java class to
 * the public methods, constructors and fields of that class. The class is the one declared for
 * the namespace URI with {@link #declareJavaClass}, or else the one named in a URI of the form
 * "java:classname"; unless the strict URI format is in force, the last path segment of any other
 * URI is also taken as a class name. A hyphenated local name matches the camel-case Java name
 * ("to-string" matches toString), "new" calls a constructor, and an instance method or field takes
 * its target object as the first argument. Java extension functions need a license for the
 * professional edition.
 */
public class JavaExtensionLibrary implements FunctionLibrary {

    private static final UType NUMERIC = UType.DECIMAL.union(UType.FLOAT).union(UType.DOUBLE).union(UType.UNTYPED_ATOMIC);

    private final ProfessionalConfiguration config;
    private final HashMap<String, Class<?>> explicitMappings = new HashMap<>(10);
    private boolean strictUriFormat;

    public JavaExtensionLibrary(ProfessionalConfiguration config) {
        this.config = config;
        strictUriFormat = !config.getBooleanProperty(Feature.ALLOW_OLD_JAVA_URI_FORMAT);
    }

    /**
     * Declare the Java class whose members implement the functions in a namespace
     *
     * @param uri       the namespace URI
     * @param theClass  the Java class
     */

    public void declareJavaClass(String uri, Class<?> theClass) {
        explicitMappings.put(uri, theClass);
    }

    /**
     * Say whether only URIs of the form "java:classname" (besides declared URIs) identify a class
     *
     * @param strict true to require the "java:" form
     */

    public void setStrictJavaUriFormat(boolean strict) {
        strictUriFormat = strict;
    }

    /**
     * Get the Java class identified by a namespace URI
     *
     * @return the class, or null if the URI identifies no class that can be loaded
     */

    private Class<?> getExternalJavaClass(String uri) {
        Class<?> c = explicitMappings.get(uri);
        if (c != null) {
            return c;
        }
        String className;
        if (uri.startsWith("java:")) {
            className = uri.substring(5);
        } else if (strictUriFormat) {
            return null;
        } else {
            className = uri.substring(uri.lastIndexOf('/') + 1);
        }
        int q = className.indexOf('?');
        if (q >= 0) {
            className = className.substring(0, q);
        }
        if (className.isEmpty()) {
            return null;
        }
        try {
            return config.getClass(className, false, null);
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Find the public members of a class that a call with this local name and arity can invoke
     */

    private static List<AccessibleObject> getCandidates(Class<?> theClass, String localName, int arity) {
        List<AccessibleObject> candidates = new ArrayList<>();
        if (localName.equals("new")) {
            for (Constructor<?> c : theClass.getConstructors()) {
                if (countArguments(c.getParameterTypes(), true) == arity) {
                    candidates.add(c);
                }
            }
            return candidates;
        }
        String javaName = toCamelCase(localName);
        for (Method m : theClass.getMethods()) {
            if ((m.getName().equals(localName) || m.getName().equals(javaName)) && !m.isBridge() && !m.isSynthetic() &&
                    countArguments(m.getParameterTypes(), Modifier.isStatic(m.getModifiers())) == arity) {
                candidates.add(m);
            }
        }
        for (Field f : theClass.getFields()) {
            if ((f.getName().equals(localName) || f.getName().equals(javaName)) &&
                    (Modifier.isStatic(f.getModifiers()) ? 0 : 1) == arity) {
                candidates.add(f);
            }
        }
        return candidates;
    }

    /**
     * The number of arguments of a call: the parameters, less a leading XPathContext, plus one for
     * the target of an instance member
     */

    private static int countArguments(Class<?>[] params, boolean isStatic) {
        int n = params.length;
        if (n > 0 && params[0] == XPathContext.class) {
            n--;
        }
        return isStatic ? n : n + 1;
    }

    private static String toCamelCase(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Choose among overloaded members the first whose parameters accept arguments of the given
     * static types
     */

    private static AccessibleObject choose(List<AccessibleObject> candidates, SequenceType[] argTypes) throws XPathException {
        for (AccessibleObject candidate : candidates) {
            Class<?>[] params;
            boolean isStatic;
            if (candidate instanceof Method) {
                params = ((Method) candidate).getParameterTypes();
                isStatic = Modifier.isStatic(((Method) candidate).getModifiers());
            } else if (candidate instanceof Constructor) {
                params = ((Constructor<?>) candidate).getParameterTypes();
                isStatic = true;
            } else {
                return candidate;
            }
            if (params.length > 0 && params[0] == XPathContext.class) {
                params = Arrays.copyOfRange(params, 1, params.length);
            }
            int first = isStatic ? 0 : 1;
            boolean ok = true;
            for (int i = 0; i < params.length && ok; i++) {
                ok = accepts(params[i], argTypes[first + i]);
            }
            if (ok) {
                return candidate;
            }
        }
        throw new XPathException("None of the overloaded Java methods accepts arguments of the types supplied", "SXJE0001");
    }

    private static boolean accepts(Class<?> type, SequenceType argType) {
        UType u = argType == null ? UType.ANY : argType.getPrimaryType().getUType();
        if (u.subsumes(UType.ANY_ATOMIC) || u.overlaps(UType.EXTENSION) || type == Object.class || type.isArray() ||
                java.util.Collection.class.isAssignableFrom(type) || Sequence.class.isAssignableFrom(type) ||
                type == SequenceIterator.class || Item.class.isAssignableFrom(type) && !NodeInfo.class.isAssignableFrom(type)) {
            return true;
        }
        if (type == String.class || type == CharSequence.class) {
            return u.overlaps(UType.STRING_LIKE);
        }
        if (type == boolean.class || type == Boolean.class) {
            return u.overlaps(UType.BOOLEAN);
        }
        if (NodeInfo.class.isAssignableFrom(type)) {
            return u.overlaps(UType.ANY_NODE);
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class || type == Integer.class ||
                type == Long.class || type == Short.class || type == Byte.class || type == BigInteger.class) {
            ItemType t = argType.getPrimaryType();
            return u.overlaps(UType.UNTYPED_ATOMIC) ||
                    t instanceof AtomicType && Type.isSubType((AtomicType) t, BuiltInAtomicType.INTEGER);
        }
        if (type == float.class || type == Float.class) {
            return u.overlaps(NUMERIC) && !u.equals(UType.DOUBLE);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == BigDecimal.class) {
            return u.overlaps(NUMERIC);
        }
        return false;
    }

    private static SequenceType typeOf(Sequence value) throws XPathException {
        Item item = value.head();
        if (item instanceof AtomicValue) {
            return SequenceType.makeSequenceType(((AtomicValue) item).getItemType(), 0);
        } else if (item instanceof NodeInfo) {
            return SequenceType.makeSequenceType(UType.ANY_NODE.toItemType(), 0);
        } else {
            return SequenceType.makeSequenceType(AnyItemType.getInstance(), 0);
        }
    }

    private void checkLicense() {
        config.checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "Java extension functions", -1);
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons)
            throws XPathException {
        StructuredQName name = functionName.getComponentName();
        Class<?> theClass = getExternalJavaClass(name.getURI());
        if (theClass == null) {
            return null;
        }
        checkLicense();
        List<AccessibleObject> candidates = getCandidates(theClass, name.getLocalPart(), staticArgs.length);
        if (candidates.isEmpty()) {
            reasons.add("No public method, constructor or field matching " + name.getLocalPart() + " with " +
                                staticArgs.length + " argument(s) was found in Java class " + theClass.getName());
            return null;
        } else if (candidates.size() == 1) {
            return new JavaExtensionFunctionCall(name, theClass, candidates.get(0), staticArgs);
        } else {
            return new UnresolvedExtensionFunctionCall(name, theClass, candidates, staticArgs);
        }
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        StructuredQName name = functionName.getComponentName();
        Class<?> theClass = getExternalJavaClass(name.getURI());
        return theClass != null && config.isLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION) &&
                !getCandidates(theClass, name.getLocalPart(), functionName.getArity()).isEmpty();
    }

    @Override
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        StructuredQName name = functionName.getComponentName();
        Class<?> theClass = getExternalJavaClass(name.getURI());
        if (theClass == null) {
            return null;
        }
        checkLicense();
        int arity = functionName.getArity();
        List<AccessibleObject> candidates = getCandidates(theClass, name.getLocalPart(), arity);
        if (candidates.isEmpty()) {
            return null;
        }
        SequenceType[] argTypes = new SequenceType[arity];
        Arrays.fill(argTypes, SequenceType.ANY_SEQUENCE);
        return new CallableFunction(arity, (context, args) -> {
            Expression[] literals = new Expression[args.length];
            SequenceType[] actualTypes = new SequenceType[args.length];
            for (int i = 0; i < args.length; i++) {
                GroundedValue value = args[i].materialize();
                literals[i] = Literal.makeLiteral(value);
                actualTypes[i] = typeOf(value);
            }
            AccessibleObject member = candidates.size() == 1 ? candidates.get(0) : choose(candidates, actualTypes);
            return new JavaExtensionFunctionCall(name, theClass, member, literals).iterate(context).materialize();
        }, new SpecificFunctionType(argTypes, SequenceType.ANY_SEQUENCE));
    }

    /**
     * A call on an overloaded Java method, constructor or field name, not yet resolved to one
     * member: it is resolved from the static types of the arguments when it is type-checked or
     * when the types are supplied (as when it is loaded from an exported package), or else from
     * the types of the argument values when it is evaluated.
     */

    public static class UnresolvedExtensionFunctionCall extends FunctionCall {

        private final StructuredQName functionName;
        private final Class<?> theClass;
        private final List<AccessibleObject> candidates;

        public UnresolvedExtensionFunctionCall(StructuredQName functionName, Class<?> theClass,
                                               List<AccessibleObject> candidates, Expression[] arguments) {
            this.functionName = functionName;
            this.theClass = theClass;
            this.candidates = candidates;
            setOperanda(arguments, OperandRole.SAME_FOCUS_ACTION);
        }

        /**
         * Resolve the call, given the types of the arguments
         *
         * @param argTypes the static types of the arguments
         * @return a call on the member chosen
         * @throws XPathException if no member accepts arguments of these types
         */

        public Expression resolve(SequenceType[] argTypes) throws XPathException {
            JavaExtensionFunctionCall call = new JavaExtensionFunctionCall(
                    functionName, theClass, choose(candidates, argTypes), getArguments());
            call.setLocation(getLocation());
            return call;
        }

        @Override
        public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
            SequenceType[] argTypes = new SequenceType[getArity()];
            for (int i = 0; i < argTypes.length; i++) {
                argTypes[i] = getArg(i).getStaticType();
            }
            return resolve(argTypes).typeCheck(visitor, contextInfo);
        }

        @Override
        public int getImplementationMethod() {
            return ITERATE_METHOD;
        }

        @Override
        public SequenceIterator iterate(XPathContext context) throws XPathException {
            Sequence[] args = evaluateArguments(context);
            Expression[] literals = new Expression[args.length];
            SequenceType[] argTypes = new SequenceType[args.length];
            for (int i = 0; i < args.length; i++) {
                GroundedValue value = args[i].materialize();
                literals[i] = Literal.makeLiteral(value);
                argTypes[i] = typeOf(value);
            }
            return new JavaExtensionFunctionCall(functionName, theClass, choose(candidates, argTypes), literals)
                    .iterate(context);
        }

        @Override
        public Expression copy(RebindingMap rebindings) {
            Expression[] args = new Expression[getArity()];
            for (int i = 0; i < args.length; i++) {
                args[i] = getArg(i).copy(rebindings);
            }
            UnresolvedExtensionFunctionCall call = new UnresolvedExtensionFunctionCall(functionName, theClass, candidates, args);
            call.setLocation(getLocation());
            return call;
        }

        @Override
        public String getExpressionName() {
            return "javaCall";
        }
    }
}
