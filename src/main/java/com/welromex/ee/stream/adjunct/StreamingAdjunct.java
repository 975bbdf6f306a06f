/*
 * Picks, for each execution-phase expression, the adjunct object that supplies its streaming
 * behaviour, and gives that object default streamability, watch and feed behaviour that subclasses
 * replace. makeStreamingAdjunct is the entry point. It asks createStreamingAdjunct for a
 * candidate, which tries special cases for document sorting, integrated and system function calls,
 * let expressions, stream instructions and user function calls. If none of those settles it, it
 * falls back to a class looked up by streamer name in a static table filled at class load. The
 * chosen adjunct then gets its configuration and expression set, and every instance method reads
 * that expression, so both setters must run before the adjunct is used. Some branches also rewrite
 * the expression tree, both during selection and when a default feed maker wraps an operand.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamerMap;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingFeed;
import com.welromex.ee.stream.feed.CallableFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ConsumingOperand;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticFunctionCall;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.om.Function;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

/**
 * Root class of the streaming adjunct family.
 *
 * <p>The class hierarchy rooted with this class mimics the corresponding {@link net.sf.saxon.expr.Expression}
 * hierarchy. Each {@code StreamingAdjunct} subclass takes responsibility for the streaming of its counterpart
 * class or classes, no matter where those classes reside in the execution class hierarchy.</p>
 *
 */
public class StreamingAdjunct {

    /**
     * Saxon configuration set by makeStreamingAdjunct; it stays null until setConfiguration is
     * called.
     */
    private Configuration config;
    /**
     * The expression this adjunct streams; computeStreamability, getWatchMaker and the feed makers
     * all read it, so it must be set before any of them is called.
     */
    private Expression expression;

    /**
     * We build up explicit mapping of streaming adjuncts to corresponding Saxon expression types.
     */
    private static Map<String, Class<? extends StreamingAdjunct>> adjunctMap = new HashMap<>(50);

    /**
     * Utility to make detailed streaming adjunct classes available via the streaming adjunct map.
     */
    private static void map(String name, Class<? extends StreamingAdjunct> adjunctClass) {
         // A later registration under the same name replaces the earlier one; the table is filled
         // only by the static initializer below.
         adjunctMap.put(name, adjunctClass);
    }

    /**
     * Get the appropriate streaming adjunct for the given execution-phase expression, and
     * perform any trivial configuration (e.g. back-links to config and original expression)
     * that might be required in most cases.
     * @param config Saxon configuration.
     * @param exp execution-phase expression
     * @return the streaming adjunct
     */
    public static StreamingAdjunct makeStreamingAdjunct(Configuration config, Expression exp) {
        // A null result comes only from the system-call branch for targets that read the context
        // item implicitly.
        StreamingAdjunct adj = createStreamingAdjunct(config, exp);
        if (adj == null) {
            // The casts hold because createStreamingAdjunct returns null only when exp is a
            // SystemFunctionCall whose target is a ContextItemAccessorFunction.
            Expression e2 = ((ContextItemAccessorFunction) ((SystemFunctionCall) exp).getTargetFunction()).makeContextItemExplicit();
            return makeStreamingAdjunct(config, e2);
        }
        // Done on every path, including adjuncts obtained from StreamerMap or from a function's
        // streaming implementation, and overwrites any earlier configuration and expression they
        // held.
        adj.setConfiguration(config);
        adj.setExpression(exp);
        return adj;
    }

