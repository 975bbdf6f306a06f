package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.registry.VendorFunctionSetHE;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.SequenceType;

/**
 * The Professional Edition (PE) set of vendor extension functions, in the vendor namespace
 * http://saxon.sf.net/. Each function is registered with the class in this package that
 * implements it, under its name and each of its arities.
 */
public class VendorFunctionSetPE extends VendorFunctionSetHE {

    /**
     * Create the function set
     *
     * @param config the configuration for which the functions are made available
     */
    public VendorFunctionSetPE(Configuration config) {
        init();
    }

    private void init() {
        // These are result cardinalities. Each registration gives the function's name, arity,
        // implementing class, result item type and cardinality.
        final int many = StaticProperty.ALLOWS_ZERO_OR_MORE;
        final int optional = StaticProperty.ALLOWS_ZERO_OR_ONE;
        final int one = StaticProperty.EXACTLY_ONE;
        AnyItemType any = AnyItemType.getInstance();

        register("characters", 1, CharactersFn.class, BuiltInAtomicType.STRING, many, 0);
        register("compile-query", 1, CompileQuery.class, any, one, 0);
        register("compile-stylesheet", 1, CompileStylesheet.class, any, one, 0);
        register("EQName", 1, EQName.class, BuiltInAtomicType.QNAME, optional, 0);
        register("function-annotations", 1, FunctionAnnotations.class, any, many, 0);
        register("group-starting", 2, GroupStarting.class, any, many, 0);
        register("highest", 1, HighestOrLowest.class, any, many, 0);
        register("highest", 2, HighestOrLowest.class, any, many, 0);
        register("lowest", 1, HighestOrLowest.class, any, many, 0);
        register("lowest", 2, HighestOrLowest.class, any, many, 0);
        register("index", 2, Index.class, any, one, 0);
        register("is-NaN", 1, IsNaN.class, BuiltInAtomicType.BOOLEAN, one, 0);
        register("key-map", 4, KeyMap.class, any, one, 0);
        register("leading", 1, Leading.class, any, many, 0);
        register("leading", 2, Leading.class, any, many, 0);
        register("map-search", 2, MapSearch.class, any, many, 0);
        register("map-search", 3, MapSearch.class, any, many, 0);
        register("new-attribute", 2, NewAttribute.class, any, one, 0);
        register("new-comment", 1, NewComment.class, any, one, 0);
        register("new-document", 1, NewDocument.class, any, one, 0);
        register("new-element", 2, NewElement.class, any, one, 0);
        register("new-namespace", 2, NewNamespace.class, any, one, 0);
        register("new-processing-instruction", 2, NewProcessingInstruction.class, any, one, 0);
        register("new-text", 1, NewText.class, any, optional, 0);
        register("object-map", 1, ObjectMap.class, any, one, 0);
        register("parse", 1, Parse.class, any, one, 0);
        // Only the two-argument form takes an options map, so only it gets the option details that
        // validate that map.
        register("parse", 2, Parse.class, any, one, 0).optionDetails = parseOptions();
        register("query", 1, QueryFn.class, any, many, 0);
        register("query", 2, QueryFn.class, any, many, 0);
        register("query", 3, QueryFn.class, any, many, 0);
        register("replace-with", 3, ReplaceWith.class, BuiltInAtomicType.STRING, one, 0);
        register("replace-with", 4, ReplaceWith.class, BuiltInAtomicType.STRING, one, 0);
        register("send-mail", 3, SendMail.class, BuiltInAtomicType.BOOLEAN, one, 0);
        register("send-mail", 4, SendMail.class, BuiltInAtomicType.BOOLEAN, one, 0);
        register("serialize", 2, Serialize.class, BuiltInAtomicType.STRING, one, 0);
        register("transform", 2, TransformFn.class, any, one, 0);
        register("transform", 3, TransformFn.class, any, one, 0);

        // ext:compile() takes the expression alone; ext:evaluate() and ext:eval() take it followed
        // by the values of up to nine parameters $p1 to $p9.
        register("compile", 1, Evaluate.class, any, one, 0);
        // Arities run from 1 to 10: arity 1 is the expression alone, and arity 10 is the
        // expression followed by nine values bound to $p1 to $p9.
        for (int arity = 1; arity <= Evaluate.MAX_PARAMS + 1; arity++) {
            register("evaluate", arity, Evaluate.class, any, many, 0);
            // ext:eval() is registered with the same arities as ext:evaluate(), so a compiled
            // expression accepts the same parameters under either function.
            register("eval", arity, Eval.class, any, many, 0);
        }
    }

    /**
     * The options accepted in the map given as the second argument of saxon:parse()
     */
    private static OptionsParameter parseOptions() {
        OptionsParameter options = new OptionsParameter();
        // An option that is not listed here, or whose value does not match the given type, is
        // rejected when the map is checked.
        options.addAllowedOption("base-uri", SequenceType.SINGLE_STRING);
        options.addAllowedOption("dtd-validation", SequenceType.SINGLE_BOOLEAN);
        options.addAllowedOption("strip-space", SequenceType.SINGLE_STRING);
        options.addAllowedOption("validation", SequenceType.SINGLE_STRING);
        return options;
    }
}
