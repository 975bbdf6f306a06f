// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.parser.RetainedStaticContext;

/** A compiled component (function, template, variable, ...): its body and the frame it runs in. */
public abstract class Actor {

    protected Expression body;
    private PackageData packageData;
    private Component declaringComponent;
    private SlotManager stackFrameMap;
    private RetainedStaticContext retainedStaticContext;

    public Expression getBody() {
        return body;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
    }

    public Component getDeclaringComponent() {
        return declaringComponent;
    }

    public void setDeclaringComponent(Component component) {
        this.declaringComponent = component;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public void setStackFrameMap(SlotManager map) {
        this.stackFrameMap = map;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        this.retainedStaticContext = rsc;
    }
}