    /**
     * Create or find the appropriate streaming adjunct for the given execution-phase expression.
     * @param config Saxon configuration.
     * @param exp execution-phase expression
     * @return the streaming adjunct
     */
    private static StreamingAdjunct createStreamingAdjunct(Configuration config, Expression exp) {

        // A document sorter always gets a DocumentSorterAdjunct; before returning, a step of the
        // form reverse(X) under the sorter is replaced by X.
        if (exp instanceof DocumentSorter) {
            Expression operand = ((DocumentSorter)exp).getBaseExpression();
            // The sorter returns its input in document order, so reversing the step's result first
            // cannot change the outcome; the replacement changes the SlashExpression in place, so
            // every holder of it sees the new step.
            if (operand instanceof SlashExpression && ((SlashExpression)operand).getActionExpression().isCallOn(Reverse.class)) {
                ((SlashExpression) operand).setStep(((SystemFunctionCall)((SlashExpression) operand).getActionExpression()).getArg(0));
            }
            return new DocumentSorterAdjunct();
        }

        if (exp instanceof IntegratedFunctionCall) {
            // An integrated extension function can supply its own adjunct; if it supplies anything
            // else, control falls through to the streamer-name lookup at the end.
            Object adjunct = ((IntegratedFunctionCall)exp).getFunction().getStreamingImplementation();
            if (adjunct instanceof StreamingAdjunct) {
                return (StreamingAdjunct)adjunct;
            }
        } else if (exp instanceof LetExpression) {
            // avoid a LetExpressionAdjunct if it isn't needed
            Expression action = ((LetExpression)exp).getAction();
            // The IfKnown check keeps getSweep from being asked about an action with no computed
            // streamability; an unknown or non-consuming action gets the plain
            // LetExpressionAdjunct.
            if (Streamability.getPostureAndSweepIfKnown(action) != null &&
                Streamability.getSweep(action) == Sweep.CONSUMING) {
                return new LetExpressionAdjunctB();
            } else{
                return new LetExpressionAdjunct();
            }
        } else if (exp instanceof StreamInstr) {
            final StreamInstr stream = (StreamInstr)exp;
            // Anonymous adjunct: a stream instruction's result is always grounded, and its sweep
            // is taken from the href expression alone.
            return new StreamingAdjunct() {
                @Override
                public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
                    // The returned posture and sweep are discarded; the sweep is read separately
                    // from the href on the next line.
                    Streamability.getStreamability(stream.getHref(), contextInfo, reasons);
                    return new PostureAndSweep(Posture.GROUNDED, Streamability.getSweep(stream.getHref()));
                }
            };
        } else if (exp instanceof SystemFunctionCall) {
            SystemFunctionCall call = (SystemFunctionCall) exp;
            String streamerName = call.getTargetFunction().getStreamerName();
            // A streamer registered under the target function's streamer name takes precedence
            // over the generic handling below.
            StreamingAdjunct sa = StreamerMap.getStreamingAdjunct(streamerName);
            if (sa != null) {
                return sa;
            }
            // Functions that read the context item implicitly are left to makeStreamingAdjunct,
            // which rewrites them with an explicit context argument and uses the adjunct of that
            // rewritten expression instead; the returned adjunct is configured with the rewritten
            // expression, not with the original call.
            if (call.getTargetFunction() instanceof ContextItemAccessorFunction) {
                return null;
            }
            // Any other system function uses the general rules through this base class and never
            // reaches the streamer-name table.
            return new StreamingAdjunct();
        } else if (exp instanceof UserFunctionCall) {
            UserFunctionCall ufc = (UserFunctionCall) exp;
            FunctionStreamability ability = ufc.getFunction().getDeclaredStreamability();
            // Functions with no declared streamability skip this block and go on to the
            // streamer-name lookup.
            if (ability != FunctionStreamability.UNCLASSIFIED) {
                if (ability == FunctionStreamability.FILTER) {
                    return new FilterFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.ABSORBING) {
                    // When argument 0 has a known grounded posture, the category rules do not
                    // apply and the plain adjunct with general rules is used; the same test
                    // repeats for the three categories below.
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new AbsorbingFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.SHALLOW_DESCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new ShallowDescentFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.DEEP_DESCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new DeepDescentFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.ASCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new AscentFunctionCallAdjunct();
                }
                // Any other declared category gets the generic user-function adjunct.
                return new UserFunctionCallAdjunct();
            }
        }
        // Table lookup for every expression not settled above; for example, a streamer name
        // "Choose" yields a new ChooseAdjunct.
        if (exp.getStreamerName() != null) {
            Class<? extends StreamingAdjunct> aClass = adjunctMap.get(exp.getStreamerName());
            if (aClass == null) {
                // A streamer name with no table entry is treated as an internal error rather than
                // as a static streamability failure.
                throw new AssertionError("No streaming support for " + exp.getStreamerName());
            }
            try {
                // Reflection needs an accessible no-argument constructor; a fresh instance is made
                // per expression, so per-expression state such as SwitchAdjunct's inversion cache
                // is not shared between expressions.
                return aClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }

        // Expressions without a streamer name use the general streamability rules.
        return new StreamingAdjunct();
    }

