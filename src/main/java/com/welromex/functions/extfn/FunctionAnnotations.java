/*
 * Returns one map per annotation on the function item passed as the first argument: the
 * annotation's QName goes under "name" and its parameters go under "params" as an atomic array.
 * RETURN_TYPE describes that map shape as a tuple type built from two parallel static lists filled
 * in the static block. Maps come back in the order the annotation list iterates.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.TupleItemType;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class FunctionAnnotations extends SystemFunction {

    /**
     * The name list and the type list are paired by index: entry 0 is "name" with a single QName,
     * and entry 1 is "params" with an atomic sequence. Both lists must be kept in the same order.
     */
    private static List<String> returnTypeNames = new ArrayList<String>();
    private static List<SequenceType> returnTypeTypes = new ArrayList<SequenceType>();
    static {
        returnTypeNames.add("name");
        returnTypeTypes.add(SequenceType.SINGLE_QNAME);
        returnTypeNames.add("params");
        returnTypeTypes.add(SequenceType.ATOMIC_SEQUENCE);
    }

    /**
     * Static field initializers and static blocks run in textual order, so this line sees the
     * lists already filled; placed above the block, it would build the tuple from empty lists.
     */
    public static final TupleItemType RETURN_TYPE = new TupleItemType(returnTypeNames, returnTypeTypes, false);

    /**
     * Evaluate the expression
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Only the first item of the argument is used.
        Function fn = (Function)arguments[0].head();
        AnnotationList annotations = fn.getAnnotations();
        List<MapItem> result = new ArrayList<>();
        for (Annotation ann : annotations) {
            DictionaryMap map = new DictionaryMap();
            // Each annotation gets a fresh map, so initialPut fills it before anything else can
            // see it.
            map.initialPut("name", new QNameValue(ann.getAnnotationQName(), BuiltInAtomicType.QNAME));
            map.initialPut("params", new AtomicArray(ann.getAnnotationParameters()));
            result.add(map);
        }
        return SequenceExtent.makeSequenceExtent(result);
    }
}
