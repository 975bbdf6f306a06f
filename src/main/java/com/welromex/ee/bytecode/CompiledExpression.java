/*
 * Wraps an interpreted expression together with the code generated for it. The four evaluation
 * methods (process, iterate, evaluateItem and effectiveBooleanValue) run the generated code. On an
 * XPathException they add the interpreted expression's location before rethrowing, and process
 * also adds the dynamic context. Static properties, export, copying, update checks and pending
 * updates are all answered by the interpreted expression, and equality needs both parts to match.
 */
package com.welromex.ee.bytecode;

import java.util.Iterator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;

public class CompiledExpression extends Expression {

    /**
     * This class represents an expression known to the compiler, and for which the compiler
     * has generated code
     */

    private Expression original;
    /**
     * Supplies the runtime behaviour; the interpreted expression supplies the static information
     * and the error locations.
     */
    private GeneratedCode byteCode;
    /**
     * Holds a name only after setClassName is called, and is null until then.
     */
    private String className;

    public CompiledExpression(Expression original, GeneratedCode byteCode) {
        this.original = original;
        this.byteCode = byteCode;
        // The wrapper takes over the interpreted expression's static context so code that asks the
        // wrapper sees the same context.
        setRetainedStaticContext(original.getRetainedStaticContext());
    }

    public Expression getInterpretedExpression() {
        return original;
    }

    public GeneratedCode getGeneratedCode() {
        return byteCode;
    }

    public void setClassName(String cname) {
        className = cname;
    }

    public String getClassName() {
        return className;
    }

    public String getExpressionName() {
        return getInterpretedExpression().getExpressionName();
    }

     @Override
     public int getImplementationMethod() {
         return getInterpretedExpression().getImplementationMethod();
     }

     public int getCardinality() {
         return getInterpretedExpression().getCardinality();
     }

     public ItemType getItemType() {
         return getInterpretedExpression().getItemType();
     }

    @Override
    public int getDependencies() {
        return getInterpretedExpression().getDependencies();
    }

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        try {
            byteCode.process(output, context);
        } catch (XPathException e) {
            // The context and location are added only where the exception lacks them, so details
            // set by the generated code are kept.
            e.maybeSetContext(context);
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        }
    }

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // Pending updates run through the interpreted expression, not the generated code.
        getInterpretedExpression().evaluatePendingUpdates(context, pul);
    }

    public String toString() {
        return getInterpretedExpression().toString();
    }

    public void export(ExpressionPresenter out) throws XPathException {
        getInterpretedExpression().export(out);
    }

    @Override
    public void checkPermittedContents(SchemaType parentType, boolean whole) throws XPathException {
        getInterpretedExpression().checkPermittedContents(parentType, whole);
    }

    /**
     * Cardinality is taken from the interpreted expression, so the wrapper never computes its own.
     */
    protected int computeCardinality() {
        return getInterpretedExpression().getCardinality();
    }

    @Override
    protected int computeSpecialProperties() {
        return getInterpretedExpression().getSpecialProperties();
    }

    @Override
    public int computeDependencies() {
        return getInterpretedExpression().getDependencies();
    }

    @Override
    public int getIntrinsicDependencies() {
        return getInterpretedExpression().getIntrinsicDependencies();
    }

    @Override
    public void checkForUpdatingSubexpressions() throws XPathException {
        getInterpretedExpression().checkForUpdatingSubexpressions();
    }

    @Override
    public boolean isUpdatingExpression() {
        return getInterpretedExpression().isUpdatingExpression();
    }

    @Override
    public boolean isVacuousExpression() {
        return getInterpretedExpression().isVacuousExpression();
    }

    public Expression copy(RebindingMap rebindings) {
        // The copy is of the interpreted expression alone, so the result is not wrapped with the
        // generated code.
        return getInterpretedExpression().copy(rebindings);
    }

    public StructuredQName getObjectName() {
        return getInterpretedExpression().getObjectName();
    }

    public boolean equals(Object other) {
        // Two wrappers are equal only when their interpreted expressions are equal by isEqual and
        // their generated code objects are equal.
        return other instanceof CompiledExpression &&
                ((CompiledExpression)other).getInterpretedExpression().isEqual(getInterpretedExpression()) &&
                ((CompiledExpression)other).byteCode.equals(byteCode);
    }

    @Override
    public int computeHashCode() {
        // The fixed seed is added to both component hashes; int overflow simply wraps around.
        int h = 0x833B12A0;
        return h + getInterpretedExpression().hashCode() + byteCode.hashCode();
    }

     @Override
     public Object getProperty(String name) {
         return getInterpretedExpression().getProperty(name);
     }

     @Override
     public Iterator<String> getProperties() {
         return getInterpretedExpression().getProperties();
     }

     public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
         return getInterpretedExpression().addToPathMap(pathMap, pathMapNodeSet);
     }

     @Override
     public boolean isSubtreeExpression() {
         return getInterpretedExpression().isSubtreeExpression();
     }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        try {
            return byteCode.iterate(context);
        } catch (XPathException e) {
            // Only the location is added here, unlike process, which also adds the context.
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        }
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        try {
            return byteCode.evaluateItem(context);
        } catch (XPathException e) {
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        }
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        try {
            return byteCode.effectiveBooleanValue(context);
        } catch (XPathException e) {
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        }
    }



}
