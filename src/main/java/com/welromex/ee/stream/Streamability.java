package com.welromex.ee.stream;

import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.SourceDocument;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/**
 * Static methods used in streamability analysis: computing, caching and retrieving the posture and sweep
 * of expressions, and rewriting some expressions into a more streamable form.
 */
public class Streamability {

    /**
     * Get the consuming operand (the operand that consumes the streamed document) of an expression
     * Warning: when used during streamability analysis this method fails if the SPM of the consuming operand
     * has not yet been computed.
     *
     * @param exp the expression to be evaluated
     * @return the child expression that consumes the document, or null if there is none
     */
    public static Operand getConsumingOperand(Expression exp) {
        // Operands are checked in order, and the first one found consuming, transmitting a
        // non-grounded result, or absorbing an incremental posture is returned, so at most one
        // operand is ever reported.
        for (Operand o : exp.operands()) {
            Expression e = o.getChildExpression();
            PostureAndSweep ps = getPostureAndSweepIfKnown(e);
            // An operand without a cached posture and sweep ends the search, because later
            // operands cannot be judged without knowing this one.
            if (ps == null) {
                // We can't say any more
                return null;
            }
            if (ps.getSweep() == Sweep.CONSUMING) {
                return o;
            }
            if (o.getUsage() == OperandUsage.TRANSMISSION && ps.getPosture() != Posture.GROUNDED) {
                return o;
            }
            if (o.getUsage() == OperandUsage.ABSORPTION && ps.getPosture().isIncremental()) {
                return o;
            }
        }
        return null;
    }

