package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ConditionalInstruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TailCallReturner;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * A SwitchExpression is a conditional expression implemented using a hash map to identify the
 * action to be evaluated. The subject of comparison is a single atomic value; its comparison key
 * is looked up in a map from the keys of the case values to the corresponding actions, and if
 * there is no match the default action is evaluated.
 */

public class SwitchExpression extends Expression
        implements TailCallReturner, ConditionalInstruction {

    private Operand subjectOp;
    private List<Operand> actions;
    /**
     * Several keys may map to the same action index when case values share an action, so each
     * action expression is stored only once.
     */
    private Map<AtomicMatchKey, Integer> map;
    /**
     * This keeps the first case value seen for each key, so that export can write out a literal
     * value rather than the internal match key.
     */
    private Map<AtomicMatchKey, AtomicValue> originalValues;
    private Operand defaultActionOp;
    private StringCollator collation;
    private boolean isInstruction;

    /**
     * The subject must be exactly one atomic value.
     */
    public final static OperandRole SUBJECT = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_ATOMIC);

    /**
     * Create a SwitchExpression
     *
     * @param switchCaseInfo defines the subject of comparison and the value/action pairs
     */

    public SwitchExpression(SwitchCaseInfo switchCaseInfo) {
        originalValues = switchCaseInfo.originalValues;
        subjectOp = new Operand(this, switchCaseInfo.commonlhs, SUBJECT);
        map = new HashMap<>(switchCaseInfo.index.size());
        actions = new ArrayList<>(switchCaseInfo.index.size());
        for (Map.Entry<AtomicMatchKey, Expression> entry : switchCaseInfo.index.entrySet()) {
            AtomicMatchKey key = entry.getKey();
            Expression action = entry.getValue();
            // Actions are compared by identity, so only the very same expression object is shared;
            // two equal but separate expressions get separate slots.
            int actionNumber = -1;
            for (int i=0; i<actions.size(); i++) {
                if (actions.get(i).getChildExpression() == action) {
                    actionNumber = i;
                }
            }
            if (actionNumber == -1) {
                actionNumber = actions.size();
                actions.add(new Operand(this, action, Choose.CHOICE_ACTION));
            }
            map.put(entry.getKey(), actionNumber);
        }
        // The default action is always present and is evaluated when the subject is empty or its
        // key is not in the map.
        defaultActionOp = new Operand(this, switchCaseInfo.defaultAction, Choose.CHOICE_ACTION);

        collation = switchCaseInfo.collation;
    }

    /**
     * Private constructor used by copy() method
     */

    private SwitchExpression(Expression commonlhs, Map<AtomicMatchKey, Integer> cases, List<Operand> actions,
                             Expression otherwise, StringCollator collation) {
        subjectOp = new Operand(this, commonlhs, SUBJECT);
        // The map holds indexes into the action list, so each copy must keep its actions in the
        // same order as the original.
        map = new HashMap<>(cases);
        this.actions = new ArrayList<>(actions.size());
        for (Operand o : actions) {
            this.actions.add(new Operand(this, o.getChildExpression().copy(new RebindingMap()), OperandRole.SAME_FOCUS_ACTION));
        }
        defaultActionOp = new Operand(this, otherwise, OperandRole.SAME_FOCUS_ACTION);
        this.collation = collation;
    }

    public void setInstruction(boolean inst) {
        isInstruction = inst;
    }

    @Override
    public boolean isInstruction() {
        return isInstruction;
    }

    /**
     * Get the expression used as the subject of comparison
     *
     * @return the subject of comparison
     */

    public Expression getSubjectExpression() {
        return subjectOp.getChildExpression();
    }

    /**
     * Get the map from comparison keys to the indexes of the corresponding actions
     *
     * @return the map
     */

    public Map<AtomicMatchKey, Integer> getCaseMap() {
        return map;
    }

    /**
     * Get the "otherwise" expression (the one to be evaluated when no others match)
     *
     * @return the otherwise branch of the switch
     */

    public Expression getOtherwiseExpression() {
        return defaultActionOp.getChildExpression();
    }

    /**
     * Get the action operand at a given position in the list of actions
     *
     * @param index the index of the required action
     * @return the action operand at the given index
     */

    public Operand getAction(int index) {
        return actions.get(index);
    }

    /**
     * Get all the actions
     *
     * @return the action expressions
     */

    public List<Operand> getActions() {
        return actions;
    }

    /**
     * Get the default action operand
     *
     * @return the action to be evaluated if no other action is matched
     */

    public Operand getOtherwiseOperand() {
        return defaultActionOp;
    }

    /**
     * Get a list of all operands for this expression
     */

    @Override
    public Iterable<Operand> operands() {
        // The subject comes first, then the default action, and then the cased actions in index
        // order.
        List<Operand> list = new ArrayList<>();
        list.add(subjectOp);
        list.add(defaultActionOp);
        list.addAll(actions);
        return list;
    }

    /**
     * Get the collation
     *
     * @return the collator used for comparing strings
     */

    public StringCollator getCollation() {
        return collation;
    }

    /**
     * Determine the static cardinality
     */

    @Override
    protected int computeCardinality() {
        int card = getOtherwiseExpression().getCardinality();
        for (Operand action : actions) {
            card = Cardinality.union(card, action.getChildExpression().getCardinality());
            // no point looking further
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }



    /**
     * Say that common subexpressions must not be extracted from this expression
     *
     * @return false
     */

    @Override
    public boolean allowExtractingCommonSubexpressions() {
        // Each branch is evaluated only when it is chosen, so lifting a shared subexpression out
        // would evaluate it even on paths that never use it.
        return false;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings variables that need to be re-bound
     * @return the copy of the original expression
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The copied actions keep their order, so the shared case map still points to the right
        // branch.
        List<Operand> newActions = new ArrayList<>();
        for (Operand o : actions) {
            newActions.add(new Operand(this, o.getChildExpression().copy(rebindings), Choose.CHOICE_ACTION));
        }
        SwitchExpression s2 = new SwitchExpression(getSubjectExpression().copy(rebindings),
                map, newActions,
                getOtherwiseExpression().copy(rebindings),
                collation);
        // Original values are shared rather than copied, which is fine because they are only read.
        s2.originalValues = originalValues;
        return s2;
    }

    /**
     * Export the expression structure to the supplied presenter
     *
     * @param out the presenter used to display the structure
     */

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("switch", this);
        // The collation is written out only when it differs from the default codepoint collation.
        if (collation != CodepointCollator.getInstance()) {
            out.emitAttribute("coll", collation.getCollationURI());
        }
        out.setChildRole("value");
        getSubjectExpression().export(out);
        // One case element is written per key, so an action shared by several keys is exported
        // once for each of them.
        for (AtomicMatchKey key : map.keySet()) {
            out.startElement("case", this);
            Literal.exportAtomicValue(originalValues.get(key), out);
            int selection = map.get(key);
            actions.get(selection).getChildExpression().export(out);
            out.endElement();
        }
        out.setChildRole("default");
        getOtherwiseExpression().export(out);
        out.endElement();
    }

    /**
     * Get the item type of the result of the expression
     *
     * @return the common supertype of the item types of all the branches
     */

    @Override
    public ItemType getItemType() {

        ItemType type = getOtherwiseExpression().getItemType();
        Iterator<Operand> iter = actions.iterator();
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        while (iter.hasNext()) {
            Expression action = iter.next().getChildExpression();
            type = Type.getCommonSuperType(type, action.getItemType(), th);
        }
        return type;
    }

    /**
     * An implementation of Expression must provide at least one of the methods evaluateItem(), iterate(), or process().
     * This method indicates which of these methods is provided directly. The other methods will always be available
     * indirectly, using an implementation that relies on one of the other methods.
     *
     * @return the implementation method, for example {@link #ITERATE_METHOD} or {@link #EVALUATE_METHOD} or
     * {@link #PROCESS_METHOD}
     */

    @Override
    public int getImplementationMethod() {
        // All three evaluation modes are given directly, and each one picks the same branch in the
        // same way.
        return ITERATE_METHOD | PROCESS_METHOD | EVALUATE_METHOD;
    }

    @Override
    public Expression unordered(
            boolean retainAllNodes, boolean forStreaming) throws XPathException {
        for (Operand o : actions) {
            Expression e2 = o.getChildExpression().unordered(retainAllNodes, forStreaming);
            // The operand is replaced only when the result is a different expression.
            if (e2 != o.getChildExpression()) {
                o.setChildExpression(e2);
            }
        }
        defaultActionOp.setChildExpression(getOtherwiseExpression().unordered(retainAllNodes, forStreaming));
        return this;
    }

    /**
     * Evaluate as an item.
     */

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue)getSubjectExpression().evaluateItem(context);
        // An empty subject never matches any case, so the default action is evaluated.
        if (subjectValue == null) {
            return getOtherwiseExpression().evaluateItem(context);
        }
        // The key is built with the same collation used for the case keys, so string matches
        // follow the collation; the implicit timezone is needed for values without a timezone.
        AtomicMatchKey key = subjectValue.getXPathComparable(
                false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            return getOtherwiseExpression().evaluateItem(context);
        } else {
            return actions.get(selection).getChildExpression().evaluateItem(context);
        }
    }

    /**
     * Iterate over the values of the expression
     */

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue)getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return getOtherwiseExpression().iterate(context);
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(
                false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            return getOtherwiseExpression().iterate(context);
        } else {
            return actions.get(selection).getChildExpression().iterate(context);
        }
    }

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue)getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            getOtherwiseExpression().process(output, context);
            return;
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(
                false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            getOtherwiseExpression().process(output, context);
        } else {
            actions.get(selection).getChildExpression().process(output, context);
        }
    }

    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        // The chosen branch is run in tail position, so a tail call it returns is handed back to
        // the caller instead of being run here.
        AtomicValue subjectValue = (AtomicValue)getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return doTailCall(getOtherwiseExpression(), output, context);
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(
                false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            return doTailCall(getOtherwiseExpression(), output, context);
        } else {
            return doTailCall(actions.get(selection).getChildExpression(), output, context);
        }
    }

    private TailCall doTailCall(Expression o, Outputter output, XPathContext context) throws XPathException {
        if (o instanceof TailCallReturner) {
            return ((TailCallReturner)o).processLeavingTail(output, context);
        } else {
            o.process(output, context);
            // A null result means the branch ran fully and there is no pending tail call.
            return null;
        }
    }

    @Override
    public String getExpressionName() {
        return "switch";
    }

    /**
     * A helper class collecting the information needed to construct a switch expression
     */

    public static class SwitchCaseInfo {

        public HashMap<AtomicMatchKey, Expression> index = new HashMap<>();
        public HashMap<AtomicMatchKey, AtomicValue> originalValues = new HashMap<>();
        public Expression commonlhs = null;
        public BuiltInAtomicType commontype = null;
        public StringCollator collation = null;
        public List<AtomicValue> values = new ArrayList<>();
        public List<Expression> actions = new ArrayList<>();
        public Expression defaultAction = null;

        public boolean makeIndex() {
            // values and actions are parallel lists, so the action at each position belongs to the
            // value at the same position.
            for (int i = 0; i < values.size(); i++) {
                AtomicValue value = values.get(i);
                Expression action = actions.get(i);
                try {
                    AtomicMatchKey key = value.getXPathComparable(
                            false, collation, Integer.MAX_VALUE);
                    if (key == null) {
                        // A value that has no comparison key cannot be indexed, so the whole
                        // switch is refused.
                        return false;
                    }
                    // the first action for a given key wins
                    if (index.get(key) == null) {
                        index.put(key, action);
                        originalValues.put(key, value);
                    }
                } catch (NoDynamicContextException e) {
                    return false;
                }

            }
            return true;
        }

    }

    @Override
    public String getStreamerName() {
        return "SwitchExpression";
    }

}
