// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/** A global variable: its value is computed once per transformation and kept in the Bindery. */
public class GlobalVariable extends Actor implements Binding, Location {

    private StructuredQName variableQName;
    private SequenceType requiredType;
    private boolean indexed = false;
    private String systemId;
    private int lineNumber = -1;
    private GlobalVariable originalVariable;
    private final List<GlobalVariableReference> references = new ArrayList<>();

    public GlobalVariable() {
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public void setVariableQName(StructuredQName name) {
        this.variableQName = name;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setRequiredType(SequenceType type) {
        this.requiredType = type;
    }

    public void setIndexedVariable() {
        indexed = true;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    /** Records the slots that the initializer's local variables need. */
    public void setContainsLocals(SlotManager map) {
        setStackFrameMap(map);
    }

    public void setOriginalVariable(GlobalVariable original) {
        this.originalVariable = original;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getPublicId() {
        return null;
    }

    public int getColumnNumber() {
        return -1;
    }

    public Location saveLocation() {
        return this;
    }

    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        return evaluateVariable(context, getDeclaringComponent());
    }

    /** The value held for this variable in the run's Bindery, computed from the body the first time. */
    public Sequence evaluateVariable(XPathContext context, Component target) throws XPathException {
        Bindery bindery = context.getController().getBindery(getPackageData());
        GroundedValue value = bindery.getGlobalVariable(this);
        // This stub has no guard against an initializer that reads its own variable; Saxon's own
        // class detects that circular evaluation and raises a dynamic error.
        if (value == null) {
            XPathContextMajor c2 = context.newCleanContext();
            if (target != null) {
                c2.setCurrentComponent(target);
            }
            if (getStackFrameMap() != null) {
                c2.openStackFrame(getStackFrameMap());
            }
            value = getBody().iterate(c2).materialize();
            bindery.setGlobalVariable(this, value);
        }
        return value;
    }

    /** Sets the initializing expression and the name together. */
    public void init(Expression select, StructuredQName qName) {
        setBody(select);
        setVariableQName(qName);
    }

    public void registerReference(GlobalVariableReference ref) {
        references.add(ref);
    }

    /** Type-checks the initializer, with no context item. */
    public void typeCheck(ExpressionVisitor visitor) throws XPathException {
        if (getBody() != null) {
            setBody(getBody().typeCheck(visitor, visitor.getConfiguration().getDefaultContextItemStaticInfo()));
        }
    }
}