    /**
     * Attempt to rewrite a quantified expression as a filter expression, with references to the range variable
     * replaced by ".". A 'some' expression becomes <code>exists(select[boolean(test)])</code>; an 'every'
     * expression becomes <code>empty(select[not(test)])</code>.
     *
     * @param quant the quantified expression
     * @return the rewritten expression if successful; null otherwise
     * @throws XPathException if an error occurs
     */
    /*@Nullable*/
    public static Expression rewriteQuantifiedExpressionAsFilterExpression(/*@NotNull*/ QuantifiedExpression quant) throws XPathException {
        Expression select = quant.getSequence();
        // The action is copied before rewriting, because replaceVariableReferenceByDot changes its
        // argument in place and the quantified expression must stay intact if the rewrite fails.
        Expression test = quant.getAction().copy(new RebindingMap());
        RetainedStaticContext rsc = quant.getRetainedStaticContext();
        test = replaceVariableReferenceByDot(test, quant);
        if (test != null) {
            // operator code 32 denotes "some"
            if (quant.getOperator() == 32) {
                Expression fn = SystemFunction.makeCall("boolean", rsc, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("exists", rsc, fe);
            } else {
                Expression fn = SystemFunction.makeCall("not", rsc, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("empty", rsc, fe);
            }
        } else {
            return null;
        }
    }

    /**
     * Rewrite a ForExpression as a mapping (for-each) expression. This cannot be done if the range variable
     * is referenced within an operand that has a different focus from its parent.
     *
     * @param forEx the for expression
     * @return either the result of transformation, or null if transformation has failed.
     */
    /*@Nullable*/
    public static Expression rewriteForExpressionAsMappingExpression(/*@NotNull*/ ForExpression forEx) {
        Expression select = forEx.getSequence();
        // The action is copied so that a failed rewrite leaves the for expression unchanged.
        Expression step = forEx.getAction().copy(new RebindingMap());
        step = replaceVariableReferenceByDot(step, forEx);
        if (step != null) {
            // Within the new ForEach the step is evaluated with each item of select as the context
            // item, which is why references to the range variable can become ".".
            return new ForEach(select, step);
        } else {
            return null;
        }
    }

    /**
     * Replace references to the given binding by a context item expression, modifying the expression in place
     *
     * @param test    the expression to be modified
     * @param binding the variable binding whose references are to be replaced
     * @return the modified expression, or null if the replacement is not possible
     */
    /*@Nullable*/
    private static Expression replaceVariableReferenceByDot(/*@NotNull*/ Expression test, Binding binding) {
        for (Operand info : test.operands()) {
            // A reference to the variable inside an operand that has its own focus cannot be
            // replaced, since "." there would mean a different item; the whole rewrite is then
            // abandoned.
            if (!info.hasSameFocus() && ExpressionTool.dependsOnVariable(info.getChildExpression(), new Binding[]{binding})) {
                return null;
            }
            if (info.getChildExpression() instanceof LocalVariableReference &&
                    ((LocalVariableReference) info.getChildExpression()).getBinding() == binding) {
                // The operand is rewritten on the spot; because this happens before every operand
                // has been checked, the expression may already be partly changed when null is
                // returned, and that is why callers work on a copy.
                info.setChildExpression(new ContextItemExpression());
            } else {
                Expression replaced = replaceVariableReferenceByDot(info.getChildExpression(), binding);
                if (replaced == null) {
                    return null;
                }
            }
        }
        return test;
    }

    /**
     * Analyze the streamability of an expression, returning a Posture/Sweep pair
     *
     * @param target   the expression to be analyzed
     * @param operands - describes the operands of the target expression
     * @param contextInfo context information about the current focus
     * @param reasons  if not null, a list that is populated with reasons why each operand is consuming or
     *                 non-striding
     * @return the posture-and-sweep
     */
    public static PostureAndSweep generalStreamabilityRules(
            Expression target,
            Iterable<Operand> operands,
            ContextItemStaticInfoEE contextInfo,
            List<String> reasons) {

        // Backwards-compatible code is rejected before any operand is examined, so no reasons are
        // recorded for its operands.
        if (target.getRetainedStaticContext().isBackwardsCompatibility()) {
            if (reasons != null) {
                reasons.add("Instructions with effective version='1.0' are not streamable");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        Operand potentiallyConsumingOperand = null;
        PostureAndSweep postureAndSweepOfPotentiallyConsumingOperand = null;
        Sweep widestInChoiceGroup = Sweep.MOTIONLESS;
        Set<Posture> choiceGroupPostures = new HashSet<>();


        ContextItemStaticInfoEE newFocus = null;
        // The first pass analyses every operand that sets a new focus and builds the context
        // information for the operands that depend on it. If several operands set a focus, the
        // last one wins.
        for (Operand o : operands) {
            if (o.setsNewFocus()) {
                getStreamability(o.getChildExpression(), contextInfo, reasons);
                newFocus = (ContextItemStaticInfoEE)target.getConfiguration().makeContextItemStaticInfo(
                        getItemType(o.getChildExpression(), contextInfo), false);
                newFocus.setContextSettingExpression(o.getChildExpression());
            }
        }
        boolean foundOperand = false;
        for (Operand o : operands) {
            Expression child = o.getChildExpression();
            foundOperand = true;
            OperandUsage usage = o.getUsage();
            ContextItemStaticInfoEE childInfo;
            if (o.hasSameFocus()) {
                childInfo = contextInfo;
            } else if (o.hasSpecialFocusRules()) {
                childInfo = getCustomStaticInfo(o);
            } else {
                // An operand with neither the same focus nor special focus rules relies on the
                // focus-setting operand found in the first pass.
                assert newFocus != null;
                childInfo = newFocus;
            }
            PostureAndSweep ps = getStreamability(child, childInfo, reasons);
            Posture p = ps.getPosture();
            Sweep s = ps.getSweep();

            // A roaming posture is handled as free-ranging, so a single operand of this kind makes
            // the whole expression unstreamable.
            if (s == Sweep.FREE_RANGING || p == Posture.ROAMING) {
                s = Sweep.FREE_RANGING;
            } else if (p != Posture.GROUNDED) {
                ItemType t = getItemType(child, childInfo);
                // Absorbing something that can be neither a document nor an element reads only the
                // node itself, so it is downgraded to inspection; for example, the string value of
                // an attribute.
                if (usage == OperandUsage.ABSORPTION &&
                        !t.getUType().overlaps(UType.DOCUMENT.union(UType.ELEMENT))) {
                    usage = OperandUsage.INSPECTION;
                }
                if (usage == OperandUsage.NAVIGATION) {
                    if (reasons != null) {
                        reasons.add(describeOperand(target, o) + " selects streamed nodes in a context that allows arbitrary navigation" +
                                " (line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                    }
                    s = Sweep.FREE_RANGING;
                } else if (usage == OperandUsage.ABSORPTION) {
                    if (p == Posture.CLIMBING) {
                        if (reasons != null) {
                            reasons.add(describeOperand(target, o) +
                                    " reads the string value or typed value of a node in climbing posture" +
                                    " (line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                        }
                        s = Sweep.FREE_RANGING;
                    } else if (p == Posture.CRAWLING) {
                        // Absorbing a crawling or striding operand reads the whole subtree, so it
                        // uses up the stream.
                        s = Sweep.CONSUMING;
                    } else if (p == Posture.STRIDING) {
                        s = Sweep.CONSUMING;
                    }
                }
            }

            if (s == Sweep.FREE_RANGING) {
                return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
            }

            // Only one operand may consume the stream or pass on streamed nodes; a second such
            // operand makes the expression free-ranging.
            if (s == Sweep.CONSUMING || usage == OperandUsage.TRANSMISSION && p != Posture.GROUNDED) {
                if (potentiallyConsumingOperand != null) {
                    if (reasons != null) {
                        Expression e0 = potentiallyConsumingOperand.getChildExpression();
                        Expression e1 = o.getChildExpression();
                        int line0 = e0.getLocation().getLineNumber();
                        int line1 = e1.getLocation().getLineNumber();
                        String suffix = line0 == line1 ?
                                "{" + e0.toShortString() + "} and {" + e1.toShortString() + "}, both on line " + line0 :
                                "{" + e0.toShortString() + "} on line " + line0 + ", and {" + e1.toShortString() + "} on line " + line1;
                        // The message says "consuming" only when both operands are known to be
                        // consuming, and otherwise "potentially consuming".
                        if (s == Sweep.CONSUMING && getSweep(potentiallyConsumingOperand.getChildExpression()) == Sweep.CONSUMING) {
                            reasons.add("There is more than one consuming operand: " + suffix);
                        } else {
                            reasons.add("There is more than one potentially consuming operand: " + suffix);
                        }
                    }
                    return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                } else if (o.isInChoiceGroup()) {
                    // Operands in a choice group are alternatives, so each may consume; their
                    // postures are combined and the widest sweep is kept.
                    widestInChoiceGroup = Sweep.wider(widestInChoiceGroup, s);
                    choiceGroupPostures.add(p);
                } else if (!choiceGroupPostures.isEmpty()) {
                    // there is one condition in a choice group, and one in a previous branch of a choice group
                    if (reasons != null) {
                        reasons.add("There is a consuming operand in a test condition (line " +
                                o.getChildExpression().getLocation().getLineNumber() +
                                "), and another in a previous conditional branch");
                    }
                    // A potentially consuming operand outside the choice group, once another one
                    // has appeared inside it, gives two consumers on one path, and this is
                    // rejected.
                    return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                } else {
                    potentiallyConsumingOperand = o;
                    postureAndSweepOfPotentiallyConsumingOperand = ps;
                }
            }
        }

        if (!foundOperand) {
            // An expression with no operands, such as a literal, is grounded and motionless.
            return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
        } else if (!choiceGroupPostures.isEmpty()) {
            return new PostureAndSweep(Posture.combinedPosture(choiceGroupPostures), widestInChoiceGroup);
        } else if (potentiallyConsumingOperand != null) {
            if (potentiallyConsumingOperand.isEvaluatedRepeatedly()) {
                // a consuming operand that is evaluated more than once makes the whole expression unstreamable
                if (reasons != null) {
                    reasons.add("A consuming operand is evaluated repeatedly");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else {
                OperandUsage u = potentiallyConsumingOperand.getUsage();
                // When the single consuming operand is absorbed or inspected, the result no longer
                // refers to streamed nodes, so the expression is grounded rather than taking the
                // operand's posture.
                if (u == OperandUsage.ABSORPTION || u == OperandUsage.INSPECTION) {
                    // an expression such as let $x := current-group() return data($x) is consuming, not climbing
                    return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
                } else {
                    // In the remaining cases the operand's own posture and sweep pass up
                    // unchanged, for example when it transmits streamed nodes.
                    return postureAndSweepOfPotentiallyConsumingOperand;
                }
            }
        } else {
            return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
        }
    }

    /**
     * Get the item type of an expression, for the purpose of streamability analysis. Under strict streamability
     * rules the type is derived from the static UType of the expression given the context item type; otherwise
     * the static item type of the expression is returned.
     *
     * @param exp         the expression whose type is required
     * @param contextInfo context information, in particular details of the item type of the context item
     *                    (the implicit ".") for the purposes of streamability analysis
     * @return the item type of the expression
     */
    private static ItemType getItemType(Expression exp, ContextItemStaticInfo contextInfo) {
        // Under strict rules the type is derived only from the context item's UType, so inferences
        // that go beyond what the rules allow are not used.
        if (contextInfo.isStrictStreamabilityRules()) {
            UType uType = exp.getStaticUType(contextInfo.getItemType().getUType());
            return uType.toItemType();
        } else {
            return exp.getItemType();
        }
    }

    /**
     * Get the context item type appropriate to a particular operand that has special focus rules.
     * For example this handles the fact that a sort key definition sets the focus to a grounded item.
     * @param o the operand
     * @return the static context item information for the operand
     */
    private static ContextItemStaticInfoEE getCustomStaticInfo(Operand o) {
        Expression exp = o.getParentExpression();
        if (exp instanceof SortKeyDefinition) {
            ContextItemStaticInfoEE ciso = new ContextItemStaticInfoEE(exp.getItemType(), false);
            ciso.setContextPostureGrounded();
            return ciso;
        } else if (exp instanceof SourceDocument) {
            ContextItemStaticInfoEE ciso = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false);
            ciso.setContextPostureGrounded();
            return ciso;

        } else {
            // Only sort key definitions and source documents are expected to have special focus
            // rules; with assertions disabled, null is returned here.
            assert false;
            return null;
        }
    }

    /**
     * Describe an operand for use in error messages
     *
     * @param target the expression of which this is an operand
     * @param o      the operand
     * @return a string suitable for inclusion in a sentence of the form "Operand {expr} of this expression..."
     */

    private static String describeOperand(final Expression target, final Operand o) {
        if (!(o.getChildExpression() instanceof ContextItemExpression)) {
            return "Operand {" + o.getChildExpression().toShortString() + "} of {" + target.toShortString() + "}";
        } else if ((target instanceof LetExpression) &&
                ((LetExpression) target).getVariableQName().getLocalPart().startsWith("current")) {
            return "The current() function";
        } else {
            return "Operand {" + o.getChildExpression().toShortString() + "} of {" + target.toShortString() + "}";
        }
    }

    public static boolean isChildlessNodeKind(ItemType type) {
        // True only for node tests that cannot match a document or element node, for example an
        // attribute or text test.
        return (type instanceof NodeTest && !type.getUType().overlaps(UType.PARENT_NODE_KINDS));
    }

    public static Pattern toStreamingPattern(Expression expr, Configuration config) {
        // Instructions are never turned into patterns.
        if (expr instanceof Instruction) {
            return null;
        }
        StreamingAdjunct adj = StreamingAdjunct.makeStreamingAdjunct(config, expr);
        Pattern pat = adj.toStreamingPattern(config);
        if (pat != null) {
            // A pattern made from a streamed expression is marked as not recoverable, so errors
            // that arise while matching it are not ignored.
            pat.setRecoverable(false);
        }
        return pat;
    }

    /**
     * Get and return the streamability PostureAndSweep (Posture + sweep value) of a given expression, using
     * the value cached on the expression where possible, and computing and caching it if it
     * has not yet been computed
     *
     * @param exp         the expression to be evaluated
     * @param contextInfo context information about the item type and streamability posture of the context item
     * @param reasons     a list to which reasons (in English) will be added if an expression is declared non-streamable.
     *                    This list might be null.
     * @return the computed posture-and-sweep
     */
    public static PostureAndSweep getStreamability(/*@NotNull*/ Expression exp, ContextItemStaticInfoEE contextInfo, /*@Nullable*/ List<String> reasons) {
        // The result is cached on the expression under the key "P+S", so the first computation
        // wins: a later call with different context info still returns the cached value.
        PostureAndSweep postureAndSweep = (PostureAndSweep) exp.getExtraProperty("P+S");
        if (postureAndSweep == null) {
            if (exp instanceof Pattern) {
                // A pattern must be motionless unless the context item is grounded.
                if ((contextInfo.getContextItemPosture() != Posture.GROUNDED) && !((Pattern) exp).isMotionless()) {
                    if (reasons != null) {
                        reasons.add("The pattern " + exp.toShortString() + " is not motionless");
                    }
                    postureAndSweep = PostureAndSweep.ROAMING_AND_FREE_RANGING;
                } else {
                    postureAndSweep = PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                }
            } else if (exp.isCallOn(AccumulatorFn.AccumulatorAfter.class)) {
                Sweep sweep = computeAccumulatorAfterSweep((SystemFunctionCall) exp, contextInfo, reasons);
                postureAndSweep = new PostureAndSweep(Posture.GROUNDED, sweep);
            } else {
                StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(exp.getConfiguration(), exp);
                postureAndSweep = adjunct.computeStreamability(contextInfo, reasons);
            }
            exp.setExtraProperty("P+S", postureAndSweep);
        }
        return postureAndSweep;
    }

    /**
     * After streamability has been computed for a sub-expression, this method retrieves the cached result
     *
     * @param exp the expression whose streamability is required
     * @return the posture of this expression
     * @throws IllegalStateException if the streamability has not yet been computed
     */
    public static Posture getPosture(/*@NotNull*/ Expression exp) {
        PostureAndSweep postureAndSweep = getPostureAndSweepIfKnown(exp);
        if (postureAndSweep != null) {
            return postureAndSweep.getPosture();
        } else if (exp instanceof CompiledExpression) {
            // the expression cannot have been streamed so a retained interpreted expression will exist
            return getPosture(exp.getInterpretedExpression());
        } else {
            throw new IllegalStateException(
                    "getPosture() called when streamability has not yet been computed");
        }
    }

    /**
     * Get the sweep of an expression, after streamability has been computed for it
     *
     * @param exp the expression to be tested
     * @return the Sweep of this expression
     * @throws IllegalStateException if the streamability has not yet been computed
     */
    public static Sweep getSweep(/*@NotNull*/ Expression exp) {
        PostureAndSweep postureAndSweep = getPostureAndSweepIfKnown(exp);
        if (postureAndSweep != null) {
            return postureAndSweep.getSweep();
        } else if (exp instanceof CompiledExpression) {
            // the expression cannot have been streamed so a retained interpreted expression will exist
            return getSweep(exp.getInterpretedExpression());
        } else {
            throw new IllegalStateException(exp.getClass().getName() +
                    ".getSweep() called when streamability has not yet been computed");
        }
    }

    /**
     * Get the PostureAndSweep of an expression, if available
     *
     * @param exp the expression whose PostureAndSweep is required
     * @return the PostureAndSweep if it is available, otherwise null
     */
    /*@Nullable*/
    public static PostureAndSweep getPostureAndSweepIfKnown(/*@NotNull*/ Expression exp) {
        return (PostureAndSweep) exp.getExtraProperty("P+S");
    }

    public static void setPostureAndSweep(/*@NotNull*/ Expression exp, /*@NotNull*/ PostureAndSweep ps) {
        exp.setExtraProperty("P+S", ps);
    }


    /**
     * Compute the streamability sweep of an accumulator-after() call
     * @param call the expression to be evaluated
     * @param contextInfo information about the current focus
     * @param reasons a place to add the reasons for non-streamability of the expression
     * @return the sweep
     */

    public static Sweep computeAccumulatorAfterSweep(SystemFunctionCall call, ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        boolean strict = contextInfo.isStrictStreamabilityRules();
        // As in generalStreamabilityRules, reasons are recorded only when a list is supplied.
        Sweep firstArgSweep = getStreamability(call.getArg(0), contextInfo, reasons).getSweep();
        if (firstArgSweep != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("First argument of accumulator-after() is " + firstArgSweep);
            }
            return Sweep.FREE_RANGING;
        }
        if (contextInfo.getContextItemPosture() == Posture.GROUNDED) {
            return Sweep.MOTIONLESS;
        }
        // A context item that can never be a document or element has no descendants yet to be
        // read, so the after value is available straight away.
        if (contextInfo.getItemType().getUType().intersection(UType.PARENT_NODE_KINDS).equals(UType.VOID)) {
            return Sweep.MOTIONLESS;
        }
        AccumulatorFn.Phase phase = contextInfo.getAccumulatorPhase();
        // An accumulator phase that has already been established decides the sweep directly: in
        // the before phase the after value is not yet known.
        if (phase == AccumulatorFn.Phase.BEFORE) {
            return Sweep.FREE_RANGING;
        } else if (phase == AccumulatorFn.Phase.AFTER) {
            return Sweep.MOTIONLESS;
        }
        Expression focusSettingContainer = ExpressionTool.getFocusSettingContainer(call);
        if (focusSettingContainer != null) {
            Expression parent = call.getParentExpression();
            // Walks up to the nearest containing instruction. A call with a different focus from
            // that instruction is rejected, because the preceding-sibling search below relies on
            // them sharing one focus.
            while (parent != null && !(parent instanceof Instruction)) {
                parent = parent.getParentExpression();
            }
            if (parent != null && focusSettingContainer != ExpressionTool.getFocusSettingContainer(parent)) {
                if (reasons != null) {
                    reasons.add("Call on accumulator-after() has different focus from containing instruction");
                }
                return Sweep.FREE_RANGING;
            }
        }
        Expression parent = call;
        boolean foundPrecedingConsumingExpression = false;
        while (parent != null) {
            Expression grandma = parent.getParentExpression();
            // Under strict rules only instructions are looked at; otherwise every ancestor is. At
            // each level only the siblings before the branch that holds the call are checked,
            // because only they run first.
            if (parent.isInstruction() || !strict) {
                if (grandma != null) {
                    for (Operand sib : grandma.operands()) {
                        if (sib.getChildExpression() == parent) {
                            // stop at the branch of the path where the call occurs;
                            // only preceding siblings are of interest
                            break;
                        }
                        PostureAndSweep pas = getStreamability(sib.getChildExpression(), contextInfo, reasons);
                        if (pas.getSweep() == Sweep.CONSUMING) {
                            foundPrecedingConsumingExpression = true;
                            break;
                        }
                    }
                }
                if (foundPrecedingConsumingExpression) {
                    break;
                }
            }
            parent = grandma;
        }
        // With no earlier consuming sibling, the call itself has to read ahead to the end of the
        // node, so it is consuming; for example, a lone accumulator-after() in a template body.
        if (!foundPrecedingConsumingExpression) {
            if (reasons != null) {
                reasons.add(
                        "A call to accumulator-after() is consuming when there are no preceding consuming instructions");
            }
            return Sweep.CONSUMING;
        }
        return Sweep.MOTIONLESS;
    }


}
