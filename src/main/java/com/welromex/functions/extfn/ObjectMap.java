/*
 * Exposes a Java object held in an ObjectValue as a map from method names to function items, each
 * with the object already bound as its first argument. makeMethodMap scans the class's public
 * instance methods and keys each one under its plain name and under name_arity. Any key claimed
 * twice is dropped, and the rest are turned into extension function items through makeFunction.
 * toMap curries these with the object and adds a zero-argument "this" entry that returns the
 * wrapper itself.
 */
package com.welromex.functions.extfn;

import com.welromex.config.JavaExtensionLibrary;
import com.welromex.config.ProfessionalConfiguration;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.hof.CurriedFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * <p>This class implements the saxonx:object-map extension function.</p>
 */

public class ObjectMap extends SystemFunction {


    /**
     * Call the function to return a map view of the supplied Java object
     *
     * @param context   the dynamic evaluation context
     * @param arguments the actual arguments to the function
     */

    @Override
    public MapItem call(XPathContext context, Sequence[] arguments)
            throws XPathException {
        // The first argument's first item is cast to ObjectValue, and passing null as required
        // keeps every eligible method.
        ObjectValue<?> value = (ObjectValue) arguments[0].head();
        return toMap(context.getConfiguration(), value, null);
    }

    /**
     * When required is not null, only the key equal to it can appear, and that key may be a plain
     * name or a name_arity form.
     */
    public static MapItem toMap(Configuration config, ObjectValue value, String required) {
        Object obj = value.getObject();
        DictionaryMap mapView = new DictionaryMap();
        // Both the license feature and the external-functions property must hold; otherwise an
        // empty DictionaryMap is returned, without even the "this" entry.
        if (config.isLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION) && config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
            Map<String, Function> methodMap = makeMethodMap(config, obj.getClass(), required);
            for (String key : methodMap.keySet()) {
                Function method = methodMap.get(key);
                // The array has one slot per argument of the function item, but only slot 0 is
                // filled with the object. The null slots stay open, so a method with two Java
                // parameters becomes a two-argument map entry.
                Sequence[] boundArgs = new Sequence[method.getArity()];
                boundArgs[0] = value;
                CurriedFunction fn = new CurriedFunction(method, boundArgs);
                mapView.initialPut(key, fn);
            }
            // The lambda ignores its context and arguments and returns the same ObjectValue on
            // every call.
            Callable returnThis = (context, args) -> value;
            mapView.initialPut("this", new CallableFunction(0, returnThis, AnyFunctionType.getInstance()));
            return mapView;
        } else {
            return mapView;
        }
    }

    public static Map<String, Function> makeMethodMap(Configuration config, Class javaClass, String required) {
        HashMap<String, Function> methodMap = new HashMap<>();

        Set<String> methodsFound = new HashSet<>();
        Map<String, Method> retainedMethods = new HashMap<>();
        // getMethods also returns public methods inherited from superclasses and interfaces, so
        // methods such as toString get entries too.
        Method[] methods = javaClass.getMethods();
        for (Method theMethod : methods) {
            if (!Modifier.isPublic(theMethod.getModifiers()) || Modifier.isStatic(theMethod.getModifiers())) {
                continue;
            }
            if (theMethod.isSynthetic()) {
                continue;
            }
            // overloaded names are ambiguous and therefore dropped
            for (String name : new String[]{theMethod.getName(), theMethod.getName() + "_" + theMethod.getParameterCount()}) {
                // For example, with foo() and foo(int), "foo" is removed on its second sighting,
                // while "foo_0" and "foo_1" each keep one method. A third sighting finds the key
                // in methodsFound again, so the key never returns.
                if (required == null || required.equals(name)) {
                    if (methodsFound.contains(name)) {
                        retainedMethods.remove(name);
                    } else {
                        methodsFound.add(name);
                        retainedMethods.put(name, theMethod);
                    }
                }
            }
        }

        // config must be a ProfessionalConfiguration for this cast to succeed, and one library and
        // one static context serve every retained method.
        JavaExtensionLibrary lib = new JavaExtensionLibrary((ProfessionalConfiguration) config);
        StaticContext env = new IndependentContext(config);
        for (Map.Entry<String, Method> entry : retainedMethods.entrySet()) {
            Function fn = makeFunction(lib, env, javaClass, entry.getValue());
            // A method for which the library yields no function item is left out of the map
            // instead of causing a failure.
            if (fn != null) {
                methodMap.put(entry.getKey(), fn);
            }
        }

        return methodMap;
    }

    private static Function makeFunction(JavaExtensionLibrary library, StaticContext env, Class javaClass, Method theMethod) {
        try {
            // The local name is always the plain Java method name, even for a name_arity key, so
            // it is the arity passed with it that picks among overloads.
            StructuredQName functionName = new StructuredQName(
                    "java",
                    "java:" + javaClass.getName() + "?void=this",
                    theMethod.getName());
            int methodArgs = theMethod.getParameterCount();
            // The extra slot is the target object, so a method with two Java parameters gets arity
            // 3. A leading XPathContext parameter is not counted, so (XPathContext, String) gives
            // arity 2.
            int arity = 1 + methodArgs;
            if (methodArgs >= 1 && theMethod.getParameterTypes()[0].equals(XPathContext.class)) {
                arity--;
            }
            SymbolicName.F sName = new SymbolicName.F(functionName, arity);
            return library.getFunctionItem(sName, env);
        } catch (XPathException e) {
            // A failure to resolve the function item surfaces as an AssertionError wrapping the
            // XPathException.
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the type an entry has after currying: the first argument type is dropped, the result
     * type is kept, and the whole is wrapped as exactly one function item. A key with no entry
     * gives null.
     */
    private static SequenceType getFieldType(Map<String, Function> methodMap, String field) {
        Function fn = methodMap.get(field);
        if (fn == null) {
            return null;
        }
        FunctionItemType base = fn.getFunctionItemType();
        SequenceType resultType = base.getResultType();
        SequenceType[] baseArgTypes = base.getArgumentTypes();
        SequenceType[] curriedArgTypes = Arrays.copyOfRange(baseArgTypes, 1, baseArgTypes.length);
        FunctionItemType curried = new SpecificFunctionType(curriedArgTypes, resultType);
        return SequenceType.makeSequenceType(curried, StaticProperty.EXACTLY_ONE);
    }

}
