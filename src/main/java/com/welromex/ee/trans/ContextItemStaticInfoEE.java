package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;

/**
 * A ContextItemStaticInfoEE extends the static information about the context item with what
 * streamability analysis needs: the posture of the context item, the expression that sets it,
 * and the accumulator phase that applies.
 */

public class ContextItemStaticInfoEE extends ContextItemStaticInfo {

    /**
     * The default static context item: any item, possibly absent, grounded.
     */
    public static final ContextItemStaticInfoEE DEFAULT =
            new ContextItemStaticInfoEE(AnyItemType.getInstance(), true);

    /**
     * A context item that is known to be absent.
     */
    public static final ContextItemStaticInfoEE ABSENT =
            new ContextItemStaticInfoEE(ErrorType.getInstance(), true);

    /**
     * Grounded unless the three-argument constructor or setContextPostureStriding says otherwise.
     * The two-argument constructor, and so DEFAULT and ABSENT, leave it grounded.
     */
    private Posture contextItemPosture = Posture.GROUNDED;
    private Expression contextSettingExpression;
    /**
     * Null until setAccumulatorPhase is called; getAccumulatorPhase reports null as "no phase
     * established".
     */
    private AccumulatorFn.Phase accumulatorPhase;

    /**
     * Create a ContextItemStaticInfoEE with a grounded context posture
     *
     * @param itemType       the static type of the context item
     * @param maybeUndefined true if the context item might be absent
     */

    public ContextItemStaticInfoEE(ItemType itemType, boolean maybeUndefined) {
        super(itemType, maybeUndefined);
    }

    /**
     * Create a ContextItemStaticInfoEE with a given context posture
     *
     * @param itemType       the static type of the context item
     * @param maybeUndefined true if the context item might be absent
     * @param posture        the posture of the context item
     */

    public ContextItemStaticInfoEE(ItemType itemType, boolean maybeUndefined, Posture posture) {
        super(itemType, maybeUndefined);
        this.contextItemPosture = posture;
    }

    /**
     * Mark the context item as a streamed node (as for the body of a streamable template rule)
     */

    public void setContextPostureStriding() {
        // The setters change this object in place. Call them only on an instance made for one
        // context, never on the shared DEFAULT or ABSENT, whose change every user would see.
        contextItemPosture = Posture.STRIDING;
    }

    /**
     * Mark the context item as grounded (not a streamed node)
     */

    public void setContextPostureGrounded() {
        contextItemPosture = Posture.GROUNDED;
    }

    /**
     * Get the posture of the context item
     *
     * @return the context posture
     */

    public Posture getContextItemPosture() {
        return contextItemPosture;
    }

    /**
     * Record the expression that sets the context item, for example the select expression of
     * xsl:for-each
     *
     * @param exp the focus-setting expression
     */

    public void setContextSettingExpression(Expression exp) {
        contextSettingExpression = exp;
    }

    /**
     * Say that the context is that of an accumulator rule of a given phase: BEFORE for a rule
     * applied on the start tag, AFTER for one applied on the end tag
     *
     * @param phase the accumulator phase
     */

    public void setAccumulatorPhase(AccumulatorFn.Phase phase) {
        accumulatorPhase = phase;
    }

    /**
     * Get the accumulator phase that applies to the context
     *
     * @return BEFORE or AFTER, or null if no phase has been established
     */

    public AccumulatorFn.Phase getAccumulatorPhase() {
        return accumulatorPhase;
    }
}
