/*
 * Chooses the ExpressionCompiler that turns a given expression tree node into bytecode. A static
 * table, filled once when the class loads, maps each expression's reported name to one shared
 * compiler instance. getExpressionCompiler first handles a few node kinds by their Java type:
 * system function calls, already-compiled expressions and xsl:iterate instructions. Only after
 * that does it consult the table. Names with no compiler in the table fall back to a compiler for
 * Callable expressions or, failing that, to InterpretedExpressionCompiler, so every expression
 * gets some compiler.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.AdjacentTextNodeMergerCompiler;
import com.welromex.ee.bytecode.AnalyzeStringCompiler;
import com.welromex.ee.bytecode.AndExpressionCompiler;
import com.welromex.ee.bytecode.ApplyImportsCompiler;
import com.welromex.ee.bytecode.ApplyTemplatesCompiler;
import com.welromex.ee.bytecode.ArithmeticCompiler;
import com.welromex.ee.bytecode.AtomicSequenceConverterCompiler;
import com.welromex.ee.bytecode.AtomizerCompiler;
import com.welromex.ee.bytecode.AttributeGetterCompiler;
import com.welromex.ee.bytecode.AxisExpressionCompiler;
import com.welromex.ee.bytecode.BlockCompiler;
import com.welromex.ee.bytecode.BreakInstrCompiler;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CallTemplateCompiler;
import com.welromex.ee.bytecode.CallableExpressionCompiler;
import com.welromex.ee.bytecode.CardinalityCheckerCompiler;
import com.welromex.ee.bytecode.CastExpressionCompiler;
import com.welromex.ee.bytecode.CastableExpressionCompiler;
import com.welromex.ee.bytecode.ChooseCompiler;
import com.welromex.ee.bytecode.CommentCompiler;
import com.welromex.ee.bytecode.CompareToIntegerConstantCompiler;
import com.welromex.ee.bytecode.CompareToStringConstantCompiler;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.CompiledExpressionCompiler;
import com.welromex.ee.bytecode.ComputedAttributeCompiler;
import com.welromex.ee.bytecode.ComputedElementCompiler;
import com.welromex.ee.bytecode.ConditionalSorterCompiler;
import com.welromex.ee.bytecode.ContextItemCompiler;
import com.welromex.ee.bytecode.CopyCompiler;
import com.welromex.ee.bytecode.DocumentInstrCompiler;
import com.welromex.ee.bytecode.DocumentSorterCompiler;
import com.welromex.ee.bytecode.EmptyTextNodeRemoverCompiler;
import com.welromex.ee.bytecode.EquivalenceComparisonCompiler;
import com.welromex.ee.bytecode.ErrorExpressionCompiler;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.FLWORExpressionCompiler;
import com.welromex.ee.bytecode.FilterExpressionCompiler;
import com.welromex.ee.bytecode.FirstItemExpressionCompiler;
import com.welromex.ee.bytecode.FixedAttributeCompiler;
import com.welromex.ee.bytecode.FixedElementCompiler;
import com.welromex.ee.bytecode.ForEachGroupCompiler;
import com.welromex.ee.bytecode.ForExpressionCompiler;
import com.welromex.ee.bytecode.FunctionLiteralCompiler;
import com.welromex.ee.bytecode.FunctionSequenceCoercerCompiler;
import com.welromex.ee.bytecode.GeneralComparisonCompiler;
import com.welromex.ee.bytecode.HomogeneityCheckerCompiler;
import com.welromex.ee.bytecode.IdentityComparisonCompiler;
import com.welromex.ee.bytecode.IndexedFilterExpressionCompiler;
import com.welromex.ee.bytecode.InstanceOfCompiler;
import com.welromex.ee.bytecode.IntegerRangeTestCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;
import com.welromex.ee.bytecode.IsLastExpressionCompiler;
import com.welromex.ee.bytecode.ItemCheckerCompiler;
import com.welromex.ee.bytecode.IterateInstrCompiler;
import com.welromex.ee.bytecode.JavaExtensionFunctionCallCompiler;
import com.welromex.ee.bytecode.LastItemExpressionCompiler;
import com.welromex.ee.bytecode.LetExpressionCompiler;
import com.welromex.ee.bytecode.LiteralCompiler;
import com.welromex.ee.bytecode.LocalParamBlockCompiler;
import com.welromex.ee.bytecode.LocalParamCompiler;
import com.welromex.ee.bytecode.LocalVariableReferenceCompiler;
import com.welromex.ee.bytecode.NamespaceConstructorCompiler;
import com.welromex.ee.bytecode.NegateExpressionCompiler;
import com.welromex.ee.bytecode.NextIterationCompiler;
import com.welromex.ee.bytecode.NextMatchCompiler;
import com.welromex.ee.bytecode.OrExpressionCompiler;
import com.welromex.ee.bytecode.OuterForExpressionCompiler;
import com.welromex.ee.bytecode.PartialApplyCompiler;
import com.welromex.ee.bytecode.ProcessingInstructionCompiler;
import com.welromex.ee.bytecode.QuantifiedExpressionCompiler;
import com.welromex.ee.bytecode.RangeExpressionCompiler;
import com.welromex.ee.bytecode.ResultDocumentCompiler;
import com.welromex.ee.bytecode.RootExpressionCompiler;
import com.welromex.ee.bytecode.SimpleStepExpressionCompiler;
import com.welromex.ee.bytecode.SingletonAtomizerCompiler;
import com.welromex.ee.bytecode.SingletonIntersectExpressionCompiler;
import com.welromex.ee.bytecode.SlashExpressionCompiler;
import com.welromex.ee.bytecode.SortExpressionCompiler;
import com.welromex.ee.bytecode.SquareArrayConstructorCompiler;
import com.welromex.ee.bytecode.StaticFunctionCallCompiler;
import com.welromex.ee.bytecode.SubscriptExpressionCompiler;
import com.welromex.ee.bytecode.SuppliedParameterReferenceCompiler;
import com.welromex.ee.bytecode.SwitchExpressionCompiler;
import com.welromex.ee.bytecode.TailCallLoopCompiler;
import com.welromex.ee.bytecode.TailExpressionCompiler;
import com.welromex.ee.bytecode.TraceExpressionCompiler;
import com.welromex.ee.bytecode.UseAttributeSetCompiler;
import com.welromex.ee.bytecode.UserFunctionCallCompiler;
import com.welromex.ee.bytecode.ValueComparisonCompiler;
import com.welromex.ee.bytecode.ValueOfCompiler;
import com.welromex.ee.bytecode.VariableReferenceCompiler;
import com.welromex.ee.bytecode.VennExpressionCompiler;

import java.util.HashMap;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.functions.ContextItemAccessorFunction;

/**
 * Holds only static state; the table is read by getExpressionCompiler and never changed after the
 * static initializer runs.
 */
