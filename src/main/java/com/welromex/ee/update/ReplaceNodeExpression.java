package com.welromex.ee.update;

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
 * The XQuery Update expression "replace node target with replacement". An attribute is replaced
 * by attributes only, any other node by nodes that are not attributes.
 */

public class ReplaceNodeExpression extends Expression {

    private final Operand targetOp;
    private final Operand replacementOp;
    private final int constructionMode;

    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode) {
        targetOp = new Operand(this, target, OperandRole.SAME_FOCUS_ACTION);
        replacementOp = new Operand(this, replacement, OperandRole.SAME_FOCUS_ACTION);
        this.constructionMode = constructionMode;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(targetOp, replacementOp);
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
        MutableNodeInfo target = PendingUpdateListImpl.singleTarget(targetOp.getChildExpression(), context, "XUTY0008");
        // A document node has no parent to receive a replacement.
        if (target.getNodeKind() == Type.DOCUMENT || target.getNodeKind() == Type.NAMESPACE) {
            throw new XPathException("A document or namespace node cannot be replaced", "XUTY0008");
        }
        // The replacement goes into the target's parent, so a parentless node cannot be replaced.
        if (target.getParent() == null) {
            throw new XPathException("The node to be replaced has no parent", "XUDY0009");
        }
        NodeInfo[] content = PendingUpdateListImpl.content(replacementOp.getChildExpression(), context);
        // Attributes must come first; an attribute after another node fails with XUTY0010.
        int atts = PendingUpdateListImpl.countAttributes(content, "XUTY0010");
        if (target.getNodeKind() == Type.ATTRIBUTE) {
            // Empty content passes both checks, so either kind of node can be replaced by nothing.
            if (atts != content.length) {
                throw new XPathException("An attribute can only be replaced by attributes", "XUTY0011");
            }
        } else if (atts > 0) {
            throw new XPathException("Only an attribute can be replaced by attributes", "XUTY0010");
        }
        ((PendingUpdateListImpl) pul).add(PendingUpdateListImpl.REPLACE_NODE, target, content, null, null, true);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ReplaceNodeExpression exp = new ReplaceNodeExpression(targetOp.getChildExpression().copy(rebindings),
                replacementOp.getChildExpression().copy(rebindings), constructionMode);
        exp.setRetainedStaticContext(getRetainedStaticContext());
        exp.setLocation(getLocation());
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "replaceNode";
    }
}
