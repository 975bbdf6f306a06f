// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.accum.AccumulatorManager;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.om.Sequence;

/** The Controller of an XSLT transformation. */
public class XsltController extends Controller {

    private final AccumulatorManager accumulatorManager = new AccumulatorManager();

    public XsltController(net.sf.saxon.Configuration config, PreparedStylesheet stylesheet) {
        super(config, stylesheet);
    }

    public AccumulatorManager getAccumulatorManager() {
        return accumulatorManager;
    }

    private boolean applyFunctionConversionRules = false;
    private GlobalParameterSet globalParameters;

    public void setApplyFunctionConversionRulesToExternalVariables(boolean apply) {
        this.applyFunctionConversionRules = apply;
    }

    public void initializeController(GlobalParameterSet params) throws XPathException {
        this.globalParameters = params;
    }

    /**
     * This stub always throws UnsupportedOperationException, unlike the engine, which runs the
     * transformation on the source.
     */
    public void applyTemplates(Sequence source, Receiver out) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