public class ExpressionCompilerMap {

    /**
     * Keys are the strings returned by Expression.getExpressionName(). Each value is one instance
     * reused for every expression with that name, so compilers stored here must not keep
     * per-expression state between calls. Several keys share a class but each gets its own
     * instance: "union", "intersect" and "except" each hold a separate VennExpressionCompiler, and
     * "some" and "every" each hold a separate QuantifiedExpressionCompiler.
     */
    private static HashMap<String, ExpressionCompiler> map = new HashMap<String, ExpressionCompiler>();

    static {
        // Runs once when the class is initialized, so the table is complete before any static
        // lookup can reach it.
        buildMap();
    }

    /**
     * Later puts with a key already present would replace the earlier entry; each key here appears
     * once, so the order of these lines does not matter.
     */
    private static void buildMap() {
        map.put("mergeAdj", new AdjacentTextNodeMergerCompiler());
        map.put("analyzeString", new AnalyzeStringCompiler());
        map.put("and-expression", new AndExpressionCompiler());
        map.put("xsl:apply-imports", new ApplyImportsCompiler());
        map.put("xsl:apply-templates", new ApplyTemplatesCompiler());
        map.put("arithmetic", new ArithmeticCompiler());
        map.put("attGetter", new AttributeGetterCompiler());
        map.put("convert", new AtomicSequenceConverterCompiler());
        map.put("data", new AtomizerCompiler());
        map.put("axisStep", new AxisExpressionCompiler());
        map.put("sequence", new BlockCompiler());
        map.put("xsl:break", new BreakInstrCompiler());
        map.put("xsl:call-template", new CallTemplateCompiler());
        map.put("CheckCardinality", new CardinalityCheckerCompiler());
        map.put("cast", new CastExpressionCompiler());
        map.put("castable", new CastableExpressionCompiler());
        map.put("choose", new ChooseCompiler());
        map.put("xsl:comment", new CommentCompiler());
        map.put("compareToInt", new CompareToIntegerConstantCompiler());
        map.put("compareToString", new CompareToStringConstantCompiler());
        map.put("xsl:attribute", new ComputedAttributeCompiler());
        map.put("xsl:element", new ComputedElementCompiler());
        map.put("conditionalSort", new ConditionalSorterCompiler());
        map.put("consume", new SuppliedParameterReferenceCompiler());
        map.put("convertUntyped", new AtomicSequenceConverterCompiler());
        map.put("dot", new ContextItemCompiler());
        map.put("xsl:copy", new CopyCompiler());
        map.put("xsl:document", new DocumentInstrCompiler());
        map.put("docOrder", new DocumentSorterCompiler());
        map.put("emptyTextNodeRemover", new EmptyTextNodeRemoverCompiler());
        map.put("equivalent", new EquivalenceComparisonCompiler());
        map.put("errorExpr", new ErrorExpressionCompiler());
        map.put("FLWOR", new FLWORExpressionCompiler());
        map.put("filter", new FilterExpressionCompiler());
        map.put("first", new FirstItemExpressionCompiler());
        map.put("att", new FixedAttributeCompiler());
        map.put("element", new FixedElementCompiler());
        // "forEach" and "pathExpression" both go to SlashExpressionCompiler, so the two expression
        // kinds share one compilation scheme.
        map.put("forEach", new SlashExpressionCompiler());
        map.put("xsl:for-each-group", new ForEachGroupCompiler());
        map.put("for", new ForExpressionCompiler());
        map.put("namedFunctionRef", new FunctionLiteralCompiler());
        map.put("fnCoercer", new FunctionSequenceCoercerCompiler());
        map.put("GeneralComparison", new GeneralComparisonCompiler());
        map.put("homCheck", new HomogeneityCheckerCompiler());
        map.put("nodeComparison", new IdentityComparisonCompiler());
        map.put("indexedFilter", new IndexedFilterExpressionCompiler());
        map.put("instance", new InstanceOfCompiler());
        map.put("intRangeTest", new IntegerRangeTestCompiler());
        map.put("isLast", new IsLastExpressionCompiler());
        map.put("treatAs", new ItemCheckerCompiler());
        // An IterateInstr is routed by type in getExpressionCompiler before any name lookup. This
        // entry is therefore reached only by an expression named "xsl:iterate" that is not an
        // IterateInstr.
        map.put("xsl:iterate", new IterateInstrCompiler());
        map.put("javaCall", new JavaExtensionFunctionCallCompiler());
        map.put("lastOf", new LastItemExpressionCompiler());
        map.put("let", new LetExpressionCompiler());
        map.put("literal", new LiteralCompiler());
        map.put("param", new LocalParamCompiler());
        map.put("params", new LocalParamBlockCompiler());
        map.put("locVarRef", new LocalVariableReferenceCompiler());
        map.put("xsl:namespace", new NamespaceConstructorCompiler());
        map.put("minus", new NegateExpressionCompiler());
        map.put("xsl:next-iteration", new NextIterationCompiler());
        map.put("xsl:next-match", new NextMatchCompiler());
        map.put("or-expression", new OrExpressionCompiler());
        map.put("outerFor", new OuterForExpressionCompiler());
        map.put("partialApply", new PartialApplyCompiler());
        map.put("xsl:processing-instruction", new ProcessingInstructionCompiler());
        map.put("some", new QuantifiedExpressionCompiler());
        map.put("every", new QuantifiedExpressionCompiler());
        map.put("range", new RangeExpressionCompiler());
        map.put("xsl:result-document", new ResultDocumentCompiler());
        map.put("root", new RootExpressionCompiler());
        map.put("simpleStep", new SimpleStepExpressionCompiler());
        map.put("atomizeSingleton", new SingletonAtomizerCompiler());
        map.put("pathExpression", new SlashExpressionCompiler());
        map.put("sort", new SortExpressionCompiler());
        map.put("SquareArrayConstructor", new SquareArrayConstructorCompiler());
        map.put("staticFunctionCall", new StaticFunctionCallCompiler());
        map.put("subscript", new SubscriptExpressionCompiler());
        map.put("supplied", new SuppliedParameterReferenceCompiler());
        map.put("switch", new SwitchExpressionCompiler());
        // A key mapped to null gives the same result from map.get as a missing key. A node
        // reporting this name that reaches the lookup is sent to the Callable or interpreted
        // fallback.
        map.put("sysFuncCall", null);
        map.put("tailCallLoop", new TailCallLoopCompiler());
        map.put("tail", new TailExpressionCompiler());
        map.put("trace", new TraceExpressionCompiler());
        map.put("useAS", new UseAttributeSetCompiler());
        map.put("userFunctionCall", new UserFunctionCallCompiler());
        map.put("ValueComparison", new ValueComparisonCompiler());
        map.put("xsl:text", new ValueOfCompiler());
        map.put("xsl:value-of", new ValueOfCompiler());
        map.put("xsl:number", new ValueOfCompiler());
        map.put("varRef", new VariableReferenceCompiler());
        map.put("union", new VennExpressionCompiler());
        map.put("intersect", new VennExpressionCompiler());
        map.put("singleton-intersect", new SingletonIntersectExpressionCompiler());
        map.put("except", new VennExpressionCompiler());
    }

