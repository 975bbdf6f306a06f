package com.welromex.ee.bytecode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.bytecode.CompiledExpression;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.CompareToStringConstant;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class CompilerServiceTest {

    /** count(("a","b","c")) + string-length("hello"), compiled to byte code, gives what the interpreter gives. */
    @Test
    void compiledArithmeticOnFunctionCallsMatchesInterpreter() throws Exception {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression count = SystemFunction.makeCall("count", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(new StringValue("a"), new StringValue("b"), new StringValue("c")))));
        Expression length = SystemFunction.makeCall("string-length", rsc, Literal.makeLiteral(new StringValue("hello")));
        ArithmeticExpression sum = new ArithmeticExpression(count, Token.PLUS, length);
        sum.setCalculator(Calculator.INTEGER_INTEGER[0]);
        sum.setRetainedStaticContext(rsc);

        XPathContext context = new EarlyEvaluationContext(config);
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(sum, "sum", Expression.EVALUATE_METHOD);
        assertNotNull(compiled);
        assertEquals("8", sum.evaluateItem(context).getStringValue());
        assertEquals("8", compiled.evaluateItem(context).getStringValue());
    }

    /** A value comparison compiled for its effective boolean value; evaluateItem and iterate wrap the generated boolean. */
    @Test
    void compiledComparisonGivesBooleanValue() throws Exception {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression length = SystemFunction.makeCall("string-length", rsc, Literal.makeLiteral(new StringValue("hello")));
        ValueComparison vc = new ValueComparison(length, Token.FLT, Literal.makeLiteral(Int64Value.makeIntegerValue(10)));
        vc.setRetainedStaticContext(rsc);
        vc.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), null));

        XPathContext context = new EarlyEvaluationContext(config);
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(vc, "lt", Expression.EFFECTIVE_BOOLEAN_VALUE);
        assertTrue(vc.effectiveBooleanValue(context));
        assertTrue(compiled.effectiveBooleanValue(context));
        assertEquals("true", compiled.evaluateItem(context).getStringValue());
        assertEquals("true", compiled.iterate(context).next().getStringValue());
    }

    /** Once the configured number of classes is reached, compilation is refused with a recoverable error. */
    @Test
    void compilationRefusedBeyondMaxClasses() {
        Configuration config = new Configuration();
        config.setConfigurationProperty(Feature.MAX_COMPILED_CLASSES, -1);
        CannotCompileException e = assertThrows(CannotCompileException.class, () -> new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(Literal.makeLiteral(new StringValue("x")), "x", Expression.EVALUATE_METHOD));
        assertTrue(e.isRecoverable());
    }

    /** (1.5, 2.5)[5] eq 2: a comparison with an integer constant whose operand is empty is false. */
    @Test
    void compiledCompareToIntegerWithEmptyOperandIsFalse() throws Exception {
        Configuration config = new Configuration();
        Expression none = new SubscriptExpression(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(Arrays.asList(
                new BigDecimalValue(new BigDecimal("1.5")), new BigDecimalValue(new BigDecimal("2.5"))))),
                Literal.makeLiteral(Int64Value.makeIntegerValue(5)));
        CompareToIntegerConstant eq = new CompareToIntegerConstant(none, Token.FEQ, 2);
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(eq, "eq", Expression.EFFECTIVE_BOOLEAN_VALUE);
        assertFalse(compiled.effectiveBooleanValue(new EarlyEvaluationContext(config)));
    }

    /** ("a", "b")[5] eq "a": a comparison with a string constant whose operand is empty is false. */
    @Test
    void compiledCompareToStringWithEmptyOperandIsFalse() throws Exception {
        Configuration config = new Configuration();
        Expression none = new SubscriptExpression(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(Arrays.asList(
                new StringValue("a"), new StringValue("b")))), Literal.makeLiteral(Int64Value.makeIntegerValue(5)));
        CompareToStringConstant eq = new CompareToStringConstant(none, Token.FEQ, "a");
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(eq, "eq", Expression.EFFECTIVE_BOOLEAN_VALUE);
        assertFalse(compiled.effectiveBooleanValue(new EarlyEvaluationContext(config)));
    }

    /** reverse(("a", "b", "c"))["2"]: a string predicate is true for every item, not a position. */
    @Test
    void compiledFilterWithStringPredicateKeepsEveryItem() throws Exception {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression reversed = SystemFunction.makeCall("reverse", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(new StringValue("a"), new StringValue("b"), new StringValue("c")))));
        FilterExpression filter = new FilterExpression(reversed, Literal.makeLiteral(new StringValue("2")));
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(filter, "filter", Expression.ITERATE_METHOD);
        SequenceIterator iter = compiled.iterate(new EarlyEvaluationContext(config));
        StringBuilder result = new StringBuilder();
        for (Item item; (item = iter.next()) != null; ) {
            result.append(item.getStringValue());
        }
        assertEquals("cba", result.toString());
    }

    /** ([5], []) atomized to a single value gives 5: arrays are atomized, not rejected as function items. */
    @Test
    void compiledSingletonAtomizerAtomizesArrays() throws Exception {
        Configuration config = new Configuration();
        Literal arrays = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(Arrays.asList(
                new SimpleArrayItem(List.of(Int64Value.makeIntegerValue(5))), new SimpleArrayItem(List.of()))));
        SingletonAtomizer atomizer = new SingletonAtomizer(arrays, new RoleDiagnostic(0, "abs", 0), false);
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(atomizer, "atomize", Expression.EVALUATE_METHOD);
        assertEquals("5", compiled.evaluateItem(new EarlyEvaluationContext(config)).getStringValue());
    }

    /** string-join(("a", "b", "c")), with no separator, compiled in push mode. */
    @Test
    void compiledOneArgumentStringJoinInPushMode() throws Exception {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression join = SystemFunction.makeCall("string-join", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(new StringValue("a"), new StringValue("b"), new StringValue("c")))));
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(join, "join", Expression.PROCESS_METHOD);
        assertEquals("abc", compiled.iterate(new Controller(config).newXPathContext()).next().getStringValue());
    }

    /** reverse(("a", "b", "c"))[0] is empty: a literal subscript below 1 selects no item. */
    @Test
    void compiledSubscriptBelowOneIsEmpty() throws Exception {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression reversed = SystemFunction.makeCall("reverse", rsc, Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                Arrays.asList(new StringValue("a"), new StringValue("b"), new StringValue("c")))));
        SubscriptExpression subscript = new SubscriptExpression(reversed, Literal.makeLiteral(Int64Value.makeIntegerValue(0)));
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(subscript, "subscript", Expression.EVALUATE_METHOD);
        assertNull(compiled.evaluateItem(new EarlyEvaluationContext(config)));
    }

    /** "5" cast as xs:integer, where the conversion rules have no converter for the value's type: a type error. */
    @Test
    void compiledCastWithNoConverterIsATypeError() throws Exception {
        Configuration config = new Configuration() {
            @Override
            public ConversionRules getConversionRules() {
                return new ConversionRules() {
                    @Override
                    public Converter getConverter(AtomicType source, AtomicType target) {
                        return null;
                    }
                };
            }
        };
        CastExpression cast = new CastExpression(Literal.makeLiteral(new StringValue("5"))) {
            public AtomicType getTargetType() {
                return BuiltInAtomicType.INTEGER;
            }

            public boolean allowsEmpty() {
                return false;
            }

            public Converter getConverter() {
                return null;
            }
        };
        CompiledExpression compiled = new CompilerService(config, HostLanguage.XSLT)
                .compileToByteCode(cast, "cast", Expression.EVALUATE_METHOD);
        XPathException e = assertThrows(XPathException.class, () -> compiled.evaluateItem(new EarlyEvaluationContext(config)));
        assertEquals("XPTY0004", e.getErrorCodeLocalPart());
    }
}
