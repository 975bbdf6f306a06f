// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trace.Traceable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// A node of the expression tree: its operands, its static properties (cardinality, special
// properties, dependencies), its location and static context, and the three ways of evaluating it.
public abstract class Expression implements Traceable {

    public static final int EVALUATE_METHOD = 1;
    public static final int ITERATE_METHOD = 2;
    public static final int PROCESS_METHOD = 4;
    public static final int EFFECTIVE_BOOLEAN_VALUE = 32;

    protected int staticProperties = -1;
    private Location location = Loc.NONE;
    private Expression parentExpression;
    private RetainedStaticContext retainedStaticContext;
    private int cachedHashCode = -1;
    private Map<String, Object> extraProperties;

    // The direct subexpressions, with their roles.
    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    protected List<Operand> operandList(Operand... a) {
        return Arrays.asList(a);
    }

    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    public UType getStaticUType(UType contextItemType) {
        return getItemType().getUType();
    }

    public SequenceType getStaticType() {
        return SequenceType.makeSequenceType(getItemType(), getCardinality());
    }

    // The range of an integer-valued expression, or null if it is not known statically.
    public IntegerValue[] getIntegerBounds() {
        return null;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    protected int computeSpecialProperties() {
        return 0;
    }

    public int getIntrinsicDependencies() {
        return 0;
    }

    public int computeDependencies() {
        int d = getIntrinsicDependencies();
        for (Operand o : operands()) {
            Expression child = o.getChildExpression();
            if (o.hasSameFocus()) {
                d |= child.getDependencies();
            } else {
                d |= child.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS;
            }
        }
        return d;
    }

    private void computeStaticProperties() {
        staticProperties = computeDependencies() | computeCardinality() | computeSpecialProperties();
    }

    public void resetLocalStaticProperties() {
        staticProperties = -1;
        cachedHashCode = -1;
    }

    public int getCardinality() {
        if (staticProperties == -1) {
            computeStaticProperties();
        }
        return staticProperties & StaticProperty.CARDINALITY_MASK;
    }

    public int getSpecialProperties() {
        if (staticProperties == -1) {
            computeStaticProperties();
        }
        return staticProperties & StaticProperty.SPECIAL_PROPERTY_MASK;
    }

    public boolean hasSpecialProperty(int property) {
        return (getSpecialProperties() & property) != 0;
    }

    public void setStaticProperty(int prop) {
        if (staticProperties == -1) {
            computeStaticProperties();
        }
        staticProperties |= prop;
    }

    public int getDependencies() {
        if (staticProperties == -1) {
            computeStaticProperties();
        }
        return staticProperties & StaticProperty.DEPENDENCY_MASK;
    }

    public Expression simplify() throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().simplify());
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().typeCheck(visitor, contextInfo));
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().optimize(visitor, contextInfo));
        }
        return this;
    }

    public Expression unordered(boolean retainAllNodes, boolean forStreaming) throws XPathException {
        return this;
    }

    /**
     * Subclasses that do not override this throw here; in Saxon copy is abstract, so every
     * expression class defines it.
     */
    public Expression copy(RebindingMap rebindings) {
        throw new UnsupportedOperationException("not in the stand-in: copy of " + getExpressionName());
    }

    // Which of evaluateItem, iterate and process the class implements directly; the others are
    // derived from it.
    public int getImplementationMethod() {
        return 0;
    }

    /**
     * Throws unless getImplementationMethod includes ITERATE_METHOD, whereas Saxon's default
     * simply returns iterate(context).next(). The check also stops evaluateItem and iterate from
     * calling each other without end when a class overrides neither.
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        if ((getImplementationMethod() & ITERATE_METHOD) == 0) {
            throw new UnsupportedOperationException("not in the stand-in: evaluation of " + getExpressionName());
        }
        return iterate(context).next();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Throws unless EVALUATE_METHOD is declared; Saxon's default wraps evaluateItem without
        // this check.
        if ((getImplementationMethod() & EVALUATE_METHOD) == 0) {
            throw new UnsupportedOperationException("not in the stand-in: evaluation of " + getExpressionName());
        }
        Item item = evaluateItem(context);
        return item == null ? EmptyIterator.emptyIterator() : SingletonIterator.makeIterator(item);
    }

    public CharSequence evaluateAsString(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? "" : item.getStringValue();
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }

    public void process(Outputter output, XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            output.append(item, getLocation(), ReceiverOption.NONE);
        }
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        throw new XPathException("Expression " + getExpressionName() + " is not an updating expression");
    }

    public boolean isUpdatingExpression() {
        for (Operand o : operands()) {
            if (o.getChildExpression().isUpdatingExpression()) {
                return true;
            }
        }
        return false;
    }

    public boolean isInstruction() {
        return false;
    }

    // True if the expression may be moved out of a loop (or into a global variable).
    public boolean isLiftable(boolean forStreaming) {
        for (Operand o : operands()) {
            if (!o.getChildExpression().isLiftable(forStreaming)) {
                return false;
            }
        }
        return true;
    }

    // A rough measure of the cost of evaluating the expression: one for each node of the tree.
    public double getCost() {
        double cost = 1;
        for (Operand o : operands()) {
            cost += o.getChildExpression().getCost();
        }
        return cost;
    }

    public void prepareForStreaming() throws XPathException {
    }

    // The expression that is interpreted when this one is evaluated (a compiled form returns
    // its original).
    public Expression getInterpretedExpression() {
        return this;
    }

    public boolean isVacuousExpression() {
        return false;
    }

    public void checkForUpdatingSubexpressions() throws XPathException {
        for (Operand o : operands()) {
            Expression child = o.getChildExpression();
            child.checkForUpdatingSubexpressions();
            if (child.isUpdatingExpression()) {
                throw new XPathException("Updating expression appears in a context where it is not permitted", "XUST0001");
            }
        }
    }

    public void checkPermittedContents(SchemaType parentType, boolean whole) throws XPathException {
    }

    public boolean isSubtreeExpression() {
        return false;
    }

    public boolean allowExtractingCommonSubexpressions() {
        return true;
    }

    public String getStreamerName() {
        return null;
    }

    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return false;
    }

    /**
     * Always throws here; Saxon's default builds the path map from the operands.
     */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        throw new UnsupportedOperationException("not in the stand-in: path maps");
    }

    /**
     * Writes only the element name and the operands; in Saxon export is abstract, so each class
     * also writes its own attributes.
     */
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement(getExpressionName(), this);
        for (Operand o : operands()) {
            o.getChildExpression().export(out);
        }
        out.endElement();
    }

    public String getExpressionName() {
        return getClass().getSimpleName();
    }

    public StructuredQName getObjectName() {
        return null;
    }

    public Object getExtraProperty(String name) {
        return extraProperties == null ? null : extraProperties.get(name);
    }

    public void setExtraProperty(String name, Object value) {
        if (value == null) {
            if (extraProperties != null) {
                extraProperties.remove(name);
            }
        } else {
            if (extraProperties == null) {
                extraProperties = new HashMap<>();
            }
            extraProperties.put(name, value);
        }
    }

    public Object getProperty(String name) {
        return null;
    }

    public Iterator<String> getProperties() {
        return Collections.emptyIterator();
    }

    public String toShortString() {
        return getExpressionName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getExpressionName()).append('(');
        boolean first = true;
        for (Operand o : operands()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(o.getChildExpression());
            first = false;
        }
        return sb.append(')').toString();
    }

    public boolean isEqual(Expression other) {
        return this == other || (hashCode() == other.hashCode() && equals(other));
    }

    protected int computeHashCode() {
        return super.hashCode();
    }

    @Override
    public int hashCode() {
        if (cachedHashCode == -1) {
            cachedHashCode = computeHashCode();
        }
        return cachedHashCode;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        this.retainedStaticContext = rsc;
    }

    public Configuration getConfiguration() {
        return retainedStaticContext == null ? null : retainedStaticContext.getConfiguration();
    }

    public PackageData getPackageData() {
        return retainedStaticContext == null ? null : retainedStaticContext.getPackageData();
    }

    public Expression getParentExpression() {
        return parentExpression;
    }

    public void setParentExpression(Expression parent) {
        this.parentExpression = parent;
    }

    public void restoreParentPointers() {
        for (Operand o : operands()) {
            Expression child = o.getChildExpression();
            child.setParentExpression(this);
            child.restoreParentPointers();
        }
    }

    public void adoptChildExpression(Expression child) {
        if (child == null) {
            return;
        }
        child.setParentExpression(this);
        if (child.retainedStaticContext == null) {
            child.retainedStaticContext = retainedStaticContext;
        }
        if (child.location == Loc.NONE) {
            child.location = location;
        }
        resetLocalStaticProperties();
    }
}