    static {
        // @formatter:off
        map("AdjacentTextNodeMerger",AdjacentTextNodeMergerAdjunct.class);
        // Keys must equal the names returned by getStreamerName; this block runs once when the
        // class loads, so the table is complete before any lookup.
        map("ApplyImports",          ApplyImportsAdjunct.class);
        map("ApplyTemplates",        ApplyTemplatesAdjunct.class);
        map("ArrayBlock",            ArrayBlockAdjunct.class);
        map("AtomicSequenceConverter", AtomicSequenceConverterAdjunct.class);
        map("Atomizer",              AtomizerAdjunct.class);
        map("AxisExpression",        AxisExpressionAdjunct.class);
        map("Block",                 BlockAdjunct.class);
        map("CallTemplate"         , CallTemplateAdjunct.class);
        map("CardinalityChecker",    CardinalityCheckerAdjunct.class);
        map("Choose",                ChooseAdjunct.class);
        map("ConditionalBlock",      ConditionalBlockAdjunct.class);
        map("ContextItemExpr",       ContextItemExprAdjunct.class);
        map("Copy",                  CopyAdjunct.class);
        map("CopyOf",                CopyOfAdjunct.class);
        map("CurrentGroup",          CurrentGroupStreamer.class);
        map("DocumentInstr",         DocumentInstrAdjunct.class);
        map("DocumentSorterAdjunct", DocumentSorterAdjunct.class);
        map("ElementCreator",        ElementCreatorAdjunct.class);
        map("EmptyTextNodeRemover",  EmptyTextNodeRemoverAdjunct.class);
        map("FilterExpression",      FilterExpressionAdjunct.class);
        map("FirstItemExpression",   FirstItemExpressionAdjunct.class);
        map("ForEach",               ForEachAdjunct.class);
        map("ForEachGroup",          ForEachGroupAdjunct.class);
        map("ForExpression",         ForExpressionAdjunct.class);
        map("Fork",                  ForkAdjunct.class);
        map("GeneralComparison",     GeneralComparisonAdjunct.class);
        map("InstanceOf",            InstanceOfAdjunct.class);
        map("IsLastExpr",            IsLastExprAdjunct.class);
        map("ItemChecker",           ItemCheckerAdjunct.class);
        map("Iterate",               IterateAdjunct.class);
        map("Literal",               LiteralAdjunct.class);
        map("MergeInstr",            MergeInstrAdjunct.class);
        map("NextIteration",         NextIterationAdjunct.class);
        map("NextMatch",             NextMatchAdjunct.class);
        map("OnEmpty",               OnEmptyAdjunct.class);
        map("OnNonEmpty",            OnNonEmptyAdjunct.class);
        map("RootExpression",        RootExpressionAdjunct.class);
        map("ResultDocument",        ResultDocumentAdjunct.class);
        map("SequenceInstr",         SequenceInstrAdjunct.class);
        map("SimpleNodeConstructor", SimpleNodeConstructorAdjunct.class);
        map("SingletonAtomizer",     SingletonAtomizerAdjunct.class);
        // Slash expressions share the for-each adjunct.
        map("SlashExpression",       ForEachAdjunct.class);
        map("SortExpression",        SortExpressionAdjunct.class);
        map("SubscriptExpression",   SubscriptExpressionAdjunct.class);
        map("SwitchExpression",      SwitchAdjunct.class);
        map("TailExpression",        TailExpressionAdjunct.class);
        map("TraceExpr",             TraceExprAdjunct.class);
        map("TryCatch",              TryCatchAdjunct.class);
        map("UseAttributeSet",       UseAttributeSetAdjunct.class);
        map("VariableReference",     VariableReferenceAdjunct.class);
        map("VennExpression",        VennExpressionAdjunct.class);
        map("WherePopulated",        WherePopulatedAdjunct.class);
        // @formatter:on
    }


    /**
     * Set the global streaming configuration.
     * @param config Saxon configuration
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Get the global stream configuration.
     * @return the Saxon configuration
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Set the execution-phase expression associated with this streaming adjunct.
     * @param expression the execution-phase expression.
     */
    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * Get the execution-phase expression associated with this streaming adjunct.
     * @return the execution-phase expression.
     */
    public Expression getExpression() {
        return expression;
    }

