// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.trans.XPathException;

import javax.xml.transform.URIResolver;

public interface XPathContext {

    Configuration getConfiguration();

    Controller getController();

    NamePool getNamePool();

    XPathContextMajor newContext();

    XPathContextMajor newCleanContext();

    XPathContextMinor newMinorContext();

    XPathContext getCaller();

    FocusIterator getCurrentIterator();

    void setCurrentIterator(FocusIterator iterator);

    FocusIterator trackFocus(SequenceIterator iter);

    Item getContextItem();

    int getLast() throws XPathException;

    StackFrame getStackFrame();

    void setLocalVariable(int slotNumber, Sequence value);

    Sequence evaluateLocalVariable(int slotNumber);

    ParameterSet getLocalParameters();

    ParameterSet getTunnelParameters();

    Component.M getCurrentMode();

    Component getCurrentComponent();

    Component getTargetComponent(int bindingSlot);

    GroupIterator getCurrentGroupIterator();

    net.sf.saxon.trans.rules.Rule getCurrentTemplateRule();

    GroupIterator getCurrentMergeGroupIterator();

    RegexIterator getCurrentRegexIterator();

    int getImplicitTimezone();

    int getTemporaryOutputState();

    void setTemporaryOutputState(int temporary);

    ErrorReporter getErrorReporter();

    URIResolver getURIResolver();

    XPathContextMajor.ThreadManager getThreadManager();
}
