/*
 * Extends the base expression optimizer with rewrites and checks run during compilation:
 * comparisons with constants become specialised comparison nodes or cheaper calls, = against long
 * literal lists becomes a map lookup, filters over documents become calls on generated keys or
 * indexed filters, and long conditionals become switch expressions. It also inlines small
 * functions, replaces some xsl:number instructions by accumulators, validates declared
 * streamability of templates and functions, and marks expressions for bytecode generation. Most
 * hooks return either a replacement or the original expression, and some return null to mean no
 * change, so callers must use the result. Many rewrites are gated by isOptionSet flags.
 */
package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.TemplateRuleEE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.CompareToConstant;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.CompareToStringConstant;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.UntypedSequenceConverter;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.compat.GeneralComparison10;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.NumberInstruction;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;
import net.sf.saxon.expr.sort.UntypedNumericComparer;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.GenerateId_1;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.StringLength_1;
import net.sf.saxon.functions.Subsequence_2;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.VendorFunctionSetHE;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.IntersectPattern;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeSetPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternThatSetsCurrent;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Optimizer subclass containing enterprise-edition functionality.
 */
public class OptimizerEE extends Optimizer {

    /**
     * Create an Optimizer
     *
     * @param config the Configuration
     */

    public OptimizerEE(Configuration config) {
        // The class declares no fields; the configuration and the optimizer option flags tested
        // through isOptionSet are inherited from Optimizer.
        super(config);
    }

    /**
     * Accepts a type whose primitive is xs:string, xs:anyURI or xs:untypedAtomic. The
     * CompareToStringConstant rewrites in optimizeValueComparison fire only when the non-literal
     * operand passes this test, so a numeric or date operand keeps its ordinary value comparison.
     */
    private boolean isStringLike(ItemType type) {
        int primitiveType = type.getPrimitiveType();
        return primitiveType == StandardNames.XS_STRING || primitiveType == StandardNames.XS_ANY_URI || primitiveType == StandardNames.XS_UNTYPED_ATOMIC;
    }