    /**
     * Default analysis applies the general streamability rules to all operands of the expression;
     * subclasses with special rules override this.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Expression exp = getExpression();
        Iterable<Operand> ops = exp.operands();
        return Streamability.generalStreamabilityRules(exp, ops, contextInfo, reasons);
    }

    /**
     * Identify an operand expression as the consuming expression.
     * @param expression the containing expression
     * @param knownConsumingArg known consuming argument if known, else -1
     * @return the consuming argument number
     * @throws XPathException if no consuming argument was identified
     */
    public static int findConsumingArg(Expression expression, int knownConsumingArg) throws XPathException {
        // With no known argument, the last operand whose sweep is consuming wins; if none
        // consumes, an error is raised.
        if (knownConsumingArg == -1) {
            // i counts every operand, not only consuming ones, so arg is a position in operands()
            // order.
            int i = 0;
            int arg = -1;
            // Example: operand sweeps motionless, consuming, consuming leave arg at 2.
            for ( Operand o : expression.operands() ) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    arg = i;
                }
                ++i;
            }
            if (arg == -1) {
                throw new XPathException("No consuming subexpression found");
            }
            return arg;
        } else {
            // A caller-supplied index is returned without checking it against the operands.
            return knownConsumingArg;
        }
    }

    /**
     * No streaming pattern by default; callers receive null.
     */
    public Pattern toStreamingPattern(Configuration config) {
        // Default implementation
        return null;
    }

    /**
     * Striding and crawling postures need a watch that the base adjunct cannot build, so they fail
     * with SXST0067; any other posture returns null.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Posture posture = Streamability.getPosture(getExpression());
        if (posture == Posture.STRIDING || posture == Posture.CRAWLING) {
            throw new XPathException("No watch implemented for " + getExpression().getExpressionName(), "SXST0067", getExpression().getLocation());
        } else {
            return null;
        }
    }

    /**
     * An adjunct that is itself a FeedMaker serves every argument index; otherwise a default maker
     * is built for the requested operand.
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        if (this instanceof FeedMaker) {
            return (FeedMaker) this;
        }
        return getDefaultFeedMaker(arg);
    }

    /**
     * A call to a static function whose streamed argument takes at most one item is run whole by
     * CallableFeed; otherwise the operand is wrapped so its content is consumed, and the whole
     * expression is buffered.
     */
    protected FeedMaker getDefaultFeedMaker(int arg) {
        boolean allowsMany = false;
        int n = 0;
        Operand streamingOp = null;
        for (Operand o : getExpression().operands()) {
            // n is compared before it is incremented, so arg 0 selects the first operand; an arg
            // past the last operand leaves streamingOp null and allowsMany false.
            if (n++ == arg) {
                allowsMany = Cardinality.allowsMany(o.getRequiredType().getCardinality());
                streamingOp = o;
                break;
            }
        }
        // Example: when the operand's required cardinality is exactly one, allowsMany is false and
        // the function is called once with its argument expressions.
        if (getExpression() instanceof StaticFunctionCall && !allowsMany) {
            final Function fn = ((StaticFunctionCall) getExpression()).getTargetFunction();
            final Expression[] args = ((StaticFunctionCall) getExpression()).getArguments();
            return (watchManager, out, context) -> new CallableFeed(fn, out, context, args);
        }
        // Reached only for an expression that is not a static function call, or for an operand
        // that allows many items.
        assert streamingOp != null;
        Expression proxy = streamingOp.getChildExpression();
        final ConsumingOperand co = new ConsumingOperand(proxy);
        // Changes the expression tree in place: the operand's child becomes a ConsumingOperand
        // around the original child.
        streamingOp.setChildExpression(co);
        // The inner operand keeps the outer operand's usage, with no extra role properties.
        co.getOperand().setOperandRole(new OperandRole(0, streamingOp.getUsage()));
        // Copies the original child's posture and sweep onto the wrapper, or null if they are not
        // yet known, so later streamability queries on it give the same answer.
        Streamability.setPostureAndSweep(
              co, Streamability.getPostureAndSweepIfKnown(proxy));
        // getExpression is called each time a feed is made, so the feed sees the expression with
        // the wrapper in place.
        return (watchManager, out, context) -> new BufferingFeed(getExpression(), out, context);
    }
}
