/*
 * Wraps an expression tree and switches it from interpretation to generated byte code once it has
 * been evaluated often enough. Each evaluation entry point passes its own mode bit to
 * targetExpression, which counts calls down and, when the count reaches zero, compiles the base
 * expression once under a lock and caches the result for all later calls. Until then, during early
 * evaluation, and whenever compilation yields nothing, the base expression does the work. When a
 * monitor is set, each evaluation and the compilation are timed with System.nanoTime and logged to
 * it. Export, updating checks and the implementation method go straight to the base expression.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TailCallReturner;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * An expression that wraps an expression tree for which dynamic byte code generation is requested;
 * initially, this wrapper simply delegates all work to its base operand, the unwrapped expression
 * tree; but once a threshold of executions for this tree is reached, byte code is generated for
 * the expression tree, and the implementation of all methods delegates to this byte code.
 */
public class ByteCodeCandidate extends UnaryExpression implements TailCallReturner {

    private String objectName;
    /**
     * Evaluations left before compilation; decremented only in targetExpression, and raised to
     * Integer.MAX_VALUE when a tail call is returned, which puts the threshold out of practical
     * reach.
     */
    private long countDown = 100;
    private ExpressionOwner owner;
    private NamespaceResolver namespaceResolver = null;
    /**
     * Stays null until the first compilation attempt; after that it holds either the generated
     * expression or the base expression itself, and targetExpression returns it without further
     * counting.
     */
    private Expression targetExpression = null; // the compiled expression replacing the original

    private int id;
    private ByteCodeMonitor byteCodeMonitor;

    /**
     * Source of id values: each constructor call takes the current value and then increments it.
     */
    private static int nextId = 0;

    public static int GENERATED_COUNTER = 0;
    public static long GENERATION_TIMER = 0;

    /**
     * Mode bits ORed into the triggering call's mode, so the generated code also supports these
     * entry points; for example an iterate call that triggers compilation, with PROCESS_METHOD
     * required here, compiles for both ITER and PROC.
     */
    private int requiredEvaluationModes;

    //Used in logging generated code optimizations
    public int compiledMode;

    /**
     * The wrapper starts uncompiled with countDown at 100.
     */
    public ByteCodeCandidate(ExpressionOwner owner, Expression child, String objectName,
                             int requiredEvaluationModes) {
        super(child);
        this.owner = owner;
        this.objectName = objectName;
        this.id = nextId++;
        this.requiredEvaluationModes = requiredEvaluationModes;
    }

    public int getId() {
        return id;
    }

    public void setCountDown(int val) {
        countDown = val;
    }

    public long getCountDown() {
        return countDown;
    }

    /**
     * Return the role of the operand expression.
     */

    @Override
    protected OperandRole getOperandRole() {
        // The operand is evaluated with the same focus as this wrapper.
        return OperandRole.SAME_FOCUS_ACTION;
    }

    public void setByteCodeMonitor(ByteCodeMonitor monitor) {
        this.byteCodeMonitor = monitor;
    }