    /**
     * Tries a fixed sequence of rewrites and returns the first that applies, otherwise vc itself;
     * the caller must replace vc by the result. Order matters: the base optimizer runs first,
     * constant folding comes next, and the remaining rules, all guarded by option 256, move from
     * count() and string-length() patterns to empty-string tests, constant comparisons, boolean
     * constants and finally generate-id() pairs.
     */
    @Override
    public Expression optimizeValueComparison(ValueComparison vc, /*@NotNull*/ ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Expression lhs = vc.getLhsExpression();
        Expression rhs = vc.getRhsExpression();
        int operator = vc.getOperator();
        AtomicComparer comparer = vc.getAtomicComparer();

        // A result that differs from vc means the base class already rewrote the comparison; it is
        // returned at once, so the rules below only see comparisons the base left in place. A null
        // result falls through in the same way as vc.
        Expression superResult = super.optimizeValueComparison(vc, visitor, contextInfo);
        if (superResult != null && superResult != vc) {
            return superResult;
        }

        // These stay null unless the operand is a literal, so the isZero and instanceof tests
        // below are false for any computed operand.
        Sequence lhsValue = null;
        Sequence rhsValue = null;

        if (lhs instanceof Literal) {
            lhsValue = ((Literal) lhs).getValue();
        }
        if (rhs instanceof Literal) {
            rhsValue = ((Literal) rhs).getValue();
        }

        // Constant folding: with option 32768 and two literal operands the comparison is evaluated
        // now in an early-evaluation context. An empty result (a null item) becomes an
        // empty-sequence literal, and 3 eq 4 becomes the literal false. If evaluation needs a
        // dynamic context the comparison comes back unchanged, and no later rule is tried for it.
        if (isOptionSet(32768) && (lhsValue != null && rhsValue != null)) {
            try {
                AtomicValue evaluated = vc.evaluateItem(visitor.getStaticContext().makeEarlyEvaluationContext());
                return Literal.makeLiteral(evaluated == null ? EmptySequence.getInstance() : evaluated, vc);
            } catch (NoDynamicContextException e) {
                // cannot be evaluated at compile time
                return vc;
            }
        }

        // Every rewrite below this point requires option 256; without it the comparison is
        // returned as it stands.
        if (!isOptionSet(256)) {
            return vc;
        }
        // count(X) compared with an atomic literal on either side. The inverted flag tells
        // optimizeCount that count is on the right, so it flips the operator. A non-null rewrite
        // is optimized again before return, giving the expressions it builds their own chance at
        // optimization; null means no rewrite, and the later rules are still tried.
        if (lhs.isCallOn(Count.class) && Literal.isAtomic(rhs)) {
            Expression count = optimizeCount(vc, visitor, false);
            if (count != null) {
                return count.optimize(visitor, contextInfo);
            }
        } else if (rhs.isCallOn(Count.class) && Literal.isAtomic(lhs)) {
            Expression count = optimizeCount(vc, visitor, true);
            if (count != null) {
                return count.optimize(visitor, contextInfo);
            }
        }
        // string-length(s) against literal zero: a length is never below zero, so eq and le reduce
        // to not(s), ne and gt to boolean(s), lt to false and ge to true. For instance
        // string-length($name) gt 0 becomes boolean($name), which avoids computing the length. A
        // switch with no matching case falls through to the next rule.
        if (lhs.isCallOn(StringLength_1.class) && isZero(rhsValue)) {
            assert lhs instanceof SystemFunctionCall;
            Expression arg = ((SystemFunctionCall) lhs).getArg(0);
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FLE:
                    return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), arg);
                case Token.FNE:
                case Token.FGT:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), arg);
                case Token.FLT:
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                case Token.FGE:
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
            }
        }
        // Mirror of the case above with zero on the left, so each operator reads reversed: 0 ge
        // string-length(s) means the length is at most zero and becomes not(s), while 0 lt
        // string-length(s) becomes boolean(s).
        if (rhs.isCallOn(StringLength_1.class) && isZero(lhsValue)) {
            assert rhs instanceof SystemFunctionCall;
            Expression arg = ((SystemFunctionCall) rhs).getArg(0);
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FGE:
                    return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), arg);
                case Token.FNE:
                case Token.FLT:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), arg);
                case Token.FGT:
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                case Token.FLE:
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
            }
        }
        int lhsPrimitive = lhs.getItemType().getPrimitiveType();
        // A string-like operand compared with the zero-length string literal under the codepoint
        // comparer, where an empty operand must not make the comparison true. ne and gt become
        // boolean(lhs): boolean of an empty sequence is false, and every non-empty string sorts
        // above the empty one. eq and le become not(lhs) only when lhs is exactly one item,
        // because not() of an empty sequence is true; otherwise the break leaves the comparison
        // for later rules.
        if ((lhsPrimitive == StandardNames.XS_STRING || lhsPrimitive == StandardNames.XS_ANY_URI || lhsPrimitive == StandardNames.XS_UNTYPED_ATOMIC)
                && vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                rhs instanceof Literal && ((Literal) rhs).getValue() instanceof StringValue &&
                ((StringValue) ((Literal) rhs).getValue()).isZeroLength() &&
                comparer instanceof CodepointCollatingComparer) {
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FLE:
                    if (lhs.getCardinality() == StaticProperty.EXACTLY_ONE) {
                        return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), lhs);
                    }
                    break;
                case Token.FNE:
                case Token.FGT:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), lhs);
            }
        }

        int rhsPrimitive = rhs.getItemType().getPrimitiveType();
        // Mirror with the empty string on the left: an empty string ge x is x le the empty string,
        // so ge pairs with eq for not(rhs), and lt pairs with ne for boolean(rhs).
        if ((rhsPrimitive == StandardNames.XS_STRING || rhsPrimitive == StandardNames.XS_ANY_URI || rhsPrimitive == StandardNames.XS_UNTYPED_ATOMIC)
                && vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                lhs instanceof Literal && ((Literal) lhs).getValue() instanceof StringValue &&
                ((StringValue) ((Literal) lhs).getValue()).isZeroLength() &&
                comparer instanceof CodepointCollatingComparer) {
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FGE:
                    if (rhs.getCardinality() == StaticProperty.EXACTLY_ONE) {
                        return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), rhs);
                    }
                    break;
                case Token.FNE:
                case Token.FLT:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), rhs);
            }
        }

        // A string literal on one side and a single string-like item on the other become a
        // CompareToStringConstant. With the literal on the left the operator is inverted so the
        // constant stays the right-hand comparand: "m" lt $s becomes a test of $s gt "m". The
        // exactly-one cardinality check means the operand can't be empty here.
        if (rhsValue instanceof StringValue &&
                lhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                comparer instanceof CodepointCollatingComparer &&
                isStringLike(lhs.getItemType())) {
            return new CompareToStringConstant(lhs, vc.getOperator(),
                    ((StringValue) rhsValue).getStringValue());
        } else if (lhsValue instanceof StringValue &&
                rhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                comparer instanceof CodepointCollatingComparer &&
                isStringLike(rhs.getItemType())) {
            return new CompareToStringConstant(rhs, Token.inverse(vc.getOperator()),
                    ((StringValue) lhsValue).getStringValue());
        } else if (rhsValue instanceof Int64Value &&
                lhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                NumericType.isNumericType(lhs.getItemType())) {
            // The same idea for an Int64Value literal against a single numeric operand, giving a
            // CompareToIntegerConstant that holds the literal's long value; 10 gt $n becomes a
            // test of $n lt 10. No collation check is needed for numbers.
            return new CompareToIntegerConstant(lhs, vc.getOperator(), ((Int64Value) rhsValue).longValue());
        } else if (lhsValue instanceof Int64Value &&
                rhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                NumericType.isNumericType(rhs.getItemType())) {
            return new CompareToIntegerConstant(rhs, Token.inverse(vc.getOperator()), ((Int64Value) lhsValue).longValue());
        }

        if (lhsPrimitive == StandardNames.XS_BOOLEAN && rhsPrimitive == StandardNames.XS_BOOLEAN &&
                (operator == Token.FEQ || operator == Token.FNE)
                && lhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                rhs.getCardinality() == StaticProperty.EXACTLY_ONE
                && (lhs instanceof Literal || rhs instanceof Literal)) {
            // Handle boolean ne and eq against constant true or false
            Literal literal = (Literal) (lhs instanceof Literal ? lhs : rhs);
            Expression other = lhs instanceof Literal ? rhs : lhs;
            // negate is true when the operator and the literal disagree: x eq false and x ne true
            // both give not(x), which is optimized again, while x eq true and x ne false reduce to
            // x itself. Both operands are single booleans, so the other operand's value can
            // replace the whole comparison.
            boolean negate = operator == Token.FEQ != ((BooleanValue) literal.getValue()).getBooleanValue();
            if (negate) {
                Expression fn = SystemFunction.makeCall("not", vc.getRetainedStaticContext(), other);
                assert fn != null;
                ExpressionTool.copyLocationInfo(vc, fn);
                return fn.optimize(visitor, contextInfo);
            } else {
                return other;
            }
        }

        // generate-id(a) eq generate-id(b), with each argument at most one node, becomes the node
        // identity test a is b, flagged for generate-id emulation and then type-checked and
        // optimized. This avoids building two identifier strings; only eq is rewritten, so ne and
        // the ordering operators keep the string comparison.
        if (lhs.isCallOn(GenerateId_1.class) && rhs.isCallOn(GenerateId_1.class)) {
            assert lhs instanceof SystemFunctionCall;
            SystemFunctionCall lhsCall = (SystemFunctionCall) lhs;
            assert rhs instanceof SystemFunctionCall;
            SystemFunctionCall rhsCall = (SystemFunctionCall) rhs;
            if (!Cardinality.allowsMany(lhsCall.getArg(0).getCardinality()) &&
                    !Cardinality.allowsMany(rhsCall.getArg(0).getCardinality()) &&
                    operator == Token.FEQ) {
                IdentityComparison id = new IdentityComparison(
                        lhsCall.getArg(0),
                        Token.IS,
                        rhsCall.getArg(0));
                id.setGenerateIdEmulation(true);
                ExpressionTool.copyLocationInfo(vc, id);
                return id.typeCheck(visitor, contextInfo).optimize(visitor, contextInfo);
            }
        }

        return vc;
    }

    /**
     * Test if a value is numeric and equal to zero
     *
     * @param value the value to be tested
     * @return true if the value is numeric and zero
     */

    private static boolean isZero(Sequence value) {
        // Any non-numeric value, including null from a non-literal operand, yields false; numeric
        // values are compared with integer zero, so 0, 0.0 and 0e0 all count as zero.
        return value instanceof NumericValue && ((NumericValue) value).compareTo(0L) == 0;
    }

    /**
     * Rewrites count(X) op N, given that vc holds count on one side and an atomic literal on the
     * other; inverted says count is the right operand. Returns the replacement, or null to leave
     * vc alone. X is marked unordered because the number of items does not depend on their order,
     * and op is normalised so it reads with count on the left.
     */
    private Expression optimizeCount(ValueComparison vc, /*@NotNull*/ ExpressionVisitor visitor, boolean inverted)
            throws XPathException {
        SystemFunctionCall count = (SystemFunctionCall) (inverted ? vc.getRhsExpression() : vc.getLhsExpression());
        Expression sequence = count.getArg(0);
        sequence = sequence.unordered(true, false);
        AtomicValue literalOperand = (AtomicValue) ((Literal) (inverted ? vc.getLhsExpression() : vc.getRhsExpression())).getValue();
        int op = inverted ? Token.inverse(vc.getOperator()) : vc.getOperator();
        if (isZero(literalOperand)) {
            // rewrite count(X)=0 or count(X)<=0 as empty(X), count(X)!=0 and count(X)>0 as exists(X)
            if (op == Token.FEQ || op == Token.FLE) {
                Expression result = SystemFunction.makeCall("empty", vc.getRetainedStaticContext(), sequence);
                trace("Rewrite count()=0 as:", result);
                return result;
            } else if (op == Token.FNE || op == Token.FGT) {
                Expression result = SystemFunction.makeCall("exists", vc.getRetainedStaticContext(), sequence);
                trace("Rewrite count()>0 as:", result);
                return result;
            } else if (op == Token.FGE) {
                // count(X) >= 0 is always true
                return Literal.makeLiteral(BooleanValue.TRUE, vc);
            } else {
                // count(X) < 0 is always false
                return Literal.makeLiteral(BooleanValue.FALSE, vc);
            }
        }
        // Non-zero numeric literals: integers are used directly; NaN compares unequal to every
        // count, so only ne yields true; fractional values either decide the result or are rounded
        // to an equivalent integer bound; other whole-valued numbers such as 3.0 are converted
        // with longValue.
        if (literalOperand instanceof NumericValue) {
            long operand;
            if (literalOperand instanceof IntegerValue) {
                operand = ((IntegerValue) literalOperand).longValue();
            } else if (literalOperand.isNaN()) {
                return Literal.makeLiteral(BooleanValue.get(op == Token.FNE), vc);
            } else if (!((NumericValue) literalOperand).isWholeNumber()) {
                if (op == Token.FEQ) {
                    // count(X) = 1.5 is always false
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                } else if (op == Token.FNE) {
                    // count(X) != 1.5 is always true
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
                } else if (op == Token.FGE || op == Token.FGT) {
                    // count(X) >= 1.5 is true if and only if count(X) >= 2
                    operand = ((NumericValue) literalOperand).ceiling().longValue();
                    op = Token.FGE;
                } else {
                    // count(X) <= 1.5 is true if and only if count(X) <= 1
                    operand = ((NumericValue) literalOperand).floor().longValue();
                    op = Token.FLE;
                }
            } else {
                operand = ((NumericValue) literalOperand).longValue();
            }
            // A count can't be negative, so with N below zero eq, lt and le are false while ne, gt
            // and ge are true; count(X) ge -2 becomes true, and count(X) ge -1.5 reaches here as
            // ge -1 and also becomes true.
            if (operand < 0) {
                switch (op) {
                    case Token.FEQ:
                    case Token.FLT:
                    case Token.FLE: {
                        return Literal.makeLiteral(BooleanValue.FALSE, vc);
                    }
                    default: {
                        return Literal.makeLiteral(BooleanValue.TRUE, vc);
                    }
                }
            } else if (operand > Integer.MAX_VALUE) {
                switch (op) {
                    case Token.FEQ:
                    case Token.FGT:
                    case Token.FGE: {
                        return Literal.makeLiteral(BooleanValue.FALSE, vc);
                    }
                    default: {
                        return Literal.makeLiteral(BooleanValue.TRUE, vc);
                    }
                }
            } else {
                if (sequence instanceof TailExpression || sequence.isCallOn(Subsequence_2.class)) {
                    // leave a sequence that is already a tail or subsequence unchanged
                    return null;
                }
                // For eq, ne, lt and le the answer is decided by the first N+1 items, so counting
                // can stop there: count(X) lt 3 becomes count(subsequence(X, 1, 4)) lt 3, which
                // still tells 3 items from 4 or more. The CompareToIntegerConstant carries the
                // comparison against N.
                switch (op) {
                    case Token.FEQ:
                    case Token.FNE:
                    case Token.FLT:
                    case Token.FLE:
                        // count(X) ne 5 becomes count(subsequence(X, 1, 6)) ne 5, giving optimizer more options
                        Expression ss = SystemFunction.makeCall("subsequence", vc.getRetainedStaticContext(),
                                sequence,
                                Literal.makeLiteral(Int64Value.PLUS_ONE, vc),
                                Literal.makeLiteral(Int64Value.makeIntegerValue(operand + 1), vc));
                        Expression ct = SystemFunction.makeCall("count", vc.getRetainedStaticContext(), ss);
                        CompareToIntegerConstant ctic = new CompareToIntegerConstant(ct, op, operand);
                        trace("Rewrite count()~N as:", ctic);
                        ExpressionTool.copyLocationInfo(vc, ctic);
                        return ctic;
                    case Token.FGT:
                    case Token.FGE:
                        // For gt and ge only existence matters: count(X) ge N holds when X has an
                        // item at position N, and gt N when it has one at position N+1. The tail
                        // starts at that 1-based position, so count(X) gt 2 becomes exists over
                        // the items of X from position 3 on.
                        TailExpression tail = new TailExpression(sequence, (int) (op == Token.FGE ? operand : operand + 1));
                        ExpressionTool.copyLocationInfo(vc, tail);
                        Expression result = SystemFunction.makeCall("exists", vc.getRetainedStaticContext(), tail);
                        ExpressionTool.copyLocationInfo(vc, result);
                        trace("Rewrite count()>=N as:", result);
                        return result;
                }
            }
        }
        // Reached when the literal is not numeric, for example a string; the caller then keeps vc
        // and tries its remaining rules.
        return null;
    }

    /**
     * Optimize a general comparison
     *
     *
     * @param visitor     expression visitor (provides static context, etc)
     * @param gc          the comparison expression
     * @param backwards   true if backwards compatibility mode applies
     * @param contextItemType the type of the context item for the containing expression
     * @return either the original expression, or an expression that replaces it
     */

    /*@NotNull*/
    @Override
    public Expression optimizeGeneralComparison(/*@NotNull*/ ExpressionVisitor visitor, /*@NotNull*/ GeneralComparison gc,
                                                boolean backwards, ContextItemStaticInfo contextItemType) {

        // An expression that is already a GeneralComparisonEE is returned as is, so repeated
        // optimization passes don't wrap it again. The rewrites apply only when compiling for the
        // EE target edition.
        if (gc instanceof GeneralComparisonEE) {
            return gc;
        }

        if (!"EE".equals(visitor.getTargetEdition())) {
            return gc;
        }

        // Only the = operator is handled, and only when at least one side is expected to return
        // many items; singleton comparisons keep the base GeneralComparison.
        if (gc.getOperator() == Token.EQUALS) {
            Expression lhs = gc.getLhsExpression();
            Expression rhs = gc.getRhsExpression();
            boolean lhsMany = Cardinality.expectsMany(lhs);
            boolean rhsMany = Cardinality.expectsMany(rhs);
            if (lhsMany || rhsMany) {
                if (gc.getAtomicComparer().getCollator() == null ||
                        gc.getAtomicComparer().getCollator() == CodepointCollator.getInstance()) {
                    // With the default or codepoint collation, a literal operand of more than 8
                    // items is turned into a lookup in a prebuilt map, so $code = ('a', 'b', ...,
                    // 'j') with ten strings tests each item with one map:contains call instead of
                    // up to ten comparisons. If makeMapTest returns null, the GeneralComparisonEE
                    // below is used instead.
                    if (rhs instanceof Literal && ((Literal) rhs).getValue().getLength() > 8) {
                        Expression mapTest = makeMapTest(visitor, lhs, (Literal) rhs, contextItemType);
                        if (mapTest != null) {
                            return mapTest;
                        }
                    } else if (lhs instanceof Literal && ((Literal) lhs).getValue().getLength() > 8) {
                        Expression mapTest = makeMapTest(visitor, rhs, (Literal) lhs, contextItemType);
                        if (mapTest != null) {
                            return mapTest;
                        }
                    }
                }
                // Copies the retained static context, atomic comparer, comparison cardinality and
                // runtime-check flag, so the replacement compares with the same settings gc had.
                GeneralComparisonEE gcee = new GeneralComparisonEE(lhs, gc.getOperator(), rhs);
                gcee.setRetainedStaticContext(gc.getRetainedStaticContext());
                gcee.setAtomicComparer(gc.getAtomicComparer());
                gcee.setComparisonCardinality(gc.getComparisonCardinality());
                gcee.setNeedsRuntimeCheck(gc.needsRuntimeCheck());
                return gcee;
            }
        }
        return gc;
    }

    /**
     * Builds a map from each literal item to true and tests the other operand against it.
     * All-string literals use a DictionaryMap keyed by string value. Otherwise a HashTrieMap keyed
     * by atomic value is used, and the method gives up with null on a non-atomic item, a date or
     * time without timezone, NaN or an untypedAtomic item, leaving those cases to the ordinary
     * comparison.
     */
    private Expression makeMapTest(/*@NotNull*/ ExpressionVisitor visitor, Expression expression, /*@NotNull*/ Literal literal, ContextItemStaticInfo contextInfo) {
        try {
            boolean allStrings = true;
            for (Item item : literal.getValue().asIterable()) {
                if (!(item instanceof StringValue)) {
                    allStrings = false;
                    break;
                }
            }

            MapItem map;
            if (!allStrings) {
                HashTrieMap trie = new HashTrieMap();
                for (Item item : literal.getValue().asIterable()) {
                    if (!(item instanceof AtomicValue)) {
                        return null;
                    }
                    if (item instanceof CalendarValue && !((CalendarValue) item).hasTimezone()) {
                        return null;
                    }
                    if (((AtomicValue) item).isNaN()) {
                        return null;
                    }
                    if (item instanceof UntypedAtomicValue) {
                        return null;
                    }
                    trie.initialPut((AtomicValue) item, BooleanValue.TRUE);
                }
                map = trie;
            } else {
                DictionaryMap dict = new DictionaryMap();
                for (Item item : literal.getValue().asIterable()) {
                    dict.initialPut(item.getStringValue(), BooleanValue.TRUE);
                }
                map = dict;
            }

            TypeHierarchy typeHierarchy = visitor.getConfiguration().getTypeHierarchy();

            SystemFunction containsFn;
            // map:contains is used when all keys are strings or the operand's type can't be
            // xs:untypedAtomic; when the operand may be untyped, the vendor function
            // map-untyped-contains is chosen instead.
            if (allStrings || typeHierarchy.relationship(expression.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) == Affinity.DISJOINT) {
                containsFn = MapFunctionSet.getInstance().makeFunction("contains", 2);
            } else {
                containsFn = VendorFunctionSetHE.getInstance().makeFunction("map-untyped-contains", 2);
            }
            Expression result;
            // A single operand is tested directly. Otherwise the test becomes
            // exists(operand[contains(map, .)]), which is true when any item of the operand is a
            // key, matching the existential meaning of =.
            if (expression.getCardinality() == StaticProperty.EXACTLY_ONE) {
                result = containsFn.makeFunctionCall(Literal.makeLiteral(map, expression), expression);
            } else {
                Expression contains = containsFn.makeFunctionCall(
                        Literal.makeLiteral(map, expression), new ContextItemExpression());
                FilterExpression fe = new FilterExpression(expression, contains);
                result = SystemFunction.makeCall("exists", expression.getRetainedStaticContext(), fe);
            }
            assert result != null;
            result.setRetainedStaticContext(expression.getRetainedStaticContext());
            result = result.typeCheck(visitor, contextInfo);
            result = result.optimize(visitor, contextInfo);
            return result;
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Handles saxon:stream() after the base optimizer declines. Multithreading must be enabled,
     * and the select expression must be a path whose first step is doc() or document() with one
     * argument; the result is a for-each over that argument in which a StreamInstr applies
     * snapshot() of the remaining steps to each streamed document. Each unmet requirement issues a
     * warning and returns null.
     */
    @Override
    public Expression optimizeSaxonStreamFunction(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo, Expression select) throws XPathException {
        Expression optimized = super.optimizeSaxonStreamFunction(visitor, contextInfo, select);
        if (optimized != null) {
            return optimized;
        }
        if (!config.getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            streamingNotPossible("Cannot use saxon:stream(): multithreading is not enabled", select, visitor);
            return null;
        }
        Expression path;
        Expression rest;
        if (!(select instanceof SlashExpression)) {
            if (select instanceof DocumentSorter) {
                streamingNotPossible("Cannot use saxon:stream(): expression is not provably in document order", select, visitor);
            } else {
                streamingNotPossible("Cannot use saxon:stream(): not a path expression", select, visitor);
            }
            return null;
        }
        path = ((SlashExpression) select).getFirstStep();
        if (!((path.isCallOn(Doc.class) || path.isCallOn(DocumentFn.class)) && ((SystemFunctionCall) path).getArity() == 1)) {
            streamingNotPossible("Cannot use saxon:stream(): path must start with call on doc#1 or document#1", select, visitor);
            return null;
        }
        SystemFunctionCall documentExp = (SystemFunctionCall) path;
        rest = ((SlashExpression) select).getRemainingSteps();
        // snapshot() is applied to the remaining steps so the nodes returned are copies that stay
        // usable once the streamed document has been passed.
        Expression snap = SystemFunction.makeCall("snapshot", select.getRetainedStaticContext(), rest);

        // create the streamInstr
        Set<? extends Accumulator> accList = Collections.emptySet();
        // Parse options start from the configuration's defaults; then schema validation is set to
        // strip, no top-level type is required and no accumulators apply to the streamed input.
        ParseOptions options = new ParseOptions(config.getParseOptions());
        options.setSchemaValidationMode(Validation.STRIP);
        options.setTopLevelType(null);
        options.setApplicableAccumulators(accList);
        StreamInstr stream = new StreamInstr(new ContextItemExpression(), snap, options);

        trace("Using streaming for saxon:stream", stream);
        // The for-each iterates over the argument of doc() or document(); each item becomes the
        // context item that the StreamInstr's ContextItemExpression reads as its source.
        ForEach each = new ForEach(documentExp.getArg(0), stream);
        return each.optimize(visitor, contextInfo);
    }

    /**
     * Writes the reason both to the optimizer trace and as a compile-time warning at the location
     * of the select expression.
     */
    private void streamingNotPossible(String reason, Expression select, /*@NotNull*/ ExpressionVisitor visitor) {
        trace(reason, select);
        visitor.issueWarning(reason, select.getLocation());
    }

    /**
     * Decides, from childOp downward, where an explicit copy must be inserted: a context-item
     * child, or a non-atomic child with special property 1048576, is wrapped in a CopyOf and the
     * walk stops there. Otherwise the walk continues only through operands whose usage is
     * transmission, so children that are merely inspected or absorbed are left alone; simple steps
     * and forks end the walk.
     */
    @Override
    public void makeCopyOperationsExplicit(Expression parent, /*@NotNull*/ Operand childOp) {
        Expression child = childOp.getChildExpression();
        // Atomic values and function items are never wrapped, whatever their special properties.
        boolean atomic = child.getItemType() instanceof AtomicType ||
                child.getItemType() instanceof FunctionItemType;

        boolean replace = false;
        if (child instanceof ContextItemExpression) {
            // Taking a copy of the context item is always done explicitly
            replace = true;
        }
        if (!atomic && child.hasSpecialProperty(1048576)) {
            replace = true;
        }

        // Placed after the two tests above so it overrides them: an on-empty or on-non-empty
        // wrapper is not itself copied, although its operands can still be reached by the
        // recursion below.
        if (child instanceof OnEmptyExpr || child instanceof OnNonEmptyExpr) {
            replace = false;
        }

        if (replace) {
            // The copy replaces the child in its operand slot and the walk does not descend into
            // it, so the copied subtree is not examined a second time.
            CopyOf copy = new CopyOf(child, true, Validation.PRESERVE,
                    null, false);
            childOp.setChildExpression(copy);
            return;
        }

        // Results from a simple step expression or a fork are left as they are

        if (child instanceof SimpleStepExpression) {
            return;
        }

        if (child instanceof Fork) {
            return;
        }

        for (Operand o : child.operands()) {
            //only recurse through transmissive operands
            if (o.getOperandRole().getUsage() == OperandUsage.TRANSMISSION) {
                makeCopyOperationsExplicit(child, o);
            }
        }
    }

    @Override
    public void checkStreamability(XSLTemplate sourceTemplate, TemplateRule compiledTemplate) throws XPathException {
        // Applies only to templates declared streamable. Streaming disabled in the configuration
        // counts as a failure reason without analysing the template; otherwise the EE template
        // rule does the analysis and appends its own reasons.
        if (compiledTemplate.isDeclaredStreamable()) {
            List<String> reasons = new ArrayList<String>();
            boolean enabled = getConfiguration().isStreamabilityEnabled();
            boolean actuallyStreamable = false;
            if (!enabled) {
                reasons.add("Streaming is disabled for this Saxon Configuration");
            } else {
                actuallyStreamable = ((TemplateRuleEE)compiledTemplate).isActuallyStreamable(reasons);
            }
            if (!actuallyStreamable) {
                boolean fallback = getConfiguration().getBooleanProperty(Feature.STREAMING_FALLBACK);

                // The message lists each reason on its own bulleted line, and the error carries
                // code XTSE3430 and the template's location.
                StringBuilder message = new StringBuilder("Template rule is declared streamable but it does not satisfy the streamability rules. ");
                for (String s : reasons) {
                    message.append("\n  * ").append(s);
                }
                XPathException err = new XPathException(message.toString());
                err.setErrorCode("XTSE3430");
                err.setLocator(sourceTemplate);
                // With STREAMING_FALLBACK set, the failure becomes a warning and the template is
                // marked non-streamable; the fallback note is appended after err was built, so
                // only the warning carries it. Without the feature the error is thrown.
                if (fallback) {
                    message.append("\n  * Falling back to non-streaming implementation");
                    sourceTemplate.getStaticContext().issueWarning(message.toString(), sourceTemplate);
                    compiledTemplate.setDeclaredStreamable(false);
                } else {
                    throw err;
                }

            }
        }
    }

    @Override
    public Expression optimizeForExpressionForStreaming(ForExpression expr) {
        // Returns the mapping-expression form when Streamability can produce one, and the
        // for-expression unchanged otherwise.
        Expression rewritten = Streamability.rewriteForExpressionAsMappingExpression(expr);
        if (rewritten != null) {
            return rewritten;
        } else {
            return expr;
        }
    }

    @Override
    public Expression optimizeQuantifiedExpressionForStreaming(QuantifiedExpression expr) throws XPathException {
        // Unlike the for-expression hook, this returns null, not the original, when no
        // filter-expression rewrite exists.
        Expression rewrite = Streamability.rewriteQuantifiedExpressionAsFilterExpression(expr);
        if (rewrite != null) {
            return rewrite;
        } else {
            return null;
        }
    }

    /**
     * Look for a path expression of the form (E1|E2)/S and return an equivalent expression
     * in the form E1/S | E2/S
     *
     * @param path an expression that might or might not be a path expression
     * @return the rewritten expression, or the original if no rewrite was possible
     */
    /*@NotNull*/

    private static Expression promoteUnion(/*@NotNull*/ SlashExpression path) {
        Expression start = path.getFirstStep();
        Expression rest = path.getRemainingSteps();
        if (rest instanceof SlashExpression) {
            rest = promoteUnion((SlashExpression) rest);
        }
        List<Expression> operands = new ArrayList<Expression>(3);
        gatherUnionOperands(rest, operands);
        if (operands.size() < 2) {
            return path;
        }
        Expression union = ExpressionTool.makePathExpression(start, operands.get(0));
        for (int i = 1; i < operands.size(); i++) {
            union = new VennExpression(
                    union,
                    Token.UNION,
                    ExpressionTool.makePathExpression(start.copy(new RebindingMap()), operands.get(i))
            );
        }
        return union;

    }

    private static void gatherUnionOperands(/*@NotNull*/ Expression exp, List<Expression> list) {
        if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            VennExpression ve = (VennExpression) exp;
            gatherUnionOperands(ve.getLhsExpression(), list);
            gatherUnionOperands(ve.getRhsExpression(), list);
        } else {
            list.add(exp);
        }
    }

    /**
     * Try to convert a path expression into a call on key()
     *
     * @param pathExp the path expression to be converted
     * @param visitor the expression visitor for handling the tail expression
     * @return the optimized expression if successful, or null if not.
     */
    /*@Nullable */
    @Override
    public Expression convertPathExpressionToKey(/*@NotNull*/ SlashExpression pathExp, ExpressionVisitor visitor) {
        // Requires option 32. The path is copied first, so a failed attempt leaves the caller's
        // tree untouched. The copy must become an absolute path starting at a document; its
        // remaining steps must be either a filter, whose and-predicate is split into separate
        // filters, or a path that convertToFilterExpression can reshape into one. The first step
        // of the absolute path is then the document the key is called against.
        if (!isOptionSet(32)) {
            return null;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        Expression copy = pathExp.copy(new RebindingMap());
        if (!(copy instanceof SlashExpression)) {
            return null;
        }

        SlashExpression absolute = ((SlashExpression) copy).tryToMakeAbsolute();

        if (absolute != null) {
            Expression match = absolute.getRemainingSteps();
            FilterExpression filterExpr = null;
            if (match instanceof FilterExpression) {
                filterExpr = (FilterExpression) match;
                if (filterExpr.getFilter() instanceof BooleanExpression) {
                    filterExpr = expandComplexFilter(filterExpr.getSelectExpression(), filterExpr.getFilter());
                }
            } else if (match instanceof SlashExpression) {
                filterExpr = convertToFilterExpression((SlashExpression) match, th);
            }
            if (filterExpr != null) {
                return convertFilterExpressionToKey(filterExpr, visitor, absolute.getFirstStep());
            }
        }
        return null;
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    /*@Nullable*/
    @Override
    public Expression tryIndexedFilter(/*@NotNull*/ FilterExpression filterExpr, ExpressionVisitor visitor, boolean indexFirstOperand, boolean contextIsDoc) {

        // Only for the EE target edition. A base that can't return more than one item has nothing
        // worth indexing, so the filter comes back unchanged.
        if ("EE".equals(visitor.getTargetEdition())) {

            Expression baseExp = filterExpr.getSelectExpression();
            if (!Cardinality.allowsMany(baseExp.getCardinality())) {
                return filterExpr;
            }
            // Conversion to a key call is tried first and wins if it succeeds.
            Expression keyed = tryToConvertFilterExpressionToKey(filterExpr, visitor, contextIsDoc);
            if (keyed != null) {
                return keyed;
            } else {
                // Undo any mess that tryToConvertFilterExpressionToKey may have made
                filterExpr.restoreParentPointers();
            }

            // Second choice, under option 16: a filter applied to a variable becomes an
            // IndexedFilterExpression. A local binding qualifies only when the reference is a
            // looping one, and a global variable only when it isn't a global parameter; in both
            // cases the binding is marked as indexed. The predicate is cast to
            // ComparisonExpression, and indexFirstOperand is passed through from the caller.
            if (filterExpr.getSelectExpression() instanceof VariableReference) {
                if (isOptionSet(16)) {
                    VariableReference varRef = (VariableReference) filterExpr.getSelectExpression();
                    Binding binding = varRef.getBinding();
                    if (binding instanceof LocalBinding && ExpressionTool.isLoopingReference(varRef, binding)) {
                        ((LocalBinding) binding).setIndexedVariable();

                        Expression ife = new IndexedFilterExpression(varRef, (ComparisonExpression)filterExpr.getFilter(), indexFirstOperand);
                        trace("Created indexed filter expression: ", ife);
                        return ife;
                    } else if (binding instanceof GlobalVariable && !(binding instanceof GlobalParam)) {
                        ((GlobalVariable) binding).setIndexedVariable();
                        return new IndexedFilterExpression((VariableReference) filterExpr.getSelectExpression(), (ComparisonExpression)filterExpr.getFilter(), indexFirstOperand);
                    }
                }
            }
        }
        return filterExpr;
    }

    /*@NotNull*/
    @Override
    public FilterExpression reorderPredicates(/*@NotNull*/ FilterExpression filterExpr, ExpressionVisitor visitor, ContextItemStaticInfo cisi)
            throws XPathException {

        // Returns filterExpr unchanged unless its base is itself a filter. Otherwise it gathers
        // the and-terms of the outer predicate and of each nested predicate down to the first
        // positional filter or non-filter base, which stays innermost. Terms depending on nothing
        // beyond the focus come first, then indexable comparisons, then lower cost, and each is
        // reapplied as its own filter in that order: X[@a = $v][@b = 2] becomes X[@b = 2][@a =
        // $v].
        Expression base = filterExpr.getBase();
        if (!(base instanceof FilterExpression)) {
            return filterExpr;
        }

        // Sort the predicates in the chain: those depending only on the focus first, then indexable ones, then by cost

        List<Expression> filters = new ArrayList<Expression>();
        addTerms(filterExpr.getFilter(), filters);
        while (base instanceof FilterExpression && !((FilterExpression) base).isFilterIsPositional()) {
            Expression predicate = ((FilterExpression) base).getFilter();
            addTerms(predicate, filters);
            base = ((FilterExpression) base).getBase();
        }

        Comparator<Expression> comparator = new Comparator<Expression>() {
            public int compare(/*@Nullable*/ Expression f1, /*@Nullable*/ Expression f2) {
                if (f1 == f2) {
                    return 0;
                }
                boolean d1 = (f1.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS) == 0;
                boolean d2 = (f2.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS) == 0;
                if (d1 != d2) {
                    return d1 ? -1 : +1;
                }
                boolean i1 = isIndexableFilter(f1) != 0;
                boolean i2 = isIndexableFilter(f2) != 0;
                if (i1 != i2) {
                    return i1 ? -1 : +1;
                }
                return f1.getCost() < f2.getCost() ? -1 : +1;
            }
        };

        Collections.sort(filters, comparator);
        for (Expression filter : filters) {
            base = new FilterExpression(base, filter);
        }
        return (FilterExpression) base;
    }

    /**
     * Flattens a chain of and-terms in source order by inserting at the front of the list, right
     * side first: for p1 and p2 the list becomes [p1, p2]. reorderPredicates calls it on the outer
     * predicate before the inner ones, so inner predicates end up ahead of outer ones, as they
     * stood in the source.
     */
    private static void addTerms(Expression predicate, List<Expression> filters) {
        if (predicate instanceof AndExpression) {
            addTerms(((AndExpression) predicate).getRhsExpression(), filters);
            addTerms(((AndExpression) predicate).getLhsExpression(), filters);
        } else {
            filters.add(0, predicate);
        }
    }

    /*@Nullable*/ private Expression tryToConvertFilterExpressionToKey(/*@NotNull*/ FilterExpression filterExpr, ExpressionVisitor visitor, boolean contextIsDoc) {

        // Walks down the filter's select expression looking for a path. An axis step becomes the
        // path /axis when the context is a document; otherwise the loop ends on the bare axis and
        // null is returned at the end. A reference to a let variable is replaced by a copy of its
        // bound expression, a DocumentSorter is unwrapped, and any other kind of base ends the
        // attempt.
        Expression base = filterExpr.getSelectExpression();
        while (!(base instanceof SlashExpression)) {
            // Search through axes to find the document root
            if (base instanceof AxisExpression) {
                if (contextIsDoc) {
                    base = new SlashExpression(new RootExpression(), base);
                    ExpressionTool.copyLocationInfo(filterExpr, base);
                }
                break;
            } else if (base instanceof VariableReference) {
                Binding binding = ((VariableReference) base).getBinding();
                if (binding instanceof LetExpression) {
                    base = ((LetExpression) binding).getSequence().copy(new RebindingMap());
                } else {
                    return null;
                }
            } else if (base instanceof DocumentSorter) {
                base = ((DocumentSorter) base).getBaseExpression();
            } else if (base instanceof FilterExpression) {
                // May be an expression like //X[y][@z = 23] where the outer filter cannot be
                // indexed but the inner one can be. Change the filterExpr to swap the predicates
                // around so that we handle the indexable predicate first.
                FilterExpression baseF = (FilterExpression)base;
                // If the inner is indexed or uses last() or position() then do nothing.
                if (!baseF.isFilterIsPositional() && isIndexableFilter(baseF.getFilter()) == 0) {
                    Expression baseFB = baseF.getSelectExpression();
                    Expression baseFF = baseF.getFilter();
                    // One RebindingMap is shared by both copies, so variable references in the
                    // copied base and the copied predicate are rebound consistently. For //X[y][@z
                    // = 23] the rebuilt expression is (//X[@z = 23])[y], and the recursive call
                    // then works on that.
                    RebindingMap rm = new RebindingMap();
                    FilterExpression innerFilter = new FilterExpression(baseFB.copy(rm), filterExpr.getFilter().copy(rm));
                    FilterExpression rebuilt = new FilterExpression(innerFilter, baseFF);
                    return tryToConvertFilterExpressionToKey(rebuilt, visitor, contextIsDoc);
                } else {
                    return null;
                }

            } else {
                return null;
            }
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        // The path must become absolute and start with an expression that yields document nodes;
        // the key is then looked up against that document expression.
        if (base instanceof SlashExpression) {
            SlashExpression path = (SlashExpression) base;
            SlashExpression absolute = path.tryToMakeAbsolute();
            if (absolute == null) {
                return null;
            }
            Expression doc = absolute.getFirstStep();
            if (!th.isSubType(doc.getItemType(), NodeKindTest.DOCUMENT)) {
                return null;
            }
            return convertFilterExpressionToKey(filterExpr, visitor, doc);

        }

        return null;
    }

    /**
     * Try to convert a filter expression to a key() expression. The expression must be of the form /descendant::X[filter], /descendant-or-self::node()/child::X[filter], or
     * doc(a)::XX/descendant::X[filter] etc. This may be represented as a filter applied at the outer level, where the path expression contains the descendant step only.
     *
     * @param filterExpr an expression that selects nodes using a descendant-or-self axis starting at the root
     * @param visitor the expression visitor for handling the tail expression
     * @param doc an expression that will return an expression whose value is a document root node
     * @return the optimized expression if successful, or null if not.
     */
    /*@Nullable*/ private Expression convertFilterExpressionToKey(/*@NotNull*/ FilterExpression filterExpr, ExpressionVisitor visitor, Expression doc) {

        // Option 32 is checked here as well because tryIndexedFilter reaches this method without
        // passing through convertPathExpressionToKey.
        if (!isOptionSet(32)) {
            return null;
        }

        // Splitting an and-predicate here means indexability below is judged on a single
        // comparison.
        if (filterExpr.getFilter() instanceof BooleanExpression) {
            // result of a previous rewrite not pushed back to caller
            filterExpr = expandComplexFilter(filterExpr.getSelectExpression(), filterExpr.getFilter());
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        RetainedStaticContext rsc = filterExpr.getRetainedStaticContext();

        // indexableFlag is +1 when the left operand depends on the focus, -1 for the right, 0 if
        // the predicate is not an indexable equality. A non-indexable positional filter can't be
        // converted; a non-positional one may still have an indexable predicate in an inner
        // filter.
        int indexableFlag = isIndexableFilter(filterExpr.getFilter());
            if (indexableFlag == 0) {
                if (filterExpr.isPositional(th)) {
                    return null;
                } else {
                    // if an inner filter is indexable, we can still process that
                    return tryConvertingInnerPredicate(filterExpr, visitor, doc);
                }
            }
        // The operand that depends on the focus is the key's use expression and the other is the
        // value looked up: in X[@id = $v] use is @id and value is $v. path is a fresh copy so the
        // key definition holds its own tree.
        final boolean indexFirstOperand = indexableFlag > 0;
        Expression path = filterExpr.getSelectExpression().copy(new RebindingMap());
        // A path with any dependency bit outside the mask 0xc12 can't serve as the key's match;
        // the inner predicate is tried instead.
        if ((path.getDependencies() & ~0xc12) != 0) {
            return tryConvertingInnerPredicate(filterExpr, visitor, doc);
        }
        // When doc depends on the focus and isn't a root expression, the path gets a leading root
        // step so the match selects from the document root.
        if (path instanceof SlashExpression && !(doc instanceof RootExpression) &&
                (doc.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0) {
            // Give the path a leading root step
            path = new SlashExpression(new RootExpression(), path);
        }
        // The predicate is copied before its operands are taken, so converters built around use
        // and value don't alter the original filter.
        final ComparisonExpression fc = (ComparisonExpression) filterExpr.getFilter().copy(new RebindingMap());
        Expression use = indexFirstOperand ? fc.getLhsExpression() : fc.getRhsExpression();
        Expression value = indexFirstOperand ? fc.getRhsExpression() : fc.getLhsExpression();
        // The use expression may have no dependency bit outside 0xc02; otherwise no key is made.
        if ((use.getDependencies() & ~0xc02) != 0) {
            return null;
        }
        // The key() function requires that the nodes supplied are in document order. But
        // we don't always know this. For example, a simple expression like a/b might be written
        // as child::a/child::b, in which case the set of nodes matched will be in the correct order.
        // But it might as easily be written as child::a/following::b, in which case it will be
        // in reverse document order. DocumentSorter will sort the input into document order
        int props = path.getSpecialProperties();
        // The path needs both special-property bits 0x800000 and 0x1000000; without bit 0x20000 it
        // is wrapped in a DocumentSorter, as the comment above describes.
        if ((props & 0x800000) == 0 || (props & 0x1000000) == 0) {
            return null;
        }
        if ((props & 0x20000) == 0) {
            DocumentSorter sorter = new DocumentSorter(path);
            ExpressionTool.copyLocationInfo(path, sorter);
            path = sorter;
        }
        final NodeSetPattern pathFinder = new NodeSetPattern(path);
        // Construct a key definition (though not necessarily one that can be reused)
        ItemType useType = use.getItemType();
        // A use expression whose type is not a plain atomic type is atomized; if building the
        // atomizer fails, null is returned, and useType is recomputed from the atomized form.
        if (!useType.isPlainType()) {
            try {
                use = Atomizer.makeAtomizer(use, null).simplify();
            } catch (XPathException e) {
                return null;
            }
            ExpressionTool.copyLocationInfo(filterExpr, use);
            useType = use.getItemType();
        }
        // When the comparison converts untypedAtomic operands to the other side's type, the key
        // records this, and the branches below may wrap use or value in an
        // AtomicSequenceConverter; wherever a conversion is built, a numeric target type is
        // widened to xs:double.
        final boolean convertUntypedToOther = fc.convertsUntypedToOther();

        if (convertUntypedToOther) {
            ItemType valueType = value.getItemType().getAtomizedItemType();
            if (useType.equals(BuiltInAtomicType.ANY_ATOMIC) && valueType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                // no conversion when both types are xs:anyAtomicType
            } else if (useType.equals(BuiltInAtomicType.ANY_ATOMIC) || useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                if (valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) || th.isSubType(valueType, BuiltInAtomicType.STRING) ||
                        th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                    // do nothing
                } else {
                    AtomicType targetType = (AtomicType) valueType;
                    if (NumericType.isNumericType(targetType)) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    use = new AtomicSequenceConverter(use, targetType);
                    ((AtomicSequenceConverter) use).allocateConverterStatically(config, false);
                }
            } else if (valueType.equals(BuiltInAtomicType.ANY_ATOMIC) || valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                if (useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) ||
                        th.isSubType(useType, BuiltInAtomicType.STRING) ||
                        th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                    // do nothing
                } else {
                    // Convert untypedAtomic values to match the other (comparand) value
                    AtomicType targetType = (AtomicType) valueType;
                    if (NumericType.isNumericType(targetType)) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    value = new AtomicSequenceConverter(value, targetType);
                    ((AtomicSequenceConverter) value).allocateConverterStatically(config, false);
                }
            }
        }

        final StaticContext env = visitor.getStaticContext();
        String defaultCollationName = env.getDefaultCollationName();
        KeyManager keyManager = env.getKeyManager();

        KeyDefinitionSet keySet;
        StructuredQName keyName;

        // Look for an equivalent key definition created earlier, so that its index can be reused;
        // otherwise create a new anonymous key definition. This is done under a lock on the key manager.

        synchronized (keyManager) {
            // Looks for an existing key definition with the same match, use expression and
            // collation so its index is shared. The whole find-or-create runs under the key
            // manager's lock, so two threads passing through here can't both create a definition
            // for one pattern or compute the same generated name.
            keySet = keyManager.findKeyDefinition(pathFinder, use, defaultCollationName);
            if (keySet == null) {
                // index doesn't already exist; create a new anonymous key definition
                Configuration config = getConfiguration();
                SlotManager slotManager = config.makeSlotManager();

                // Slots are numbered across both expressions: the match's selection takes slots
                // from 0 and the use expression continues from where that stopped, all in one slot
                // manager, which becomes the key's stack-frame map.
                int slots = ExpressionTool.allocateSlots(pathFinder.getSelectionExpression(), 0, slotManager);
                ExpressionTool.allocateSlots(use, slots, slotManager);

                StringCollator collator;
                try {
                    collator = config.getCollation(defaultCollationName);
                } catch (XPathException e) {
                    return null;
                }
                // The generated name is kk followed by 100 plus the number of key definitions
                // already registered, so with 3 definitions the new key is kk103 in the saxon
                // namespace; the lock keeps that count stable until addKeyDefinition registers the
                // new one.
                keyName = new StructuredQName("saxon", "http://saxon.sf.net/", "kk" + (100 + keyManager.getNumberOfKeyDefinitions()));
                SymbolicName symbolicName = new SymbolicName(165, keyName);
                KeyDefinition key = new KeyDefinition(symbolicName, pathFinder, use, defaultCollationName, collator);
                key.setPackageData(filterExpr.getPackageData());
                // The indexed type is the primitive type of the use expression, cast to a built-in
                // atomic type. A value comparison such as eq also marks the key as strict, while a
                // general comparison leaves that flag unset.
                key.setIndexedItemType((BuiltInAtomicType)useType.getPrimitiveItemType());
                key.setConvertUntypedToOther(convertUntypedToOther);
                key.setStackFrameMap(slotManager);
                if (filterExpr.getFilter() instanceof ValueComparison) {
                    key.setStrictComparison(true);
                }
                try {
                    keyManager.addKeyDefinition(keyName, key, true, getConfiguration());
                } catch (XPathException err) {
                    // Registering a freshly named definition is not expected to fail, so an error
                    // here is raised as an AssertionError instead of being returned.
                    throw new AssertionError(err);
                }
                keySet = keyManager.getKeyDefinitionSet(keyName);

            } else {
                keyName = keySet.getKeyName();
            }
        }

        // If the document expression may return other than exactly one document, iterate over the
        // documents in document order (removing duplicates) and call key() once for each.

        Expression call;
        // With more or fewer than one document, the key call goes inside a for-expression over the
        // documents; its variable's name is built from the for-expression's hash code and its
        // required type matches doc's item type and cardinality. The documents are wrapped in a
        // DocumentSorter unless doc already has special property 131072.
        if (doc.getCardinality() != StaticProperty.EXACTLY_ONE) {
            ForExpression forExp = new ForExpression();
            forExp.setRequiredType(SequenceType.makeSequenceType(doc.getItemType(), doc.getCardinality()));
            forExp.setVariableQName(
                    new StructuredQName("vv", "http://saxon.sf.net/generated-variable", "dd" + forExp.hashCode()));
            Expression docs = doc;
            if (!docs.hasSpecialProperty(131072)) {
                docs = new DocumentSorter(docs);
            }
            forExp.setSequence(docs);
            LocalVariableReference docVar = new LocalVariableReference(forExp);
            // Inside the loop the key is searched in the document bound to the loop variable, not
            // in doc itself.
            call = KeyFn.internalKeyCall(keyManager, keySet, keyName.getEQName(), value, docVar, rsc);
            forExp.setAction(call);
            call = forExp;
        } else {
            call = KeyFn.internalKeyCall(keyManager, keySet, keyName.getEQName(), value, doc, rsc);
        }
        ExpressionTool.copyLocationInfo(filterExpr, call);
        trace("Replaced filter expression with call to key function: ", call);
        return call;
    }
    
    /*@Nullable*/ private Expression tryConvertingInnerPredicate(/*@NotNull*/ FilterExpression filterExpr, ExpressionVisitor visitor, Expression doc) {
        // Handles X[a][b] where b is not indexable: the inner X[a] is converted on its own and b
        // is reapplied to the key call's result, so //item[@k = $v][@flag] becomes
        // key(...)[@flag]. Null when the base isn't a filter or the inner conversion fails.
        Expression base = filterExpr.getSelectExpression();
        if (base instanceof FilterExpression) {
            Expression pred = filterExpr.getFilter();
            Expression inner = convertFilterExpressionToKey((FilterExpression)base, visitor, doc);
            if (inner != null) {
                FilterExpression kf = new FilterExpression(inner, pred);
                ExpressionTool.copyLocationInfo(filterExpr, kf);
                return kf;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Rewrite a slash expression such as a/b/c[x=y] as (a/b/c)[x=y]
     *
     * @param pathExp the expression to be rearranged
     * @param th      the type hierarchy cache
     * @return the rearranged expression, or null if rearrangement is not possible
     */
    /*@Nullable*/
    @Override
    public FilterExpression convertToFilterExpression(/*@NotNull*/ SlashExpression pathExp, TypeHierarchy th) {

        // Collects the steps of a/b/c into a list and finds the final step. If that is a
        // non-positional filter, the steps are rebuilt from last to first around the filter's
        // select expression, giving (a/b/c)[x=y]. When the final step carried two predicates, as
        // in a/b/c[p][q], the rebuilt path still ends in c[p], so the method runs again on it to
        // lift p too. An and-predicate is split into one filter per term.
        Expression head = pathExp.getFirstStep();
        Expression tail = pathExp.getRemainingSteps();
        List<Expression> path = new ArrayList<Expression>(3);
        path.add(head);

        // we now know the path has at least two steps
        while (tail instanceof SlashExpression) {
            head = ((SlashExpression) tail).getFirstStep();
            path.add(head);
            tail = ((SlashExpression) tail).getRemainingSteps();
        }
        if (tail instanceof FilterExpression && !((FilterExpression)tail).isPositional(th)) {
            Expression predicate = ((FilterExpression) tail).getFilter();
            Expression last = ((FilterExpression) tail).getSelectExpression();

            boolean repeat = last instanceof FilterExpression;
            for (int i = path.size() - 1; i >= 0; i--) {
                last = ExpressionTool.makePathExpression(path.get(i), last);
                ExpressionTool.copyLocationInfo(pathExp, last);
            }
            if (last instanceof SlashExpression && repeat) {
                // the last step had a further predicate: repeat the process on the rebuilt path
                FilterExpression converted = convertToFilterExpression((SlashExpression) last, th);
                if (converted != null) {
                    last = converted;
                }
            }
            if (predicate instanceof BooleanExpression) {
                return expandComplexFilter(last, predicate);
            }
            FilterExpression fe = new FilterExpression(last, predicate);
            ExpressionTool.copyLocationInfo(pathExp, fe);
            trace("Moved predicate to outer level of path expression: ", fe);
            return fe;
        }

        return null;
    }

    /**
     * Given a boolean expression such as [x and y and z], construct a filtering expression
     * with conditions for the individual terms such as base[x][y][z]
     *
     * @param base      the base expression to which the filters in the predicate are to be applied
     * @param predicate the predicate expression
     * @return the optimized expression
     */

    private FilterExpression expandComplexFilter(Expression base, Expression predicate) {
        // Applies each and-term as its own filter in the order listAndComponents returns them, so
        // base[x and y and z] becomes base[x][y][z]. Each new filter takes its location from the
        // expression it wraps.
        List<Expression> list = new ArrayList<Expression>(4);
        BooleanExpression.listAndComponents(predicate, list);
        for (Expression component : list) {
            FilterExpression filtered = new FilterExpression(base, component);
            ExpressionTool.copyLocationInfo(base, filtered);
            base = filtered;
        }
        trace("Split composite predicate into multiple predicates: ", base);

        return (FilterExpression) base;
    }

    /**
     * Method to test whether a filter expression is indexable, where the filter is a singleton
     * equality comparison in which exactly one of the operands depends on the focus.
     *
     * @param filter the filter expression
     * @return +1 if only the left-hand operand depends on the focus,
     *         -1 if only the right-hand operand depends on the focus,
     *         0 if neither operand meets the conditions
     */

    @Override
    public int isIndexableFilter(Expression filter) {
        // Comparing the singleton operator lets both general = and value eq qualify; any other
        // operator, or a predicate that is not a comparison, gives 0.
        if (filter instanceof ComparisonExpression) {
            if (((ComparisonExpression) filter).getSingletonOperator() != Token.FEQ ) {
                return 0;
            }
            return isIndexableComparison((ComparisonExpression) filter);
        } else {
            return 0;
        }
    }

    private static int isIndexableComparison(/*@NotNull*/ ComparisonExpression filter) {
        if (filter instanceof GeneralComparison10) {
            return 0;
        }

        Expression lhs = filter.getLhsExpression();
        Expression rhs = filter.getRhsExpression();
        boolean lhsFocus = ExpressionTool.dependsOnFocus(lhs);
        boolean lhsVar = (lhs.getDependencies() & 0x80) != 0;
        boolean rhsFocus = ExpressionTool.dependsOnFocus(rhs);
        boolean rhsVar = (rhs.getDependencies() & 0x80) != 0;
        if (lhsFocus && !rhsFocus && !lhsVar) {
            return +1;
        } else if (rhsFocus && !lhsFocus && !rhsVar) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Make an efficiently indexed value from any other sequence
     *
     * @param iter an iterator over the underlying values, which will
     *             be consumed
     * @return a sequence (not necessarily the original) which is
     *         indexable
     * @throws XPathException to cater for lazy evaluation
     */

    /*@NotNull*/
    @Override
    public GroundedValue makeIndexedValue(/*@NotNull*/ SequenceIterator iter) throws XPathException {
        // Delegates to SearchableValue, which consumes the iterator.
        return SearchableValue.makeSearchableValue(iter);
    }

    @Override
    public void optimizeNodeSetPattern(/*@NotNull*/ NodeSetPattern pattern) {
        // A pattern whose selection is a reference to a global variable marks that variable as
        // indexed; other patterns are left as they are.
        Expression selection = pattern.getSelectionExpression();
        if (selection instanceof GlobalVariableReference) {
            Binding binding = ((GlobalVariableReference) selection).getBinding();
            if (binding instanceof GlobalVariable) {
                ((GlobalVariable) binding).setIndexedVariable();
            }
        }
    }

    /**
     * Give extension expressions the opportunity for preparatory work prior to streaming
     *
     * @param exp a node within the expression tree that is about to be streamed
     * @throws XPathException if anything goes wrong
     */

    @Override
    public void prepareForStreaming(Expression exp) throws XPathException {
        // Visits each node of the tree under exp and calls its own prepareForStreaming; the lambda
        // returns false at every node and never reads the Object passed in.
        ExpressionTool.processExpressionTree(exp, new Object(), (expr, obj) -> {
            expr.prepareForStreaming();
            return false;
        });
    }

    /**
     * Evaluate a streaming argument. Grounded arguments are evaluated eagerly; other arguments
     * whose posture is known yield an empty sequence.
     *
     * @param expr          the argument to be evaluated
     * @param context       the XPath dynamic context for the evaluation
     * @return the evaluated result
     * @throws XPathException if evaluation fails
     */
    @Override
    public Sequence evaluateStreamingArgument(Expression expr, XPathContext context) throws XPathException {
        PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(expr);
        if (ps == null) {
            return super.evaluateStreamingArgument(expr, context);
        } else if (ps.getPosture() == Posture.GROUNDED) {
            return ExpressionTool.eagerEvaluate(expr, context);
        } else {
            return EmptySequence.getInstance();
        }
    }

    /**
     * Method to make a conditional document sorter. Under Saxon-EE we do tune this to avoid the overhead
     * of document sorting when the base expression cannot return more than one node.
     *
     * @param sorter a previously constructed document sorter
     * @param path   the path expression being wrapped by the document sorter
     * @return the path itself if no sorting is needed, the original sorter, or a wrapper
     * (ConditionalSorter) which tests whether any document ordering is needed
     */
    @Override
    public Expression makeConditionalDocumentSorter(/*@NotNull*/ DocumentSorter sorter, /*@NotNull*/ SlashExpression path) {
        Expression head = path.getFirstStep();
        Expression base = head;
        // An ItemChecker that only checks for nodes is looked through, so the cardinality of its
        // input decides whether sorting can be skipped.
        if (head instanceof ItemChecker && ((ItemChecker) head).getRequiredType() instanceof NodeTest) {
            base = ((ItemChecker) head).getBaseExpression();
        }
        Expression steps = path.getRemainingSteps();

        int stepProps = steps.getSpecialProperties();

        // A head yielding at most one node, followed by steps with special property 0x20000, needs
        // no sort, and the path is returned without the sorter.
        if (    !Cardinality.allowsMany(base.getCardinality())
                && (stepProps & 0x20000) != 0 ) {
            return path;
        }
        if (base instanceof VariableReference &&
                (stepProps & 0x20000) != 0) {
            // For a variable that may hold many nodes, a ConditionalSorter decides at run time:
            // exists over the items from position 2 on, taken from a copy of head so any
            // ItemChecker is kept, says whether the sort runs.
            Expression ref = head.copy(new RebindingMap());
            TailExpression tailExp = new TailExpression(ref, 2);
            Expression exists = SystemFunction.makeCall("exists", sorter.getRetainedStaticContext(), tailExp);
            // sort only if the variable holds more than one node
            return new ConditionalSorter(exists, sorter);
        }

        return sorter;
    }

    /**
     * Method to try in-lining of a user-written function, rather than calling the function
     * as usual. The function body will be copied as an expression in line if the function
     * size is below a certain threshold and if the function is not marked as memo function.
     *
     * @param functionCall the function call
     * @param visitor      the expression visitor
     * @return the expression to be optimized
     */
    @Override
    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) {
        // Returns either an inlined body or the call itself. Requires option 8, and isBeingInlined
        // stops a call from being inlined again while its body is being processed. Whether a
        // function can be inlined is worked out once and stored on the function with
        // setInlineable; a function with a declared streamability is refused without storing a
        // result.
        boolean isInlineable;

        if (!isOptionSet(8)) {
            return functionCall;
        }
        if (functionCall.isBeingInlined()) {
            return functionCall; // guard against recursive attempts to inline the same function
        }

        UserFunction function = functionCall.getFunction();
        // Functions with a declared streamability are never inlined
        Boolean declared = function.isInlineable();
        if (function.getDeclaredStreamability() != FunctionStreamability.UNCLASSIFIED) {
            isInlineable = false;
        } else if (declared == null) {
            // A function whose body is still null is left as a call, and no decision is stored for
            // it.
            if (function.getBody() == null) {
                return functionCall;
            }
            List<UserFunction> calledFunctions = new ArrayList<UserFunction>(10);
            ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
            // The body qualifies when it calls no other user function, doesn't change the XSLT
            // context, is no larger than THRESHOLD_FOR_FUNCTION_INLINING, isn't a memo function,
            // doesn't depend on the focus, and belongs to the same package as the call.
            isInlineable = (calledFunctions.isEmpty()
                    && !ExpressionTool.changesXsltContext(function.getBody())
                    && ExpressionTool.expressionSize(function.getBody()) <=
                    config.getConfigurationProperty(Feature.THRESHOLD_FOR_FUNCTION_INLINING).intValue()
                    && !function.isMemoFunction() &&
                    !ExpressionTool.dependsOnFocus(function.getBody())
                    && functionCall.getRetainedStaticContext().getPackageData() == function.getPackageData());
            function.setInlineable(isInlineable);
        } else {
            isInlineable = declared;
        }
        if (isInlineable) {
            functionCall.setBeingInlined(true); // guard against recursive attempts to inline the same function
            function.markAsInlined();
            // construct an expression containing lets at the outer level for each function argument
            Expression newBody = function.getBody().copy(new RebindingMap());
            newBody.setRetainedStaticContext(function.getRetainedStaticContext());
            UserFunctionParameter[] params = function.getParameterDefinitions();
            for (int i = params.length - 1; i >= 0; i--) {
                UserFunctionParameter param = params[i];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                let.setSequence(functionCall.getArg(i).copy(new RebindingMap()));
                let.setAction(newBody);
                let.setRetainedStaticContext(function.getRetainedStaticContext());
                ExpressionTool.rebindVariableReferences(newBody, param, let);
                newBody = let;
            }

            try {
                StructuredQName fName = function.getFunctionName();
                trace("Moved function " + (fName == null ? "(anonymous)" : fName.getDisplayName()) + " inline: ", newBody);
                newBody = newBody.simplify();
                // type-check the expression tree so that we get correct information about
                // static types
                boolean saveSuppressed = visitor.isSuppressWarnings();
                // Warnings are turned off while the inlined body is type-checked and optimized;
                // the previous setting is put back once that succeeds.
                visitor.setSuppressWarnings(true);
                newBody = newBody.typeCheck(visitor, contextItemType);
                newBody = ExpressionTool.optimizeComponentBody(newBody, null, visitor, contextItemType, true);
                // Unless the function's determinism is PROACTIVE, static property 8388608 is set
                // on the inlined body.
                if (function.getDeterminism() != UserFunction.Determinism.PROACTIVE) {
                    newBody.setStaticProperty(8388608);
                }
                visitor.setSuppressWarnings(saveSuppressed);
                functionCall.setBeingInlined(false);
                return newBody;
            } catch (XPathException e) {
                // If simplification, type checking or optimization throws, the call is kept
                // instead of the inlined body.
                return functionCall;
            }

        } else {
            return functionCall;
        }
    }

    /**
     * Try to rearrange a conditional expression as a switch expression
     *
     * @param choose  the conditional expression
     * @param visitor the expression visitor
     * @return the optimized expression
     */
    /*@NotNull*/
    @Override
    public Expression trySwitch(/*@NotNull*/ Choose choose, /*@NotNull*/ ExpressionVisitor visitor) {
        // Only for the EE target, with option 512, and for conditionals with at least four
        // conditions. The default collation of the whole choose is used for every case, and a
        // condition whose own default collation differs abandons the rewrite.
        if (!"EE".equals(visitor.getTargetEdition())) {
            return choose;
        }
        
        if (!isOptionSet(512)) {
            return choose;
        }
        // Find the common lhs expression to all the original if conditions
        if (choose.getNumberOfConditions() < 4) {
            return choose;
        }
        SwitchExpression.SwitchCaseInfo switchCaseInfo = new SwitchExpression.SwitchCaseInfo();
        switchCaseInfo.commonlhs = null;
        switchCaseInfo.commontype = null;
        switchCaseInfo.index = new HashMap<>(choose.getNumberOfConditions());
        String defaultCollation = choose.getRetainedStaticContext().getDefaultCollationName();
        try {
            switchCaseInfo.collation = getConfiguration().getCollation(defaultCollation);
        } catch (XPathException e) {
            return choose;
        }
        switchCaseInfo.defaultAction = Literal.makeEmptySequence();
        int size = choose.getNumberOfConditions();
        for (int c = 0; c < size; c++) {
            Expression condition = choose.getCondition(c);
            // A final condition whose effective boolean value is the constant true is the
            // otherwise branch and becomes the default; with no such branch the default is the
            // empty sequence. Any other condition that doesn't fit the pattern returns the
            // original choose.
            boolean isOtherwise = c == size - 1 && Literal.hasEffectiveBooleanValue(condition, true);
            if (isOtherwise) {
                switchCaseInfo.defaultAction = choose.getAction(c);
            } else if (defaultCollation.equals(condition.getRetainedStaticContext().getDefaultCollationName())) {
                if (!processSwitchCondition(condition, choose.getAction(c), switchCaseInfo)) {
                    return choose;
                }
            } else {
                // collation is different
                return choose;
            }
        }

        // makeIndex builds the value-to-action index from the collected cases; if it fails, the
        // choose is kept.
        if (!switchCaseInfo.makeIndex()) {
            return choose;
        }
        return new SwitchExpression(switchCaseInfo);
    }

    // Record the value and action of a condition of the form lhs eq constant (possibly or-ed together),
    // returning false if the condition does not fit the common switch pattern
    private boolean processSwitchCondition(Expression condition, Expression action,
                                           /*@NotNull*/ SwitchExpression.SwitchCaseInfo switchCaseInfo) {
        // Accepts a condition of the form E eq constant, or an or of such conditions, each case
        // mapping its value to the same action: $x eq 'a' or $x eq 'b' adds two entries for one
        // action. General comparisons are refused, the operator must be singleton equality and the
        // right side must be an atomic literal.
        if (condition instanceof OrExpression) {
            boolean lhsMatched = processSwitchCondition(((OrExpression) condition).getLhsExpression(), action, switchCaseInfo);
            return lhsMatched && processSwitchCondition(((OrExpression) condition).getRhsExpression(), action, switchCaseInfo);
        } else if (condition instanceof ComparisonExpression) {
            if (condition instanceof GeneralComparison) {
                return false;
            }
            if (((ComparisonExpression) condition).getSingletonOperator() != Token.FEQ) {
                return false;
            }
            Expression lhs = ((ComparisonExpression) condition).getLhsExpression();
            Expression rhs = ((ComparisonExpression) condition).getRhsExpression();
            if (!Literal.isAtomic(rhs)) {
                return false; // not a constant
            }
            // With an untyped-numeric comparer the left side is wrapped to convert untyped values
            // to xs:double, matching how the comparison treats them.
            if (((ComparisonExpression) condition).getAtomicComparer() instanceof UntypedNumericComparer) {
                lhs = new UntypedSequenceConverter(lhs.copy(new RebindingMap()), BuiltInAtomicType.DOUBLE);
            }
            // The first case fixes the common left-hand expression and the constant's primitive
            // type, which must be ordered. Each later case needs an equal left side and the same
            // primitive type, so mixing $x eq 'a' with $x eq 1 abandons the switch.
            if (switchCaseInfo.commonlhs == null) {
                switchCaseInfo.commonlhs = lhs;
                switchCaseInfo.commontype = (BuiltInAtomicType) rhs.getItemType().getPrimitiveItemType();
                if (!switchCaseInfo.commontype.isOrdered(false)) {
                    return false;
                }
            } else if (switchCaseInfo.commonlhs.isEqual(lhs)) {
                if (switchCaseInfo.commontype.equals(rhs.getItemType().getPrimitiveItemType())) {
                    // OK
                } else {
                    return false;
                }
            } else {
                return false;
            }
            AtomicValue value = (AtomicValue) ((Literal) rhs).getValue();
            // Date and time constants are refused.
            if (value instanceof CalendarValue) {
                return false;
            }
            switchCaseInfo.values.add(value);
            switchCaseInfo.actions.add(action);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routine to recursively parse an Expression that has Or-Expressions to find those that can be constructed as GeneralComparisons
     *
     *
     * @param commonParts The number of common Expressions found during run. If one is found
     *                    then it indicates a GeneralComparison is possible.
     * @param visitor     The Expression Visitor being passed on during the recurse
     * @param contextItemType   The static info of the context item, just passed around
     * @param map         The hashmap that maps each left-hand operand to the list of
     *                    right-hand operands it is compared with
     * @param otherExp    The list of expressions holds those expressions that cannot be
     *                    determined as possible candidates
     * @param expr        The present Expression being evaluated
     * @return Returns the common number of parts found
     */
    public int gatherOrExpressions(int commonParts, ExpressionVisitor visitor, ContextItemStaticInfo contextItemType,
                                      HashMap<Expression, List<Expression>> map, List<Expression> otherExp, /*@NotNull*/ Expression expr) {
        // Flattens an or-tree, sending each equality comparison to comparisonExprFixup and
        // everything else to otherExp, and threads commonParts through the recursion as the return
        // value. The operator comes from a BinaryExpression or a CompareToConstant; other
        // comparison kinds go straight to otherExp.
        if (expr instanceof OrExpression) {
            OrExpression orExpr = (OrExpression) expr;
            commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExp, orExpr.getLhsExpression());
            commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExp, orExpr.getRhsExpression());
            return commonParts;
        }
        if (expr instanceof ComparisonExpression) {
            int op;
            ComparisonExpression compExpr = (ComparisonExpression) expr;
            if (compExpr instanceof BinaryExpression) {
                BinaryExpression binary = (BinaryExpression) expr;
                op = binary.getOperator();
            } else if (compExpr instanceof CompareToConstant) {
                CompareToConstant intConst = (CompareToConstant) expr;
                op = intConst.getSingletonOperator();
            } else {
                otherExp.add(expr);
                return commonParts;
            }
            Expression left = compExpr.getLhsExpression();
            Expression right = compExpr.getRhsExpression();
            // A comparison that doesn't convert untyped operands is kept in otherExp when one side
            // may be untypedAtomic and the other side's type isn't entirely string-like.
            if (!compExpr.convertsUntypedToOther() &&
                    (left.getItemType().getUType().overlaps(UType.UNTYPED_ATOMIC) &&
                    !UType.STRING_LIKE.subsumes(right.getItemType().getUType()) ||
                    right.getItemType().getUType().overlaps(UType.UNTYPED_ATOMIC) &&
                    !UType.STRING_LIKE.subsumes(left.getItemType().getUType()))) {

                // Don't try to rewrite unless we're sure of the semantics

                otherExp.add(expr);
                return commonParts;
            }
            // Only = and eq feed the grouping; other operators fall through to otherExp below.
            if (op == Token.FEQ || op == Token.EQUALS) {
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                commonParts = comparisonExprFixup(commonParts, map, otherExp, th, expr, left, right);
                return commonParts;
            }
        }
            otherExp.add(expr);
            return commonParts;
    }

    /*@Nullable*/
    @Override
    public Expression tryGeneralComparison(/*@NotNull*/ ExpressionVisitor visitor, ContextItemStaticInfo contextItemType, /*@NotNull*/ OrExpression orExpr) throws XPathException {
        int commonParts = 0;
        HashMap<Expression, List<Expression>> map = new HashMap<Expression, List<Expression>>();
        List<Expression> otherExp = new ArrayList<Expression>();
        commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExp, orExpr);
        // commonParts counts the comparisons that reused an lhs already seen. $x = 'a' or $x = 'b'
        // or $x = 'c' gives 2 and becomes $x = ('a', 'b', 'c'). With 0 the or-expression is
        // returned unchanged.
        if (commonParts < 1) {
            return orExpr;
        }

        Expression newExpr = null;
        Expression previous = null;
        RetainedStaticContext nsResolver = orExpr.getRetainedStaticContext();
        for (Map.Entry<Expression, List<Expression>> entry : map.entrySet()) {
            // Each left-hand expression is rebuilt as lhs = (v1, v2, ...) with a
            // GeneralComparison20 over a block of its right-hand values, type-checked, and these
            // are or-ed together. The map is a HashMap, so the order of the or terms follows hash
            // order rather than the source.
            Expression comparison = new GeneralComparison20(entry.getKey(), Token.EQUALS, Block.makeBlock(entry.getValue()));
            comparison.setRetainedStaticContext(nsResolver);
            Expression typed = comparison.typeCheck(visitor, contextItemType);
            if (typed != null) {
                comparison = typed;
            }
            if (previous != null) {
                newExpr = new OrExpression(previous, comparison);
                previous = newExpr;
            } else {
                previous = comparison;
                newExpr = previous;
            }
        }
        previous = newExpr;
        // Comparisons that couldn't be grouped are or-ed on after the grouped ones.
        for (Expression other : otherExp) {
            if (previous != null) {
                newExpr = new OrExpression(previous, other);
                previous = newExpr;
            } else {
                previous = other;
            }
        }
        if (newExpr != null) {
            // The rebuilt tree is type-checked and optimized; if it collapses to a single general
            // comparison, optimizeGeneralComparison can still turn it into a map test or a
            // GeneralComparisonEE.
            newExpr = newExpr.typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            if (newExpr instanceof GeneralComparison) {
                return optimizeGeneralComparison(visitor, (GeneralComparison) newExpr, false, contextItemType);
            }
            return newExpr;
        } else {
            return orExpr;
        }
    }

    /**
     * Groups right-hand operands by left-hand expression, using the map's expression equality. A
     * value comparison is kept apart in otherExp when either side may be untypedAtomic without
     * special property 0x4000000 while the other may be a string or untypedAtomic. Otherwise a new
     * lhs starts a list and a repeated one joins it, raising commonParts: $x = 'a' or $x = 'b'
     * gives {$x: ['a', 'b']} and 1.
     */
    private int comparisonExprFixup(int commonParts, HashMap<Expression, List<Expression>> map,
                                     List<Expression> otherExp, TypeHierarchy th, Expression second, Expression left, Expression right) {
        boolean checkSecondExpr;
        boolean checkOperands;

        checkSecondExpr = second instanceof ValueComparison;

        checkOperands = checkSecondExpr &&
                (left.getSpecialProperties() & 0x4000000) == 0 &&
                th.relationship(left.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT &&
                (th.relationship(right.getItemType(), BuiltInAtomicType.STRING) != Affinity.DISJOINT ||
                         th.relationship(right.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT);
        checkOperands = checkSecondExpr &&
                (checkOperands || (right.getSpecialProperties() & 0x4000000) == 0 &&
                          th.relationship(right.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT &&
                         (th.relationship(left.getItemType(), BuiltInAtomicType.STRING) != Affinity.DISJOINT ||
                                  th.relationship(left.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT));
        if (checkOperands) {
            otherExp.add(second);
        } else if (!map.containsKey(left)) {
            List<Expression> valueList = new ArrayList<Expression>();
            valueList.add(right);
            map.put(left, valueList);
        } else {
            map.get(left).add(right);
            commonParts++;
        }

        return commonParts;
    }

    @Override
    public Expression promoteExpressionsToGlobal(Expression expr,
                                                 GlobalVariableManager globalVariableManager,
                                                 ExpressionVisitor visitor) throws XPathException {
        // Option 2 enables lifting expressions into global variables through GlobalExtractor; null
        // means nothing was done.
        if (isOptionSet(2)) {
            GlobalExtractor extractor = new GlobalExtractor(expr, globalVariableManager, visitor);
            return extractor.extractGlobals();
        }
        return null;
    }

    @Override
    public Expression eliminateCommonSubexpressions(Expression in) {
        // Option 128 enables common-subexpression promotion; otherwise the input is returned
        // untouched.
        if (isOptionSet(128)) {
            return new CommonSubexpressionPromoter(this).promoteCommonSubexpressions(in);
        } else {
            return in;
        }
    }

    /**
     * Generate an instruction that will be executed multi-threaded. This will have the same
     * semantics as xsl:for-each, but is executed in multiple threads. It is generated only
     * if the ALLOW_MULTITHREADING configuration feature is set.
     *
     * @param instruction an xsl:for-each expression to be compiled multi-threaded
     * @return either the xsl:for-each expression unchanged, or an object containing it
     */

    @Override
    public Expression generateMultithreadedInstruction(Expression instruction) {
        // The multithreaded form keeps the select, action and thread-count expressions of the
        // for-each as well as its instruction flag.
        if (instruction instanceof ForEach && config.getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            ForEach base = (ForEach) instruction;
            MultithreadedForEach result = new MultithreadedForEach(
                    base.getSelectExpression(), base.getActionExpression(), false, base.getNumberOfThreadsExpression());
            result.setInstruction(base.isInstruction());
            return result;
        } else {
            return instruction;
        }
    }

    /**
     * Handover the expression to the ByteCodeCompilationService
     *
     * @param compilerService   The service responsible for compiling the expression
     * @param expr  The expression to be compiled
     * @param name  A name used in the Trace
     * @param evaluationMethods The required exression evaluation methods
     *
     * @return The compiled expression when successful, the original otherwise
     */
    @Override
    public Expression compileToByteCode(ICompilerService compilerService,
                                        Expression expr, String name, int evaluationMethods) {
        // Already compiled expressions, literals and variable references are returned as they are.
        // The service is cast to CompilerService, and a CannotCompileException leaves the
        // expression to be interpreted.
        if ((expr instanceof CompiledExpression) ||
                (expr instanceof Literal) ||
                (expr instanceof VariableReference)) {
            return expr;
        }
        try {
            return ((CompilerService)compilerService).compileToByteCode(expr, name, evaluationMethods);
        } catch (CannotCompileException e) {
            return expr;
        }
    }

    /**
     * @return A ByteCodeCandidate if the expression is sutatable, the original expression otherwise
     *
     * @param owner The containing expression owner
     * @param expr              The expression to be compiled
     * @param name              The name of the construct using the expression for use in the Trace
     * @param evaluationMethods the evaluation methods for which code should be generated
     */
    @Override
    public Expression makeByteCodeCandidate(ExpressionOwner owner,
                                            Expression expr, String name,
                                            /*@EvaluationMode.EvaluationMethodSet*/ int evaluationMethods) {

        // Wraps expr in a ByteCodeCandidate when option 64 and GENERATE_BYTE_CODE are both on.
        // Declared-streamable templates are excluded. Compiled expressions, literals, variable
        // references and existing candidates are returned as they are, which keeps a candidate
        // from being wrapped twice. The countdown comes from the configuration, and with
        // MONITOR_HOT_SPOT_BYTE_CODE the candidate also gets the configuration's bytecode monitor.
        if (isOptionSet(64) &&
                config.getBooleanProperty(Feature.GENERATE_BYTE_CODE)) {

            // Do not compile streamable templates
            if (owner instanceof TemplateRule && ((TemplateRule) owner).isDeclaredStreamable()) {
                return expr;
            }

            if ((expr instanceof CompiledExpression) ||
                    (expr instanceof Literal) ||
                    (expr instanceof VariableReference) ||
                    (expr instanceof ByteCodeCandidate )) {
                return expr;
            }
            ByteCodeCandidate candidate =
                    new ByteCodeCandidate(owner, expr, name, evaluationMethods);
            candidate.setCountDown(config.getCountDown());

            if (config.getBooleanProperty(Feature.MONITOR_HOT_SPOT_BYTE_CODE)) {
                candidate.setByteCodeMonitor(((EnterpriseConfiguration)config).obtainByteCodeMonitor());
            }
            return candidate;
        }
        return expr;
    }

    /**
     * Method step through the expression looking for hot-spots where bytecode candidates might exist.
     *
     * @param expression The expression under consideration
     */
    @Override
    public void injectByteCodeCandidates(Expression expression) {
        // Wraps the predicate of a filter, compiled for its effective boolean value, the action of
        // a for-expression, the try body of a try/catch and each sort key of a sort, then recurses
        // into every operand. The operands of a StreamInstr are skipped.
        if (getOptimizerOptions().isSet(64) &&
                config.getBooleanProperty(Feature.GENERATE_BYTE_CODE)) {
            if (expression instanceof FilterExpression) {
                BinaryExpression owner = (BinaryExpression)expression;
                Operand actionOp = owner.getRhs();
                Expression action = actionOp.getChildExpression();
                owner.setRhsExpression(makeByteCodeCandidate(actionOp, action,
                        expression.getExpressionName(),
                        Expression.EFFECTIVE_BOOLEAN_VALUE));
            } else if (expression instanceof ForExpression) {
                ForExpression owner = (ForExpression) expression;
                Operand actionOp = owner.getActionOp();
                Expression action = actionOp.getChildExpression();
                owner.setAction(makeByteCodeCandidate(actionOp, action,
                        expression.getExpressionName(), 0));
            } else if (expression instanceof TryCatch) {
                TryCatch owner = (TryCatch) expression;
                Operand actionOp = owner.getTryOperand();
                Expression action = actionOp.getChildExpression();
                actionOp.setChildExpression(makeByteCodeCandidate(actionOp, action,
                        expression.getExpressionName(), 0));
            } else if (expression instanceof SortExpression) {
                SortKeyDefinitionList skdl = ((SortExpression) expression).getSortKeyDefinitionList();
                for (SortKeyDefinition skd : skdl) {
                    Operand sk = skd.getSortKeyOperand();
                    sk.setChildExpression(makeByteCodeCandidate(sk, sk.getChildExpression(),
                            expression.getExpressionName(), 0));
                }
            }

            // the operands of a streaming instruction are not visited
            if (!(expression instanceof StreamInstr)) {
                for (Operand o : expression.operands()) {
                    injectByteCodeCandidates(o.getChildExpression());
                }
            }
        }
    }

    // Optimize xsl:number by replacing it by an appropriate kind of accumulator

    @Override
    public Expression optimizeNumberInstruction(NumberInstruction ni, ContextItemStaticInfo contextInfo) {
        // Handles xsl:number with level 2 and the context item as select. With no count pattern,
        // one is built from the context item's name test, and any other context type gives null.
        // Patterns that use variables or set current(), and context items that may be attributes
        // or namespaces, also give null, meaning no replacement.
        if (ni.getLevel() == 2 && ni.getSelect() instanceof ContextItemExpression) {
            Pattern count = ni.getCount();
            if (count == null) {
                if (contextInfo.getItemType() instanceof NameTest) {
                    count = new NodeTestPattern((NameTest) contextInfo.getItemType());
                } else {
                    return null;
                }
            }
            Pattern from = ni.getFrom();
            if (Pattern.patternContainsVariable(count) || Pattern.patternContainsVariable(from)) {
                return null;
            }

            if (count instanceof PatternThatSetsCurrent || from instanceof PatternThatSetsCurrent) {
                return null;
            }

            TypeHierarchy th = getConfiguration().getTypeHierarchy();

            if (th.relationship(contextInfo.getItemType(), NodeKindTest.ATTRIBUTE) != Affinity.DISJOINT) {
                return null;
            }
            if (th.relationship(contextInfo.getItemType(), NodeKindTest.NAMESPACE) != Affinity.DISJOINT) {
                return null;
            }

            // The accumulator's rules see the current value in slot 0, named value;
            // SuppliedParameterReference(0) reads it, and slots for the increment expression are
            // allocated from 1.
            SlotManager slots = getConfiguration().makeSlotManager();
            StructuredQName valueName = new StructuredQName("", "", "value");
            slots.allocateSlotNumber(valueName);
            // The accumulator computes value+1 at each node matching the count pattern
            SuppliedParameterReference ref = new SuppliedParameterReference(0);
            ArithmeticExpression increment = new ArithmeticExpression(
                    ref, Token.PLUS, Literal.makeLiteral(Int64Value.PLUS_ONE, ni));
            increment.setCalculator(Calculator.INTEGER_INTEGER[0]);
            increment.setRetainedStaticContext(ni.getRetainedStaticContext());
            ExpressionTool.allocateSlots(increment, 1, slots);
            // Rules of one mode: at each node matching count the value becomes value + 1; with a
            // from pattern, a matching node resets it to 0, and where the from and count types can
            // overlap, a node matching both sets it to 1. With count=item and from=section, the
            // items after a section number 1, 2, 3, and the next section starts again at 0.
            AccumulatorRule ruleTarget = new AccumulatorRule(increment, slots, false);
            Rule rule = new net.sf.saxon.trans.rules.Rule(count, ruleTarget, 0, 0, 0.0, 0, 0);
            StructuredQName genName = new StructuredQName("anon", "http://ns.welromex.com/anonymous-type", "n" + ni.hashCode());
            SimpleMode rules = new SimpleMode(genName);
            rules.addRule(count, rule);

            if (from != null) {
                ruleTarget = new AccumulatorRule(Literal.makeLiteral(Int64Value.ZERO, ni), slots, false);
                rule = new net.sf.saxon.trans.rules.Rule(from, ruleTarget, 1, 0, 1.0, 0, 0);
                rules.addRule(from, rule);

                if (th.relationship(count.getItemType(), from.getItemType()) != Affinity.DISJOINT) {
                    Pattern both = new IntersectPattern(from, count);
                    ruleTarget = new AccumulatorRule(Literal.makeLiteral(Int64Value.PLUS_ONE, ni), slots, false);
                    rule = new Rule(both, ruleTarget, 2, 0, 2.0, 0, 0);
                    rules.addRule(both, rule);
                }
            }
            // Pattern slots are allocated and rankings computed before the mode is used; a ranking
            // failure gives null.
            rules.allocateAllPatternSlots();
            try {
                rules.computeRankings(1);
            } catch (XPathException e) {
                return null;
            }
            // The accumulator starts at integer zero, applies its rules before descending into
            // each node, and is universally applicable. It is registered in the package's
            // accumulator registry with a private component so accumulator-before can find it by
            // its generated name.
            Accumulator acc = new Accumulator();
            acc.setType(SequenceType.SINGLE_INTEGER);
            acc.setPreDescentRules(rules);
            acc.setAccumulatorName(genName);
            acc.setInitialValueExpression(Literal.makeLiteral(Int64Value.ZERO, ni));
            acc.setSlotManagerForInitialValueExpression(getConfiguration().makeSlotManager());
            acc.setUniversallyApplicable(true);
            StylesheetPackage pack = (StylesheetPackage) ni.getPackageData();
            AccumulatorRegistry registry = pack.getAccumulatorRegistry();
            registry.addAccumulator(acc);
            Component co = Component.makeComponent(
                    acc, Visibility.PRIVATE, VisibilityProvenance.DEFAULTED, pack, pack);
            acc.setDeclaringComponent(co);

            try {
                SystemFunction fn = XSLT30FunctionSet.getInstance().makeFunction("accumulator-before", 1);
                fn.setRetainedStaticContext(ni.getRetainedStaticContext());
                // The result is accumulator-before(name)[. ne 0], so a node with no counted node
                // before it numbers as the empty sequence instead of 0.
                Expression call = fn.makeFunctionCall(new StringLiteral(genName.getEQName()));
                Expression nonZero = new CompareToIntegerConstant(
                        new ContextItemExpression(), Token.FNE, 0L);
                Expression result = new FilterExpression(call, nonZero);
                if (!(ni.getSelect() instanceof ContextItemExpression)) {
                    result = new SlashExpression(ni.getSelect(), result);
                }
                ExpressionTool.copyLocationInfo(ni, result);
                result.setRetainedStaticContext(ni.getRetainedStaticContext());
                trace("Replaced xsl:number instruction by accumulator", result);
                return result;
            } catch (XPathException err) {
                // Building the accumulator-before call is not expected to fail, so an error is
                // raised as an AssertionError.
                throw new AssertionError(err);
            }
        }
        return null;
    }

    @Override
    public void assessFunctionStreamability(XSLFunction sourceFunction, UserFunction compiledFunction) {
        // Checks a function's declared streamability against the posture and sweep of its body,
        // analysed with an absent context item; unclassified functions are skipped. Each category
        // checks in turn the first argument's cardinality, the posture and the sweep, and reports
        // only the first rule broken, through unstreamableFunction.
        FunctionStreamability ability = compiledFunction.getDeclaredStreamability();
        if (ability == FunctionStreamability.UNCLASSIFIED) {
            return;
        }
        List<String> reasons = new ArrayList<String>();
        PostureAndSweep ps = Streamability.getStreamability(compiledFunction.getBody(), ContextItemStaticInfoEE.ABSENT, reasons);

        switch (ability) {
            case INSPECTION:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=inspection" +
                            " must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.GROUNDED) {
                    String message = "A function with streamability=inspection must not return streamed nodes";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    String message = "A function with streamability=inspection must not consume the input stream";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;

            case FILTER:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=filter" +
                            " must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.STRIDING) {
                    String message = "A function with streamability=filter must return striding nodes";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    String message = "A function with streamability=filter must not consume the input stream";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;

            case SHALLOW_DESCENT:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=shallow-descent" +
                            " must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.STRIDING) {
                    String message = "A function with streamability=shallow-descent must be striding " +
                            "(that is, must return nodes reachable via the child or attribute axis)";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getSweep() == Sweep.FREE_RANGING) {
                    String message = "The function body is free-ranging";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;

            case ABSORBING:
                // For absorbing, a roaming posture or free-ranging sweep means the body isn't
                // streamable at all, and the analysis reasons are appended to the message;
                // otherwise the result must still be grounded. The first argument's cardinality is
                // not checked here.
                if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                    String message = "Function " + compiledFunction.getFunctionName().getDisplayName() + " is not streamable";
                    for (String reason : reasons) {
                        message += ". " + reason;
                    }
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.GROUNDED) {
                    String message = "A function with streamability=absorbing must return grounded items";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;

            case ASCENT:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=ascent" +
                            " must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.GROUNDED && ps.getPosture() != Posture.CLIMBING) {
                    String message = "A function with streamability=ascent must return either grounded items " +
                            "or nodes reachable via the ancestor-or-self axis";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    String message = "A function with streamability=ascent must not consume the input stream";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;
        }

    }

    private void unstreamableFunction(XSLFunction fn, UserFunction compiledFunction, String message) {
        // With STREAMING_FALLBACK the problem becomes an XTSE3430 warning, the function is
        // reclassified as unclassified and the compilation is told to fall back to non-streaming;
        // otherwise it is a compile error with the same code.
        if (config.getBooleanProperty(Feature.STREAMING_FALLBACK)) {
            message += ". Falling back to unstreamed implementation";
            fn.compileWarning(message, "XTSE3430");
            compiledFunction.setDeclaredStreamability(FunctionStreamability.UNCLASSIFIED);
            fn.getCompilation().setFallbackToNonStreaming(true);
        } else {
            fn.compileError(message, "XTSE3430");
        }
    }
}