    /**
     * Resolution order matters because type tests run before the name lookup. A ByteCodeCandidate
     * is unwrapped one level, then its base expression is examined. A SystemFunctionCall with a
     * compiler name is handed to the compiler service. One whose target is a
     * ContextItemAccessorFunction is rewritten and resolved again. Any other SystemFunctionCall
     * drops through to the name table. CompiledExpression and IterateInstr always get fresh
     * compiler objects rather than shared ones.
     */
    public static ExpressionCompiler getExpressionCompiler(Expression expr, ICompilerService compiler) throws CannotCompileException {
        // Only a single wrapper is removed; if the base expression were itself a
        // ByteCodeCandidate, it would go on to the checks below as it is.
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        if (expr instanceof SystemFunctionCall) {
            SystemFunctionCall fc = (SystemFunctionCall) expr;
            String compilerName = fc.getTargetFunction().getCompilerName();
            // The compiler name comes from the target function, not from the call expression. Two
            // calls to the same function therefore resolve to the same named compiler.
            if (compilerName != null) {
                return ((CompilerService) compiler).getNamedExpressionCompiler(compilerName);
            } else if (fc.getTargetFunction() instanceof ContextItemAccessorFunction) {
                // Builds an equivalent expression with the context item made explicit, then
                // recurses. The rewritten expression is resolved by the same rules, including the
                // name table.
                Expression exp = ((ContextItemAccessorFunction) fc.getTargetFunction()).makeContextItemExplicit();
                return getExpressionCompiler(exp, compiler);
            }
        } else if (expr instanceof CompiledExpression) {
            return new CompiledExpressionCompiler();
        } else if (expr instanceof IterateInstr) {
            // An IterateInstr that reports itself as not compilable is still handled, but by an
            // interpreting compiler, so the caller never receives null for it.
            if (((IterateInstr) expr).isCompilable()) {
                return new IterateInstrCompiler();
            } else {
                return new InterpretedExpressionCompiler();
            }
        }
        // Reached by any expression not returned above, including a SystemFunctionCall whose
        // target has no compiler name and is not a ContextItemAccessorFunction.
        String expressionName = expr.getExpressionName();
        ExpressionCompiler ec = map.get(expressionName);
        // Covers both unknown names and the null-valued "sysFuncCall" entry. Callable expressions
        // are checked first, so they get CallableExpressionCompiler rather than the general
        // interpreted fallback.
        if (ec == null) {
            if (expr instanceof Callable) {
                return new CallableExpressionCompiler();
            }
            return new InterpretedExpressionCompiler();
        }
        return ec;
    }
}