    /**
     * Optimize the expression
     */

    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // In streaming mode the wrapper removes itself: the optimized base expression is returned
        // in its place.
        if (visitor.isOptimizeForStreaming()) {
            // Don't do bytecode generation when the intent is streaming
            return getBaseExpression().optimize(visitor, contextInfo);
        } else {
            return super.optimize(visitor, contextInfo);
        }
    }

    /**
     * Delegate to the baseExpression to output an explanation of the expression tree
     */

    public void export(ExpressionPresenter out) throws XPathException {
        getBaseExpression().export(out);
    }

    public boolean isVacuousExpression() {
        return getBaseExpression().isVacuousExpression();
    }

    public boolean isUpdatingExpression() {
        return getBaseExpression().isUpdatingExpression();
    }


    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        getBaseExpression().evaluatePendingUpdates(context, pul);
    }

    public int getImplementationMethod() {
        return getBaseExpression().getImplementationMethod();
    }

    /**
     * The copy() method for a hotspot byte code candidate makes a copy of the unwrapped expression
     * tree, without any byte code.
     */

    public Expression copy(RebindingMap rebindings) {
        // The copy gets a fresh countdown and no target, so it interprets again and compiles
        // independently of this wrapper; location, namespace resolver and monitor carry over.
        ByteCodeCandidate t = new ByteCodeCandidate(
                owner, getBaseExpression().copy(rebindings), objectName, requiredEvaluationModes);
        ExpressionTool.copyLocationInfo(this, t);
        t.namespaceResolver = namespaceResolver;
        t.setByteCodeMonitor(byteCodeMonitor);
        return t;
    }

    // This section of the class delegates all the evaluation methods to the compiled byte
    // code, if it has been generated, or to the baseExpression otherwise

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // The second argument is the evaluation-mode bit for this entry point. These bits match
        // those decoded in evaluationMethodName.
        Expression body = targetExpression(context, EFFECTIVE_BOOLEAN_VALUE);
        // With a monitor, the elapsed nanoseconds of the evaluation itself, excluding any
        // compilation done inside targetExpression, are logged under "ebv".
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            boolean b = body.effectiveBooleanValue(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "ebv", time);
            return b;
        } else {
            return body.effectiveBooleanValue(context);
        }
    }

    public void process(Outputter output, XPathContext context) throws XPathException {
        Expression body = targetExpression(context, PROCESS_METHOD);
        try {
            if (byteCodeMonitor != null) {
                long time = System.nanoTime();
                body.process(output, context);
                time = System.nanoTime() - time;
                byteCodeMonitor.logExecution(this, "process", time);
            } else {
                body.process(output, context);
            }
        } catch (XPathException e) {
            // The wrapper is recorded as the failing expression, and the context is attached,
            // where the exception does not already carry them.
            e.maybeSetFailingExpression(this);
            e.maybeSetContext(context);
            throw e;
        } catch (Exception e2) {
            Location loc = getLocation();
            String message = "Internal error evaluating template rule " +
                    (loc.getLineNumber() > 0 ? " at line " + loc.getLineNumber() : "") +
                    (loc.getSystemId() != null ? " in module " + loc.getSystemId() : "");
            e2.printStackTrace();
            throw new RuntimeException(message, e2);
        }
    }    

    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        Expression body = targetExpression(context, PROCESS_METHOD);
        // Only a TailCallReturner body can hand back a tail call; any other body is processed
        // completely through process, which has no tail to return.
        if (body instanceof TailCallReturner) {
            if (byteCodeMonitor != null) {
                long time = System.nanoTime();
                TailCall tc = ((TailCallReturner) body).processLeavingTail(output, context);
                // A returned tail call means work continues in the caller, so no execution time is
                // logged for it.
                if(tc != null){
                    countDown = Integer.MAX_VALUE;
                    return tc;
                }
                time = System.nanoTime() - time;
                byteCodeMonitor.logExecution(this, "process", time);
                return null;
            } else {
                TailCall tc = ((TailCallReturner) body).processLeavingTail(output, context);
                if(tc != null){
                    countDown = Integer.MAX_VALUE;
                }
                return tc;
            }

        } else {
            process(output, context);
            return null;
        }
    }

    /**
     * Chooses the expression that does the work for one call; evaluationMethods is the bit of the
     * calling entry point.
     */
    private Expression targetExpression(XPathContext context, int evaluationMethods) {
        if (targetExpression != null) {
            return targetExpression;
        }
        // Don't compile during the initial constant evaluation phase
        if(context instanceof EarlyEvaluationContext){
            return getBaseExpression();
        }
        // With the default of 100, the hundredth counted call brings countDown to 0 and starts
        // compilation; later calls that race past it may drive it negative.
        countDown--;
        if (countDown <= 0) {
            // Checking again inside the lock ensures that only the first thread to arrive
            // compiles; threads that waited return the cached result.
            synchronized (this) {
                if (targetExpression != null) {
                    return targetExpression;
                }							
                // The compiled code must serve the triggering mode as well as the required ones.
                evaluationMethods = evaluationMethods | requiredEvaluationModes;
                Configuration config = context.getConfiguration();
                long startTime = 0;
                if (byteCodeMonitor != null) {
                    startTime = System.nanoTime();
                    config.getLogger().info("Generating hotspot byte code (" + evaluationMethodName(evaluationMethods) + ") for {" +
                            getBaseExpression().toShortString() + "} at " +
                            getBaseExpression().getLocation().getSystemId() + "#" +
                            getBaseExpression().getLocation().getLineNumber());
                    // Records the compiled modes for logging, only when a monitor is set.
                    compiledMode = evaluationMethods;
                }

                Optimizer opt = config.obtainOptimizer();
                HostLanguage lang = getPackageData().getHostLanguage();
                CompilerService compilerService = (CompilerService) config.makeCompilerService(lang);

                Expression body = getBaseExpression();
                // A null result means byte code generation failed for this tree.
                Expression temp = opt.compileToByteCode(compilerService, body, body.getExpressionName(), evaluationMethods);
                if (byteCodeMonitor != null) {
                    long totalTime = System.nanoTime() - startTime;
                    byteCodeMonitor.logCompilation(this, totalTime);
                }
                if (temp != null) {
                    // The compiled expression is cached permanently; on failure the base
                    // expression is cached instead so compilation is not retried.
                    targetExpression = temp;
                } else {
                    // generation of byte code has failed - keep the original expression
                    targetExpression = getBaseExpression();
                }
            }
            return targetExpression;
        } else {
            return getBaseExpression(); // Non-optimized

        }
    }

    /**
     * Builds a readable list of the set mode bits in fixed order, e.g. EFFECTIVE_BOOLEAN_VALUE
     * plus ITERATE_METHOD gives "EBV ITER"; with no known bit set it returns an empty string.
     */
    private String evaluationMethodName(int method) {
        String s = "";
        if ((method & EFFECTIVE_BOOLEAN_VALUE) != 0) {
            s = s + "EBV ";
        }
        if ((method & EVALUATE_METHOD) != 0) {
            s = s + "EVAL ";
        }
        if ((method & ITERATE_METHOD) != 0) {
            s = s + "ITER ";
        }
        if ((method & PROCESS_METHOD) != 0) {
            s = s + "PROC ";
        }
        return s.trim();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Same delegation pattern as effectiveBooleanValue, logged under "eval".
        Expression body = targetExpression(context, EVALUATE_METHOD);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            Item it = body.evaluateItem(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "eval", time);
            return it;
        } else {
            return body.evaluateItem(context);
        }
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Expression body = targetExpression(context, ITERATE_METHOD);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            // Only the creation of the iterator is timed; reading its items later is not included
            // in the logged time.
            SequenceIterator iter = body.iterate(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "iterate", time);
            return iter;
        } else {
            return body.iterate(context);
        }
    }

    public String getExpressionName() {
        // This name identifies the wrapper; compilation passes the base expression's own name
        // instead.
        return "bytecode";
    }


}
