// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/** A compiled user-defined function (xsl:function or declare function). */
public class UserFunction extends Actor {

    public enum Determinism {DETERMINISTIC, PROACTIVE}

    private StructuredQName functionName;
    private UserFunctionParameter[] parameterDefinitions = new UserFunctionParameter[0];
    private SequenceType resultType = SequenceType.ANY_SEQUENCE;
    private FunctionStreamability declaredStreamability = FunctionStreamability.UNCLASSIFIED;
    private Determinism determinism = Determinism.PROACTIVE;
    private Boolean inlineable = null;
    private int inlinedCount = 0;

    public UserFunction() {
    }

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public UserFunctionParameter[] getParameterDefinitions() {
        return parameterDefinitions;
    }

    public int getArity() {
        return parameterDefinitions.length;
    }

    public SequenceType getArgumentType(int n) {
        return parameterDefinitions[n].getRequiredType();
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public FunctionStreamability getDeclaredStreamability() {
        return declaredStreamability;
    }

    public void setDeclaredStreamability(FunctionStreamability fs) {
        this.declaredStreamability = fs;
    }

    public Determinism getDeterminism() {
        return determinism;
    }

    public boolean isMemoFunction() {
        return false;
    }

    /** TRUE or FALSE once decided (by declaration or analysis), null while undecided. */
    public Boolean isInlineable() {
        return inlineable;
    }

    public void setInlineable(boolean inlineable) {
        this.inlineable = inlineable;
    }

    public void markAsInlined() {
        inlinedCount++;
    }

    /** A new context for a call: a clean major context with a stack frame for the parameters. */
    public XPathContextMajor makeNewContext(XPathContext oldContext, ContextOriginator originator) {
        XPathContextMajor c2 = oldContext.newCleanContext();
        c2.setOrigin(originator);
        c2.setTemporaryOutputState(oldContext.getTemporaryOutputState());
        return c2;
    }

    private void bindArguments(XPathContext context, Sequence[] actualArgs) {
        ((XPathContextMajor) context).openStackFrame(getStackFrameMap() == null
                ? new SlotManager(actualArgs.length) : getStackFrameMap());
        for (int i = 0; i < actualArgs.length; i++) {
            context.setLocalVariable(i, actualArgs[i]);
        }
    }

    /** Calls the function in a context made by makeNewContext. */
    public Sequence call(XPathContext context, Sequence[] actualArgs) throws XPathException {
        bindArguments(context, actualArgs);
        return getBody().iterate(context).materialize();
    }

    public void process(XPathContextMajor context, Sequence[] actualArgs, Outputter output) throws XPathException {
        bindArguments(context, actualArgs);
        getBody().process(output, context);
    }
}
