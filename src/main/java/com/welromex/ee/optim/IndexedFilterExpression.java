package com.welromex.ee.optim;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;

/**
 * This class implements an indexed filter expression, that is, an expression of the form
 * E[F=K], where the items selected by E are searched using an index built on the values of F,
 * held in a SearchableValue.
 */
public final class IndexedFilterExpression extends Expression {

    private Operand baseOp;
    private Operand useOp;
    private Operand searchOp;

    private AtomicComparer comparer;
    private boolean convertUntypedToOther;

    /**
     * Create an IndexedFilterExpression
     *
     * @param start            the variable reference that selects the items initially filtered by this expression
     * @param filter           the comparison used as the predicate to filter the selected items
     * @param indexFirstOperand either operand 0 or operand 1 of the comparison expression can be used as the index key.
     *                          This argument is true if the first operand is used as the index, so the predicate is
     *                          S[F=K]; false if the second operand is used as the index, so the filter is S[K=F]
     */

    public IndexedFilterExpression(VariableReference start,
                                   ComparisonExpression filter,
                                   boolean indexFirstOperand) {
        // the SearchableValue representing the values of start is created when the IndexedFilterExpression
        // is evaluated: we get it from the variable.
        baseOp = new Operand(this, start, OperandRole.FOCUS_CONTROLLING_SELECT);
        // Whichever side of the comparison is chosen as the key is evaluated once for each base
        // item, with that item as its focus; the other side supplies the values that are searched
        // for.
        if (indexFirstOperand) {
            useOp = new Operand(this, filter.getLhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getRhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        } else {
            useOp = new Operand(this, filter.getRhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getLhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        }
        comparer = filter.getAtomicComparer();
        convertUntypedToOther = filter.convertsUntypedToOther();
        // Flagging the global variable lets its value be held in searchable form, so the index
        // built on it is shared by all later evaluations.
        if (start.getBinding() instanceof GlobalVariable &&
                !((GlobalVariable) start.getBinding()).isIndexedVariable()) {
            ((GlobalVariable) start.getBinding()).setIndexedVariable();
        }
    }

    /**
     * Construct an IndexedFilterExpression
     *
     * @param base    the expression that selects the items initially filtered by this expression
     * @param use     the index key appearing in the predicate
     * @param search  the search term from the predicate
     * @param comp    the chosen implementation of the "=" operator used for comparing index keys in use and search
     * @param convert true if untypedAtomic values must be converted to the type of the other operand
     */

    public IndexedFilterExpression(Expression base,
                                   Expression use,
                                   Expression search,
                                   AtomicComparer comp,
                                   boolean convert) {
        baseOp = new Operand(this, base, OperandRole.FOCUS_CONTROLLING_SELECT);
        useOp = new Operand(this, use, FilterExpression.FILTER_PREDICATE);
        searchOp = new Operand(this, search, OperandRole.ATOMIC_SEQUENCE);
        comparer = comp;
        convertUntypedToOther = convert;
    }

    /**
     * Get the operands of this expression
     */

    @Override
    public Iterable<Operand> operands() {
        return operandList(baseOp, useOp, searchOp);
    }

    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }

    /**
     * get the base expression
     *
     * @return the expression that selects the nodes initially filtered by this expression
     */

    public Expression getBaseExpression() {
        return baseOp.getChildExpression();
    }

    /**
     * Get the "used" expression, that is, the expression used to form the index key
     *
     * @return the expression whose values form the keys in the index
     */

    public Expression getUseExpression() {
        return useOp.getChildExpression();
    }

    public Expression getSearchExpression() {
        return searchOp.getChildExpression();
    }

    public boolean isConvertUntypedToOther() {
        return convertUntypedToOther;
    }

    /**
     * Get the comparison operator
     *
     * @return the chosen implementation of the "=" operator for comparing index keys
     */

    public AtomicComparer getComparer() {
        return comparer;
    }

    /**
     * Type-check the expression. The use expression is type-checked with the items selected by the base
     * expression as its context item type.
     *
     * @param visitor the expression visitor
     * @param contextInfo information about the type of the context item
     * @return this expression
     * @throws net.sf.saxon.trans.XPathException
     *          if static errors such as type errors are found
     */

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // The base is checked first because its item type becomes the context item type for the
        // use expression; the search term is checked against the outer context.
        baseOp.typeCheck(visitor, contextInfo);
        ItemType type = getBaseExpression().getItemType();
        ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
        useOp.typeCheck(visitor, cisi);
        searchOp.typeCheck(visitor, contextInfo);
        return this;
    }


