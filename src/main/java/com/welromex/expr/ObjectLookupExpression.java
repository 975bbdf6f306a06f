package com.welromex.expr;

import com.welromex.functions.extfn.ObjectMap;

import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.LookupExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.functions.hof.CurriedFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * An expression that looks up a named method or field in an external Java object,
 * returning a function to perform the method call where the method can be resolved statically
 */
public class ObjectLookupExpression extends LookupExpression {

    /**
     * Set by typeCheck only when the key is a string literal naming a method that resolves; while
     * it is null, iterate falls back to a map-style lookup on each object.
     */
    private Function reflexiveFunction = null;

    /**
     * Create an ObjectLookupExpression to represent the combination of a value (LHS) and a string (RHS)
     * @param start the starting object
     * @param step  a string identifier giving the name of a key or field
     */

    public ObjectLookupExpression(Expression start, Expression step) {
        super(start, step);
    }

    /**
     * Get the item type of the result. Where the target is an external Java object and the
     * name is a string literal, this is the function type of the named method
     */

    @Override
    public final ItemType getItemType() {
        ItemType objectType = getLhsExpression().getItemType();
        if (objectType instanceof JavaExternalObjectType && getRhsExpression() instanceof StringLiteral) {
            String fieldName = ((StringLiteral) getRhsExpression()).getStringValue();
            Map<String, Function> methodMap = getConfiguration().makeMethodMap(
                    ((JavaExternalObjectType)objectType).getJavaClass(), fieldName);
            // An unresolvable name gives the error type, so static analysis knows no item can be
            // produced; a non-Java target or a computed key gives any item type.
            Function method = methodMap.get(fieldName);
            if (method != null) {
                return method.getFunctionItemType();
            } else {
                return ErrorType.getInstance();
            }
        } else {
            return AnyItemType.getInstance();
        }
    }

    /**
     * Perform the typechecking of the expression. The name of the key must be a sequence of one or
     * more strings; if it is a string literal, the named method is resolved statically.
     *
     * @param visitor         an expression visitor
     * @param contextInfo the type of the context item
     * @return the original expression
     * @throws XPathException if the expression has a type error, or if no unique method
     *                        of the given name is found
     */

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Configuration config = visitor.getConfiguration();
        getLhs().typeCheck(visitor, contextInfo);
        // Recorded as soon as the object side is checked, so computeCardinality can promise at
        // most one result when both sides are singletons.
        isSingleContainer = getLhsExpression().getCardinality() == StaticProperty.EXACTLY_ONE;
        getRhs().typeCheck(visitor, contextInfo);

        RoleDiagnostic role =
                new RoleDiagnostic(1, "?", 1);
        TypeChecker typeChecker = config.getTypeChecker(false);
        SequenceType requiredType = BuiltInAtomicType.STRING.oneOrMore();
        // staticTypeCheck may wrap or replace the key expression, so the checked form is stored
        // back before its cardinality or literal-ness is tested.
        setRhsExpression(typeChecker.staticTypeCheck(getRhsExpression(), requiredType, role, visitor));
        isSingleEntry = getRhsExpression().getCardinality() == StaticProperty.EXACTLY_ONE;

        ItemType containerType = getLhsExpression().getItemType();
        if (getRhsExpression() instanceof StringLiteral && containerType instanceof JavaExternalObjectType) {
            JavaExternalObjectType target = (JavaExternalObjectType) containerType;
            Class<?> theClass = target.getJavaClass();
            String methodName = ((StringLiteral) getRhsExpression()).getStringValue();
            // "this" is not resolved as a method; no bound function is kept, so evaluation uses
            // the map-style lookup instead.
            if (methodName.equals("this")) {
                return this;
            }

            // The map is built for the requested name only; a null entry means no single method of
            // that name exists, which is reported as a type error at this location.
            Map<String, Function> methodMap = ObjectMap.makeMethodMap(config, theClass, methodName);
            Function method = methodMap.get(methodName);
            if (method == null) {
                XPathException err = new XPathException("No unique method " + methodName +
                                                                " found in class " + theClass, "XPTY0004");
                err.setIsTypeError(true);
                err.setLocation(getLocation());
                throw err;
            }
            reflexiveFunction = method;
        }
        return this;
    }

    /**
     * Copy this expression.
     *
     * @param rebindings holds all variable bindings retained with the expression
     * @return the copied expression
     */
    @Override
    public LookupExpression copy(RebindingMap rebindings) {
        ObjectLookupExpression exp = new ObjectLookupExpression(
                getLhsExpression().copy(rebindings),
                getRhsExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        // An object lookup is never an array or map lookup, whatever flags the source held.
        exp.isArrayLookup = false;
        exp.isMapLookup = false;
        exp.isSingleEntry = isSingleEntry;
        exp.isSingleContainer = isSingleContainer;
        exp.reflexiveFunction = reflexiveFunction;
        return exp;
    }

    /**
     * Determine the cardinality of the expression.
     */

    @Override
    public int computeCardinality() {
        // Each object yields at most one value per key, so one object with one key gives zero or
        // one result.
        if (isSingleContainer && isSingleEntry) {
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        } else {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
    }


    /**
     * Iterate over the sequence of values
     */
    @Override
    @SuppressWarnings("Convert2Lambda")
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Configuration config = context.getConfiguration();
        SequenceIterator baseIterator = getLhsExpression().iterate(context);
        if (reflexiveFunction != null) {
            return new ItemMappingIterator(baseIterator, new ItemMappingFunction() {
                @Override
                public Item mapItem(Item item) throws XPathException {
                    // bind the target object as the first argument of the method
                    Sequence[] boundArgs = new Sequence[reflexiveFunction.getArity()];
                    // The target object fills the first argument slot; the other slots stay null
                    // for the caller's arguments.
                    boundArgs[0] = item;
                    return new CurriedFunction(reflexiveFunction, boundArgs);
                }
            });
        } else {
            // The key is evaluated once for the whole sequence of objects, not once per object.
            GroundedValue rhs = getRhsExpression().iterate(context).materialize();
            final String key = rhs.getStringValue();
            return new ItemMappingIterator(baseIterator,
                    new ItemMappingFunction() {
                        public Item mapItem(Item item) throws XPathException {
                            return (Item) config.externalObjectAsMap((ObjectValue) item, key).get((StringValue) rhs);
                        }
                    });
        }
    }


}
