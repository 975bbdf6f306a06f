// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;

// The context used when expressions are evaluated during compilation, before any transformation:
// it has a configuration but no controller and no focus.
public class EarlyEvaluationContext extends XPathContextMinor {

    private final Configuration config;

    public EarlyEvaluationContext(Configuration config) {
        this.config = config;
        this.stackFrame = new StackFrame(null, new net.sf.saxon.om.Sequence[0]);
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }
}