    /**
     * Optimize the expression
     *
     * @param visitor the expression visitor
     * @param contextItemType information about the type of the context item
     * @return the optimized expression
     * @throws net.sf.saxon.trans.XPathException
     *          if evaluation of the expression would cause a dynamic error
     */

    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {

        // Only a variable reference lets the index be kept and reused between evaluations; any
        // other base is turned back into an ordinary filter.
        if (!(getBaseExpression() instanceof VariableReference)) {
            // A search term that depends on the focus would otherwise be evaluated with each base
            // item as its context, so it is bound first in a let, outside the predicate, to keep
            // its original meaning.
            if (ExpressionTool.dependsOnFocus(getSearchExpression())) {
                LetExpression let = new LetExpression();
                let.setVariableQName(new StructuredQName("vv", "http://saxon.sf.net/generated-variable", "vv" + computeHashCode()));
                let.setSequence(getSearchExpression());
                let.setRequiredType(getSearchExpression().getStaticType());
                // The operator is handed straight to the comparison constructor; the rebuilt
                // predicate compares the use expression with the search values.
                Expression filter = new GeneralComparisonEE(getUseExpression(), Token.EQUALS, new LocalVariableReference(let));
                ItemType type = getBaseExpression().getItemType();
                ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
                filter = filter.typeCheck(visitor, cisi);
                let.setAction(new FilterExpression(getBaseExpression(), filter));
                ExpressionTool.copyLocationInfo(this, let);
                return let.optimize(visitor, contextItemType);
            } else {
                Expression filter = new GeneralComparisonEE(getUseExpression(), Token.EQUALS, getSearchExpression());
                ItemType type = getBaseExpression().getItemType();
                ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
                // The predicate is type-checked with the items of the base as its context,
                // matching how the filter will evaluate it.
                filter = filter.typeCheck(visitor, cisi);
                Expression e2 = new FilterExpression(getBaseExpression(), filter);
                return e2.optimize(visitor, contextItemType);
            }
        }
        return this;
    }

    /**
     * This expression is evaluated by iteration
     */

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     * @param rebindings variables that need to be re-bound
     */

    public Expression copy(RebindingMap rebindings) {
        IndexedFilterExpression ife = new IndexedFilterExpression(
                getBaseExpression().copy(rebindings),
                getUseExpression().copy(rebindings),
                getSearchExpression().copy(rebindings),
                comparer,
                convertUntypedToOther);
        ExpressionTool.copyLocationInfo(this, ife);
        return ife;
    }

    /**
     * Compute the cardinality of the filter expression
     */

    public int computeCardinality() {
        // The number of matches cannot be predicted, so any count, including none, is allowed.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        return getBaseExpression().getSpecialProperties();
    }

