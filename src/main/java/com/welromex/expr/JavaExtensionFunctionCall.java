package com.welromex.expr;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.welromex.ee.bytecode.util.Callback;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrMore;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ExternalObject;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A call on a Java extension function: a static or instance method, a constructor, or a field of
 * a Java class, bound by the Java extension library. For an instance method or field the first
 * argument supplies the target object. A leading parameter of type XPathContext is supplied from
 * the dynamic context and takes no argument. Argument values are converted to the Java types of
 * the parameters, and the Java result is converted back to an XPath value: strings, booleans,
 * numbers and nodes to their XPath equivalents, arrays and collections to sequences, null and
 * void to the empty sequence, and any other object to an external object.
 */
public class JavaExtensionFunctionCall extends FunctionCall {

    private final StructuredQName functionName;
    private final Class<?> theClass;
    private final AccessibleObject theMethod;
    private Class<?>[] parameterTypes;
    private boolean usesContext;
    private boolean needsTarget;
    private ItemType requiredType = AnyItemType.getInstance();

    /**
     * Create a call on a Java extension function
     *
     * @param functionName the name by which the function was called
     * @param theClass     the Java class to which the member belongs
     * @param theMethod    the method, constructor or field to be invoked
     * @param arguments    the argument expressions, the target object first for an instance member
     */
    public JavaExtensionFunctionCall(StructuredQName functionName, Class<?> theClass,
                                     AccessibleObject theMethod, Expression[] arguments) {
        this.functionName = functionName;
        this.theClass = theClass;
        this.theMethod = theMethod;
        setOperanda(arguments, OperandRole.SAME_FOCUS_ACTION);
        Class<?>[] params;
        int modifiers;
        if (theMethod instanceof Method) {
            params = ((Method) theMethod).getParameterTypes();
            modifiers = ((Method) theMethod).getModifiers();
        } else if (theMethod instanceof Constructor) {
            params = ((Constructor<?>) theMethod).getParameterTypes();
            // A constructor is treated as static, so it never takes a target argument.
            modifiers = Modifier.STATIC;
        } else {
            // A field takes no parameters. Whether it needs a target depends on its own static
            // modifier.
            params = new Class<?>[0];
            modifiers = ((Field) theMethod).getModifiers();
        }
        // Only the first parameter is checked for XPathContext. A context parameter in any other
        // position is treated as an ordinary argument.
        usesContext = params.length > 0 && params[0] == XPathContext.class;
        // parameterTypes leaves out the context, so its length is the number of XPath arguments
        // after any target. For example, an instance method (XPathContext, String, int) gives
        // {String, int}, and the call takes the target plus two arguments.
        parameterTypes = usesContext ? java.util.Arrays.copyOfRange(params, 1, params.length) : params;
        needsTarget = !Modifier.isStatic(modifiers);
    }

    /**
     * Get the method, constructor or field that this call invokes
     *
     * @return the target member
     */
    public AccessibleObject getTargetMethod() {
        return theMethod;
    }

    /**
     * Get the Java class to which the target member belongs
     *
     * @return the Java class
     */
    public Class<?> getTargetClass() {
        return theClass;
    }

    @Override
    public StructuredQName getObjectName() {
        return functionName;
    }

    /**
     * Make the call ready for evaluation without the static processing of a compilation (as
     * when it is loaded from an exported package): the target member is made accessible where
     * the Java platform allows it.
     *
     * @param config the configuration in which the call will be evaluated
     */
    public void prepareForDynamicCall(Configuration config) {
        // trySetAccessible returns false rather than throwing when the platform denies access.
        // That outcome is ignored here, so a denial shows up at invocation as an
        // IllegalAccessException.
        theMethod.trySetAccessible();
    }

    /**
     * Narrow the static item type of the result to a specific Java class
     *
     * @param type the type of external object that the function returns
     */
    public void adjustRequiredType(JavaExternalObjectType type) {
        // This narrows the static type only; the result is not checked against it at run time.
        requiredType = type;
    }

