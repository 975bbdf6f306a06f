// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.trans.XPathException;

import javax.xml.transform.URIResolver;
import java.time.ZonedDateTime;

// A minor context changes only the focus, the output state and the local variables; everything
// else is read from the major context that created it.
public class XPathContextMinor implements XPathContext {

    protected Controller controller;
    protected FocusIterator currentIterator;
    protected StackFrame stackFrame;
    protected XPathContext caller;
    protected int temporaryOutputState;

    protected XPathContextMinor() {
    }

    protected void copyFrom(XPathContext c) {
        this.controller = c.getController();
        this.currentIterator = c.getCurrentIterator();
        this.stackFrame = c.getStackFrame();
        this.temporaryOutputState = c.getTemporaryOutputState();
        this.caller = c;
    }

    @Override
    public Configuration getConfiguration() {
        return controller == null ? null : controller.getConfiguration();
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    @Override
    public XPathContextMajor newContext() {
        XPathContextMajor c = new XPathContextMajor();
        c.copyFrom(this);
        return c;
    }

    @Override
    public XPathContextMajor newCleanContext() {
        XPathContextMajor c = new XPathContextMajor();
        c.controller = controller;
        c.stackFrame = new StackFrame(null, new Sequence[0]);
        c.caller = this;
        c.threadManager = getThreadManager();
        return c;
    }

    @Override
    public XPathContextMinor newMinorContext() {
        XPathContextMinor c = new XPathContextMinor();
        c.copyFrom(this);
        return c;
    }

    @Override
    public XPathContext getCaller() {
        return caller;
    }

    @Override
    public FocusIterator getCurrentIterator() {
        return currentIterator;
    }

    @Override
    public void setCurrentIterator(FocusIterator iterator) {
        this.currentIterator = iterator;
    }

    @Override
    public FocusIterator trackFocus(SequenceIterator iter) {
        FocusIterator fit = controller == null
                ? new FocusTrackingIterator(iter)
                : controller.getFocusTrackerFactory(false).apply(iter);
        setCurrentIterator(fit);
        return fit;
    }

    @Override
    public Item getContextItem() {
        return currentIterator == null ? null : currentIterator.current();
    }

    @Override
    public int getLast() throws XPathException {
        if (currentIterator == null) {
            throw new XPathException("The context item is absent, so last() is undefined", "XPDY0002");
        }
        return currentIterator.getLength();
    }

    @Override
    public StackFrame getStackFrame() {
        return stackFrame;
    }

    @Override
    public void setLocalVariable(int slotNumber, Sequence value) {
        stackFrame.getStackFrameValues()[slotNumber] = value;
    }

    @Override
    public Sequence evaluateLocalVariable(int slotNumber) {
        return stackFrame.getStackFrameValues()[slotNumber];
    }

    @Override
    public ParameterSet getLocalParameters() {
        return caller == null ? null : caller.getLocalParameters();
    }

    @Override
    public ParameterSet getTunnelParameters() {
        return caller == null ? null : caller.getTunnelParameters();
    }

    @Override
    public Component.M getCurrentMode() {
        return caller == null ? null : caller.getCurrentMode();
    }

    @Override
    public Component getCurrentComponent() {
        return caller == null ? null : caller.getCurrentComponent();
    }

    @Override
    public Component getTargetComponent(int bindingSlot) {
        return caller == null ? null : caller.getTargetComponent(bindingSlot);
    }

    @Override
    public net.sf.saxon.trans.rules.Rule getCurrentTemplateRule() {
        return caller == null ? null : caller.getCurrentTemplateRule();
    }

    @Override
    public GroupIterator getCurrentGroupIterator() {
        return caller == null ? null : caller.getCurrentGroupIterator();
    }

    @Override
    public GroupIterator getCurrentMergeGroupIterator() {
        return caller == null ? null : caller.getCurrentMergeGroupIterator();
    }

    @Override
    public RegexIterator getCurrentRegexIterator() {
        return caller == null ? null : caller.getCurrentRegexIterator();
    }

    @Override
    public int getImplicitTimezone() {
        // This stub reads the offset from the system clock at each call, in minutes (UTC+05:30
        // gives 19800 / 60 = 330); Saxon takes the implicit timezone from the configuration
        // instead.
        return ZonedDateTime.now().getOffset().getTotalSeconds() / 60;
    }

    @Override
    public int getTemporaryOutputState() {
        return temporaryOutputState;
    }

    @Override
    public void setTemporaryOutputState(int temporary) {
        this.temporaryOutputState = temporary;
    }

    @Override
    public ErrorReporter getErrorReporter() {
        return caller == null ? (controller == null ? null : controller.getErrorReporter()) : caller.getErrorReporter();
    }

    @Override
    public URIResolver getURIResolver() {
        return caller == null ? (controller == null ? null : controller.getStandardURIResolver()) : caller.getURIResolver();
    }

    @Override
    public XPathContextMajor.ThreadManager getThreadManager() {
        return caller == null ? null : caller.getThreadManager();
    }
}