    /**
     * Add a representation of this expression to a PathMap. The PathMap captures a map of the nodes visited
     * by an expression in a source tree.
     * <p>The use expression is added relative to the nodes selected by the base expression; the search
     * expression is added relative to the outer context.</p>
     *
     * @param pathMap        the PathMap to which the expression should be added
     * @param pathMapNodeSet the PathMapNodeSet to which the paths embodied in this expression should be added
     * @return the pathMapNodeSet representing the nodes selected by the base expression
     */

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet target = getBaseExpression().addToPathMap(pathMap, pathMapNodeSet);
        getUseExpression().addToPathMap(pathMap, target);
        getSearchExpression().addToPathMap(pathMap, pathMapNodeSet);
        return target;
    }


    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression f = (IndexedFilterExpression) other;
            return this.getBaseExpression().isEqual(f.getBaseExpression()) &&
                    this.getUseExpression().isEqual(f.getUseExpression()) &&
                    this.getSearchExpression().isEqual(f.getSearchExpression()) &&
                    this.comparer.equals(f.comparer) &&
                    this.convertUntypedToOther == f.convertUntypedToOther;
        } else {
            return false;
        }
    }


    public int computeHashCode() {
        // Because + binds more tightly than ^, the constant string hash is added to the base hash
        // only, before the XOR with the other two.
        return "IndexedFilterExpression".hashCode() +
                getBaseExpression().hashCode() ^ getUseExpression().hashCode() ^ getSearchExpression().hashCode();
    }


    /**
     * Get an iterator over all the items selected by the filter
     *
     * @param context the XPath dynamic context
     * @return the iterator over the items selected by the filter
     * @throws net.sf.saxon.trans.XPathException
     *          if any error occurs
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SearchableValue indexedValue;
        Expression base = getBaseExpression();
        if (base instanceof VariableReference) {
            Sequence sb = ((VariableReference) base).evaluateVariable(context);
            // An empty variable gives an empty result straight away, without building a searchable
            // value or evaluating the search term.
            if (sb instanceof EmptySequence) {
                return EmptyIterator.emptyIterator();
            }
            if (sb instanceof SearchableValue) {
                indexedValue = (SearchableValue) sb;
            } else {
                // the value of the variable has not yet been made searchable
                indexedValue = SearchableValue.makeSearchableValue(sb.iterate());
                // store the searchable value back in the variable for later uses
                Binding binding = ((VariableReference) base).getBinding();
                if (binding instanceof LocalBinding) {
                    context.setLocalVariable(((LocalBinding)binding).getLocalSlotNumber(), indexedValue);
                } else if (binding instanceof GlobalVariable) {
                    context.getController().getBindery(((GlobalVariable) binding).getPackageData()).setGlobalVariable((GlobalVariable)binding, indexedValue);
                }
            }
        } else {
            indexedValue = SearchableValue.makeSearchableValue(base.iterate(context));
        }
        // An empty base ends the evaluation before the search term is evaluated.
        if (indexedValue.getLength() == 0) {
            return EmptyIterator.emptyIterator();
        }
        // The comparer is bound to the dynamic context first, so any context-dependent setup it
        // needs is available during the lookup.
        AtomicComparer comparer = this.comparer.provideContext(context);
        SequenceIterator values = getSearchExpression().iterate(context);

        return indexedValue.findItems(getUseExpression(), values, convertUntypedToOther, false, comparer, context);
    }


    public int computeDependencies() {
        // The base and the search term are evaluated in the outer context, so all their
        // dependencies count.
        int b = getBaseExpression().getDependencies() | getSearchExpression().getDependencies();
        int f = getUseExpression().getDependencies();
        // the use expression's dependencies on its focus are not dependencies of this expression
        return b | (f & 0x3e1);
    }

    @Override
    public String getExpressionName() {
        return "indexedFilter";
    }

    public void export(ExpressionPresenter out) throws XPathException {
        // The element name differs from the expression name above; export writes "indexedFilter2"
        // while getExpressionName reports "indexedFilter".
        out.startElement("indexedFilter2", this);
        out.emitAttribute("comp", comparer.save());
        if (convertUntypedToOther) {
            out.emitAttribute("flags", "u");
        }
        out.setChildRole("base");
        getBaseExpression().export(out);
        out.setChildRole("use");
        getUseExpression().export(out);
        out.setChildRole("search");
        getSearchExpression().export(out);
        out.endElement();
    }

    public String toShortString() {
        return getBaseExpression().toShortString()
                + "[(:indexed:)"
                + getUseExpression().toShortString()
                + "="
                + getSearchExpression().toShortString()
                + "]";
    }

}
