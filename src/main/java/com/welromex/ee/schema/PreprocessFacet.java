/*
 * A schema facet that rewrites a lexical value with an XPath expression instead of restricting it.
 * preprocess binds the incoming text as a string to the action's value variable, evaluates its
 * condition expression and returns the string value of the single result. postprocess does the
 * same with the reverse action, or returns the input unchanged when there is none. Any XPath
 * failure, including an empty result, surfaces as a ValidationException. The facet can also be
 * queried as a one-argument function item that maps a property key to a value.
 */
package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

public class PreprocessFacet extends Facet {

    Configuration config;
    Assertion action;
    Assertion reverseAction;

    /**
     * Leaves action null, so setAction must be called before preprocess or serializeFacet, both of
     * which dereference it.
     */
    public PreprocessFacet(){
    }

    public PreprocessFacet(Assertion action, Assertion reverseAction){
        this.action = action;
        this.reverseAction = reverseAction;
    }

    /**
     * Returning false marks the facet as non-constraining, consistent with testAtomicValue
     * accepting every value.
     */
    public boolean isConstraining(){
        return false;
    }

    /**
     * Get the name of the facet
     *
     * @return the property name, for example "length"
     */
    public String getName() {
        return "preprocess";
    }

    /**
     * Get the value of the facet
     *
     * @return null, as this facet has no simple value
     */
    public String getValue() {
        return null;
    }

    public Assertion getAction(){
        return action;
    }

    public Assertion getReverseAction(){
        return reverseAction;
    }

    public void setAction(Assertion action){
        this.action = action;
    }

    public void setReverseAction(Assertion action){
        this.reverseAction = action;
    }

    /**
     * Any derivation is accepted; no comparison against the base type's facets is made.
     */
    public void checkFacetRestriction(UserSimpleType derivedType, SimpleType baseType, SchemaCompiler schemaCompiler) throws SchemaException, ValidationException {
        // do nothing
    }

    public CharSequence preprocess(CharSequence in) throws ValidationException{
        XPathExpression xpath = action.getCondition();
        try {
            XPathDynamicContext dc = xpath.createDynamicContext();
            // Without a value variable the expression runs with nothing bound, so its result
            // cannot depend on the input text.
            if(action.getValueVariable() != null){
                dc.setVariable(action.getValueVariable(), new StringValue(in));
            }
            // An expression yielding an empty sequence is reported as a validation failure.
            Item result = xpath.evaluateSingle(dc);
            if(result == null){
                throw new XPathException("Preprocess action returned an empty sequence");
            }
            // evaluateSingle keeps only the first item, so an action yielding ("a", "b") produces
            // "a".
            return result.getStringValueCS();
        } catch (XPathException e){
            // The XPathException becomes the cause, so callers only have to handle
            // ValidationException.
            ValidationException vex = new ValidationException(e);
            throw vex;
        }
    }

    public CharSequence postprocess(CharSequence in) throws ValidationException{
        // With no reverse action, postprocess is the identity: "abc" comes back as "abc".
        if(reverseAction == null){
            return in;
        }
        XPathExpression xpath = reverseAction.getCondition();
        try {
            XPathDynamicContext dc = xpath.createDynamicContext();
            if(reverseAction.getValueVariable() != null){
                dc.setVariable(reverseAction.getValueVariable(), new StringValue(in));
            }
            Item result = xpath.evaluateSingle(dc);
            if(result == null){
                throw new XPathException("Preprocess reverse action returned an empty sequence");
            }
            return result.getStringValueCS();
        } catch (XPathException e){
            ValidationException vex = new ValidationException(e);
            throw vex;
        }
    }

    public boolean testAtomicValue(AtomicValue atomicValue){
        return true;
    }

    /**
     * Serialize this facet component to an XML schema component model
     *
     * @param out The serializer used to write the schema
     */
    public void serializeFacet(SchemaModelSerializer out) throws XPathException {
        out.startElement(getName());
        // The attribute is written only when true, so its absence means the facet is not fixed.
        if(this.isFixed()){
            out.emitAttribute("fixed", "true");
        }
        // The action child is always written first, followed by the reverse action when one
        // exists.
        action.serialize(out);
        if(reverseAction != null){
            reverseAction.serialize(out);
        }
        out.endElement();
    }


    public Function getFacetAsFunctionItem() {
        Callable implementation = new Callable(){
            public Sequence call(
                    XPathContext context,
                    Sequence[] arguments)
                    throws XPathException {
                // Only the first item of the single argument is read as the lookup key.
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue(getName());
                    case "implementation":
                        return new ObjectValue<>(PreprocessFacet.this);
                    case "action":
                        return action.getComponentAsFunction();
                    case "reverse action":
                        // reverseAction may be null when no reverse action was set.
                        if (reverseAction == null) {
                            // An unset reverse action yields an empty sequence rather than a null
                            // return.
                            return EmptySequence.getInstance();
                        }
                        return reverseAction.getComponentAsFunction();
                    case "fixed":
                        return BooleanValue.get(isFixed());
                }
                // Unrecognised keys also yield an empty sequence instead of raising an error.
                return EmptySequence.getInstance();
            }
        };

        // Arity 1 matches the single key argument read in call.
        return new CallableFunction(1, implementation, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
