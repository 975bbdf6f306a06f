package com.welromex.ee.update;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The XQuery Update expression "insert node(s) source (as first | as last)? into | before | after
 * target". The position is a token code: 116 as first into, 117 as last into, 118 after,
 * 119 before, 120 into.
 */

public class InsertExpression extends Expression {

    /**
     * constructionMode and preserve are not read in evaluation; copy passes them on unchanged.
     */
    private final Operand sourceOp;
    private final Operand targetOp;
    private final int position;
    private final int constructionMode;
    private final boolean inherit;
    private final boolean preserve;

    public InsertExpression(Expression source, Expression target, int position,
                            int constructionMode, boolean inherit, boolean preserve) {
        sourceOp = new Operand(this, source, OperandRole.SAME_FOCUS_ACTION);
        targetOp = new Operand(this, target, OperandRole.SAME_FOCUS_ACTION);
        this.position = position;
        this.constructionMode = constructionMode;
        this.inherit = inherit;
        this.preserve = preserve;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(sourceOp, targetOp);
    }

    @Override
    public boolean isUpdatingExpression() {
        return true;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO;
    }

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        PendingUpdateListImpl list = (PendingUpdateListImpl) pul;
        // Document nodes are flattened to their children, and adjacent atomic values are joined
        // into one text node before the content is split.
        NodeInfo[] content = PendingUpdateListImpl.content(sourceOp.getChildExpression(), context);
        // Attributes must lead the content, and an attribute after another node fails with
        // XUTY0004. For [@a, @b, <x/>], atts is 2, attributes holds @a and @b, and others holds
        // <x/>.
        int atts = PendingUpdateListImpl.countAttributes(content, "XUTY0004");
        NodeInfo[] attributes = Arrays.copyOfRange(content, 0, atts);
        NodeInfo[] others = Arrays.copyOfRange(content, atts, content.length);
        // Codes 118 and 119 (after, before) place nodes beside the target. The other codes place
        // them inside it. A bad target count is reported with a different code for each group.
        boolean sibling = position == 118 || position == 119;
        MutableNodeInfo target = PendingUpdateListImpl.singleTarget(targetOp.getChildExpression(), context,
                sibling ? "XUTY0006" : "XUTY0005");
        int kind = target.getNodeKind();
        MutableNodeInfo attributeOwner;
        if (sibling) {
            if (kind == Type.ATTRIBUTE || kind == Type.DOCUMENT || kind == Type.NAMESPACE) {
                throw new XPathException("The target of insert before/after must be an element, text, comment or processing instruction", "XUTY0006");
            }
            // A sibling insert needs a parent to receive both the nodes and any attributes.
            if (target.getParent() == null) {
                throw new XPathException("The target of insert before/after has no parent", "XUDY0029");
            }
            // For before/after, attributes go onto the target's parent, not onto the target.
            attributeOwner = PendingUpdateListImpl.mutable(target.getParent());
            // A parent is either an element or a document node, so this rejects attributes
            // inserted beside a top-level node of a document.
            if (atts > 0 && attributeOwner.getNodeKind() != Type.ELEMENT) {
                throw new XPathException("Attributes cannot be inserted as children of a document node", "XUDY0030");
            }
        } else {
            if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
                throw new XPathException("The target of insert into must be an element or document node", "XUTY0005");
            }
            if (atts > 0 && kind != Type.ELEMENT) {
                throw new XPathException("Attributes cannot be inserted into a document node", "XUTY0022");
            }
            attributeOwner = target;
        }
        // Attributes and other nodes are queued as separate primitives. apply runs them by stage,
        // not in the order they are added here.
        if (atts > 0) {
            list.add(PendingUpdateListImpl.INSERT_ATTRIBUTES, attributeOwner, attributes, null, null, inherit);
        }
        if (others.length > 0) {
            int primitive;
            switch (position) {
                case 116:
                    primitive = PendingUpdateListImpl.INSERT_FIRST;
                    break;
                case 117:
                    primitive = PendingUpdateListImpl.INSERT_LAST;
                    break;
                case 118:
                    primitive = PendingUpdateListImpl.INSERT_AFTER;
                    break;
                case 119:
                    primitive = PendingUpdateListImpl.INSERT_BEFORE;
                    break;
                // Code 120 and any unrecognised code insert into the target. INSERT_INTO runs in
                // the first stage, before the first/last/before/after inserts.
                default:
                    primitive = PendingUpdateListImpl.INSERT_INTO;
                    break;
            }
            list.add(primitive, target, others, null, null, inherit);
        }
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        InsertExpression exp = new InsertExpression(sourceOp.getChildExpression().copy(rebindings),
                targetOp.getChildExpression().copy(rebindings), position, constructionMode, inherit, preserve);
        exp.setRetainedStaticContext(getRetainedStaticContext());
        exp.setLocation(getLocation());
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "insert";
    }
}