    @Override
    public ItemType getItemType() {
        return requiredType;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence[] args = evaluateArguments(context);
        Object target = null;
        int first = 0;
        if (needsTarget && !(theMethod instanceof Constructor)) {
            // An empty first argument is reported as SXJE0007 instead of invoking with a null
            // target.
            if (args.length == 0 || args[0].head() == null) {
                throw new XPathException("The first argument of an instance-level Java extension function " +
                                                 "must supply the target object", "SXJE0007", getLocation());
            }
            target = toJava(args[0], theClass, context);
            first = 1;
        }
        int n = parameterTypes.length;
        // The context, when used, goes first, followed by the converted arguments in declared
        // order.
        Object[] params = new Object[n + (usesContext ? 1 : 0)];
        int p = 0;
        if (usesContext) {
            params[p++] = context;
        }
        for (int i = 0; i < n; i++) {
            params[p++] = toJava(args[first + i], parameterTypes[i], context);
        }
        Object result;
        try {
            if (theMethod instanceof Method) {
                Method m = (Method) theMethod;
                result = m.invoke(target, params);
                // A void method always gives the empty sequence.
                if (m.getReturnType() == void.class) {
                    result = null;
                }
            } else if (theMethod instanceof Constructor) {
                result = ((Constructor<?>) theMethod).newInstance(params);
            } else {
                result = ((Field) theMethod).get(target);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An XPathException thrown by the Java code is rethrown unwrapped, so its own error
            // code reaches the caller.
            if (cause instanceof XPathException) {
                throw (XPathException) cause;
            }
            // A cause that is not an Exception is wrapped together with its
            // InvocationTargetException.
            throw Callback.makeJavaInvocationException(
                    cause instanceof Exception ? (Exception) cause : e, this);
        } catch (IllegalAccessException | InstantiationException | IllegalArgumentException e) {
            throw Callback.makeJavaInvocationException(e, this);
        }
        return fromJava(result).iterate();
    }

    /**
     * Convert an argument value to the Java type of a parameter
     */
    private Object toJava(Sequence value, Class<?> type, XPathContext context) throws XPathException {
        // A parameter that accepts the Sequence itself receives it in grounded form. Object is
        // excluded so that an Object parameter goes through item conversion.
        if (type != Object.class && type.isInstance(value)) {
            return value instanceof GroundedValue ? value : value.materialize();
        }
        // A SequenceIterator parameter receives a live iterator rather than a grounded value.
        if (type == SequenceIterator.class) {
            return value.iterate();
        }
        // Only these exact types are recognised. A parameter declared as ArrayList or Set falls
        // through to single-item conversion. Items for a List or Collection are converted as for
        // Object.
        if (type.isArray() || type == List.class || type == Collection.class) {
            Class<?> itemType = type.isArray() ? type.getComponentType() : Object.class;
            List<Object> list = new ArrayList<>();
            SequenceIterator iter = value.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                list.add(itemToJava(item, itemType, context));
            }
            if (!type.isArray()) {
                return list;
            }
            // For a primitive component type, Array.set unboxes each element. For example, (1, 2)
            // converts to long[]{1, 2}.
            Object array = Array.newInstance(itemType, list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, list.get(i));
            }
            return array;
        }
        Item item = value.head();
        if (item == null) {
            // An empty sequence gives null for a reference type. A primitive parameter cannot take
            // null, so it is an error instead.
            if (type.isPrimitive()) {
                throw new XPathException("An empty sequence cannot be supplied for a Java parameter of type " +
                                                 type.getName(), "SXJE0021", getLocation());
            }
            return null;
        }
        // Only the first item is converted for a single-valued parameter, and any further items
        // are ignored.
        return itemToJava(item, type, context);
    }

    private Object itemToJava(Item item, Class<?> type, XPathContext context) throws XPathException {
        if (item instanceof ExternalObject) {
            Object obj = ((ExternalObject<?>) item).getObject();
            // Primitive parameter types are compared through their wrapper class, because
            // isInstance is always false for a primitive class.
            if (obj == null || wrapperOf(type).isInstance(obj)) {
                return obj;
            }
        }
        if (type.isInstance(item)) {
            return item;
        }
        if (type == String.class || type == CharSequence.class) {
            return item.getStringValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // This uses the effective boolean value, so the string "false" converts to true and
            // the number 0 converts to false.
            return item.effectiveBooleanValue();
        }
        if (type == Object.class) {
            // Nodes and non-atomic items pass through unchanged. Atomic values become Boolean,
            // Long for integers, Double for other numbers, and String for everything else. For
            // example, xs:decimal 1.5 becomes 1.5 as a Double.
            if (item instanceof NodeInfo || !(item instanceof AtomicValue)) {
                return item;
            } else if (item instanceof BooleanValue) {
                return ((BooleanValue) item).getBooleanValue();
            } else if (item instanceof IntegerValue) {
                return ((IntegerValue) item).longValue();
            } else if (item instanceof NumericValue) {
                return ((NumericValue) item).getDoubleValue();
            } else {
                return item.getStringValue();
            }
        }
        NumericValue num = item instanceof NumericValue ? (NumericValue) item : null;
        try {
            if (type == int.class || type == Integer.class) {
                // Narrowing goes through the long value, so out-of-range numbers wrap: 4294967297
                // becomes 1. Strings are trimmed before parsing, so " 42 " gives 42.
                return num != null ? (int) num.longValue() : Integer.parseInt(item.getStringValue().trim());
            } else if (type == long.class || type == Long.class) {
                return num != null ? num.longValue() : Long.parseLong(item.getStringValue().trim());
            } else if (type == short.class || type == Short.class) {
                return num != null ? (short) num.longValue() : Short.parseShort(item.getStringValue().trim());
            } else if (type == byte.class || type == Byte.class) {
                return num != null ? (byte) num.longValue() : Byte.parseByte(item.getStringValue().trim());
            } else if (type == double.class || type == Double.class) {
                return num != null ? num.getDoubleValue() : Double.parseDouble(item.getStringValue().trim());
            } else if (type == float.class || type == Float.class) {
                return num != null ? num.getFloatValue() : Float.parseFloat(item.getStringValue().trim());
            } else if (type == BigDecimal.class) {
                return num != null ? num.getDecimalValue() : new BigDecimal(item.getStringValue().trim());
            } else if (type == BigInteger.class) {
                return num != null ? num.getDecimalValue().toBigInteger() : new BigInteger(item.getStringValue().trim());
            } else if (type == char.class || type == Character.class) {
                // Exactly one UTF-16 unit is required. Any other length, including a character
                // written as a surrogate pair, falls through to the error below.
                String s = item.getStringValue();
                if (s.length() == 1) {
                    return s.charAt(0);
                }
            }
        } catch (NumberFormatException e) {
            // reported below as a failed conversion
        }
        // This is reached on a parse failure and on any target type not handled above.
        throw new XPathException("Cannot convert the supplied value (" + item.getStringValue() +
                                         ") to the required Java type " + type.getName(), "SXJE0021", getLocation());
    }

    private static Class<?> wrapperOf(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        // Reading from a one-element primitive array yields a boxed value, so int.class gives
        // Integer.class.
        return Array.get(Array.newInstance(type, 1), 0).getClass();
    }

    /**
     * Convert the result of the Java call to an XPath value
     */
    private GroundedValue fromJava(Object result) throws XPathException {
        if (result == null) {
            return EmptySequence.getInstance();
        } else if (result instanceof Sequence) {
            // Sequence results are grounded so that they stay usable after the call returns.
            return ((Sequence) result).materialize();
        } else if (result instanceof String || result instanceof CharSequence) {
            return new StringValue((CharSequence) result);
        } else if (result instanceof Boolean) {
            return BooleanValue.get((Boolean) result);
        } else if (result instanceof Integer || result instanceof Long || result instanceof Short || result instanceof Byte) {
            // All Java integral types become xs:integer.
            return new Int64Value(((Number) result).longValue());
        } else if (result instanceof Double) {
            return new DoubleValue((Double) result);
        } else if (result instanceof Float) {
            return new FloatValue((Float) result);
        } else if (result instanceof BigDecimal) {
            return new BigDecimalValue((BigDecimal) result);
        } else if (result instanceof BigInteger) {
            return IntegerValue.makeIntegerValue((BigInteger) result);
        } else if (result instanceof Character) {
            return new StringValue(result.toString());
        } else if (result.getClass().isArray() || result instanceof Collection) {
            List<Item> items = new ArrayList<>();
            Iterable<?> members = result instanceof Collection
                    ? (Collection<?>) result : java.util.Arrays.asList(boxArray(result));
            for (Object member : members) {
                for (Item item : fromJava(member).asIterable()) {
                    items.add(item);
                }
            }
            return new ZeroOrMore<>(items);
        } else {
            return new ObjectValue<>(result);
        }
    }

    private static Object[] boxArray(Object array) {
        Object[] boxed = new Object[Array.getLength(array)];
        for (int i = 0; i < boxed.length; i++) {
            boxed[i] = Array.get(array, i);
        }
        return boxed;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression[] args = new Expression[getArity()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i).copy(rebindings);
        }
        JavaExtensionFunctionCall call = new JavaExtensionFunctionCall(functionName, theClass, theMethod, args);
        // The constructor recomputes the parameter data from the member. The required type and the
        // location are not set there, so they are copied explicitly.
        call.requiredType = requiredType;
        call.setLocation(getLocation());
        return call;
    }

    @Override
    public String getExpressionName() {
        return "javaCall";
    }
}
