package com.welromex.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import com.welromex.config.ProfessionalConfiguration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

/**
 * Tests for ObjectLookupExpression when the objects are Java values wrapped as ObjectValue.
 */
class ObjectLookupExpressionTest {

    /**
     * $objects?(string-join(('gr', 'eet'))): the computed key is evaluated once and looked up in each object's
     * map, which is empty without a licence, so nothing is found.
     */
    @Test
    void computedKeyIsLookedUpInEachObject() throws Exception {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        // string-join needs a static context. Only the configuration is supplied.
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression objects = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(Arrays.asList(
                new ObjectValue<>(new StringBuilder("a")), new ObjectValue<>(new StringBuilder("b")))));
        Expression key = SystemFunction.makeCall("string-join", rsc, Literal.makeLiteral(
                SequenceExtent.makeSequenceExtent(Arrays.asList(new StringValue("gr"), new StringValue("eet")))));
        // The key is a function call, not a literal, so it is resolved when the expression is
        // evaluated.
        ObjectLookupExpression lookup = new ObjectLookupExpression(objects, key);
        // Two objects yield zero items, so neither lookup returns a value.
        assertEquals(0, lookup.iterate(new XPathContextMajor(new Controller(config))).materialize().getLength());
    }

    /**
     * $objects?greet where the objects' static type is not a Java object type: type checking keeps the
     * map-style lookup, which finds nothing without a licence.
     */
    @Test
    void literalKeyOnUntypedObjectsFallsBackToMapLookup() throws Exception {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        Expression objects = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(Arrays.asList(
                new ObjectValue<>(new StringBuilder("a")), new ObjectValue<>(new StringBuilder("b")))));
        ObjectLookupExpression lookup = new ObjectLookupExpression(objects, new StringLiteral("greet"));
        // typeCheck may return a different expression, so the checked result is what gets
        // evaluated.
        Expression checked = lookup.typeCheck(new ExpressionVisitor(config),
                new ContextItemStaticInfo(AnyItemType.getInstance(), true));
        assertEquals(0, checked.iterate(new XPathContextMajor(new Controller(config))).materialize().getLength());
    }
}
