package com.welromex.xsltextn.instruct;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * The compiled form of the saxon:deep-update instruction. The root expression gives a tree of
 * maps and arrays; the select expression, evaluated with the root as context item, chooses maps
 * and arrays within that tree; the action, evaluated with each chosen item as context item, gives
 * its replacement. The result is a copy of the root in which each chosen item is replaced; the
 * original tree is unchanged.
 */
public class DeepUpdate extends Expression {

    private final Operand rootOp;
    private final Operand selectOp;
    private final Operand actionOp;

    /**
     * Create a saxon:deep-update instruction
     *
     * @param root   the expression giving the map or array to be updated
     * @param select the expression choosing the maps and arrays to be replaced
     * @param action the expression giving the replacement of each chosen item
     */
    public DeepUpdate(Expression root, Expression select, Expression action) {
        rootOp = new Operand(this, root, OperandRole.FOCUS_CONTROLLING_SELECT);
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLED_ACTION);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(rootOp, selectOp, actionOp);
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        Item root = rootOp.getChildExpression().evaluateItem(context);
        // An empty root gives an empty result, and neither select nor action is evaluated.
        if (root == null) {
            return null;
        }
        // The chosen items are recognised by identity as the tree is rebuilt.
        Map<Item, Boolean> selected = new IdentityHashMap<>();
        // The select is evaluated once, before any replacement, with the root as context item at
        // position 1.
        SequenceIterator iter = selectOp.getChildExpression().iterate(focusOn(context, root));
        Item item;
        while ((item = iter.next()) != null) {
            selected.put(item, Boolean.TRUE);
        }
        return (Item) update(root, selected, context);
    }

    private XPathContextMinor focusOn(XPathContext context, Item item) throws XPathException {
        XPathContextMinor c = context.newMinorContext();
        // Calling next() moves the focus onto the item; without it no context item would be set.
        c.trackFocus(SingletonIterator.makeIterator(item)).next();
        return c;
    }

    /**
     * Rebuild a value, replacing each chosen item by the result of the action and copying the maps
     * and arrays that contain one.
     */
    private GroundedValue update(GroundedValue value, Map<Item, Boolean> selected, XPathContext context) throws XPathException {
        // A value of any other length, including zero, is handled item by item and the results are
        // joined in order. Example: two maps give a sequence of the two rebuilt maps; an empty
        // value gives an empty sequence.
        if (value.getLength() != 1) {
            List<Item> items = new ArrayList<>();
            for (Item item : value.asIterable()) {
                for (Item part : update(item, selected, context).asIterable()) {
                    items.add(part);
                }
            }
            return new SequenceExtent(items);
        }
        Item item = value.head();
        if (selected.containsKey(item)) {
            // The replacement is not searched again, so chosen items inside the action's result
            // are left as they are.
            return actionOp.getChildExpression().iterate(focusOn(context, item)).materialize();
        } else if (item instanceof MapItem) {
            // Every map and array is rebuilt, whether or not it holds a chosen item; keys are kept
            // and only the values are updated.
            HashTrieMap result = new HashTrieMap();
            for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                result.initialPut(pair.key, update(pair.value, selected, context));
            }
            return result;
        } else if (item instanceof ArrayItem) {
            List<GroundedValue> members = new ArrayList<>();
            for (GroundedValue member : ((ArrayItem) item).members()) {
                members.add(update(member, selected, context));
            }
            return new SimpleArrayItem(members);
        } else {
            // Any other item is returned unchanged.
            return item;
        }
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        DeepUpdate d = new DeepUpdate(rootOp.getChildExpression().copy(rebindings),
                                      selectOp.getChildExpression().copy(rebindings),
                                      actionOp.getChildExpression().copy(rebindings));
        d.setLocation(getLocation());
        return d;
    }

    @Override
    public String getExpressionName() {
        return "deepUpdate";
    }

    /**
     * Export the three operands under the roles by which the package loader reads them back.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("deepUpdate", this);
        out.setChildRole("root");
        rootOp.getChildExpression().export(out);
        out.setChildRole("select");
        selectOp.getChildExpression().export(out);
        out.setChildRole("action");
        actionOp.getChildExpression().export(out);
        out.endElement();
    }
}
