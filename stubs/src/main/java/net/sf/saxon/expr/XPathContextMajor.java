// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

// A major context holds, besides the focus, the parameters, the current mode, template rule,
// component, group and regex iterators, and its own stack frame.
public class XPathContextMajor extends XPathContextMinor {

    // A manager of the threads spawned for one transformation; made by the configuration.
    public static class ThreadManager {
    }

    private ParameterSet localParameters;
    private ParameterSet tunnelParameters;
    private Component.M currentMode;
    private Rule currentTemplateRule;
    private Component currentComponent;
    private GroupIterator currentGroupIterator;
    private GroupIterator currentMergeGroupIterator;
    private RegexIterator currentRegexIterator;
    private XPathException currentException;
    private ContextOriginator origin;
    ThreadManager threadManager;

    XPathContextMajor() {
    }

    public XPathContextMajor(Controller controller) {
        this.controller = controller;
        this.stackFrame = new StackFrame(null, new Sequence[0]);
        this.threadManager = controller == null ? null : controller.getConfiguration().makeThreadManager();
    }

    @Override
    protected void copyFrom(XPathContext c) {
        super.copyFrom(c);
        localParameters = c.getLocalParameters();
        tunnelParameters = c.getTunnelParameters();
        currentMode = c.getCurrentMode();
        currentComponent = c.getCurrentComponent();
        currentGroupIterator = c.getCurrentGroupIterator();
        currentMergeGroupIterator = c.getCurrentMergeGroupIterator();
        currentRegexIterator = c.getCurrentRegexIterator();
        threadManager = c.getThreadManager();
        if (c instanceof XPathContextMajor) {
            XPathContextMajor m = (XPathContextMajor) c;
            currentTemplateRule = m.currentTemplateRule;
            currentException = m.currentException;
            origin = m.origin;
        }
    }

    public static XPathContextMajor newThreadContext(XPathContextMinor prev) {
        XPathContextMajor c = prev.newContext();
        c.stackFrame = new StackFrame(prev.stackFrame.getStackFrameMap(),
                                      prev.stackFrame.getStackFrameValues().clone());
        return c;
    }

    public void openStackFrame(SlotManager map) {
        int n = map == null ? 0 : map.getNumberOfVariables();
        stackFrame = new StackFrame(map, new Sequence[n]);
    }

    public void setStackFrame(SlotManager map, Sequence[] variables) {
        stackFrame = new StackFrame(map, variables);
    }

    public void resetParameterValues(Sequence[] values) {
        System.arraycopy(values, 0, stackFrame.getStackFrameValues(), 0, values.length);
    }

    @Override
    public ParameterSet getLocalParameters() {
        return localParameters;
    }

    public void setLocalParameters(ParameterSet localParameters) {
        this.localParameters = localParameters;
    }

    @Override
    public ParameterSet getTunnelParameters() {
        return tunnelParameters;
    }

    public void setTunnelParameters(ParameterSet tunnelParameters) {
        this.tunnelParameters = tunnelParameters;
    }

    @Override
    public Component.M getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(Component.M mode) {
        this.currentMode = mode;
    }

    public void setCurrentTemplateRule(Rule rule) {
        this.currentTemplateRule = rule;
    }

    @Override
    public Rule getCurrentTemplateRule() {
        return currentTemplateRule;
    }

    @Override
    public Component getCurrentComponent() {
        return currentComponent;
    }

    public void setCurrentComponent(Component component) {
        this.currentComponent = component;
    }

    @Override
    public Component getTargetComponent(int bindingSlot) {
        // This stub throws for every binding slot, unlike Saxon, which resolves the slot through
        // the component bindings of the current component.
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public GroupIterator getCurrentGroupIterator() {
        return currentGroupIterator;
    }

    public void setCurrentGroupIterator(GroupIterator iterator) {
        this.currentGroupIterator = iterator;
    }

    @Override
    public GroupIterator getCurrentMergeGroupIterator() {
        return currentMergeGroupIterator;
    }

    public void setCurrentMergeGroupIterator(GroupIterator iterator) {
        this.currentMergeGroupIterator = iterator;
    }

    @Override
    public RegexIterator getCurrentRegexIterator() {
        return currentRegexIterator;
    }

    public void setCurrentRegexIterator(RegexIterator iterator) {
        this.currentRegexIterator = iterator;
    }

    public void setCurrentException(XPathException exception) {
        this.currentException = exception;
    }

    public void setOrigin(ContextOriginator origin) {
        this.origin = origin;
    }

    @Override
    public ThreadManager getThreadManager() {
        return threadManager;
    }
}
