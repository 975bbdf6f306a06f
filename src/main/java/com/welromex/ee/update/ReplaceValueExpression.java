package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The XQuery Update expression "replace value of node target with value". For an element the
 * content is replaced by a text node holding the value; for any other node the string value is
 * replaced.
 */

public class ReplaceValueExpression extends Expression {

    private final Operand targetOp;
    private final Operand replacementOp;

    public ReplaceValueExpression(Expression target, Expression replacement) {
        targetOp = new Operand(this, target, OperandRole.SAME_FOCUS_ACTION);
        replacementOp = new Operand(this, replacement, OperandRole.SAME_FOCUS_ACTION);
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
        // Value replacement uses the same target error code as node replacement.
        MutableNodeInfo target = PendingUpdateListImpl.singleTarget(targetOp.getChildExpression(), context, "XUTY0008");
        // Elements are queued as content replacements, applied in stage 4 after inserts and node
        // replacements. Other kinds are queued as value replacements, applied in stage 1.
        int kind = target.getNodeKind();
        if (kind == Type.DOCUMENT || kind == Type.NAMESPACE) {
            throw new XPathException("The value of a document or namespace node cannot be replaced", "XUTY0008");
        }
        // An empty sequence gives the empty string, which every node kind accepts.
        String value = PendingUpdateListImpl.stringValue(replacementOp.getChildExpression(), context);
        // A comment may hold neither "--" nor a trailing "-", since either would clash with the
        // closing delimiter.
        if (kind == Type.COMMENT && (value.contains("--") || value.endsWith("-"))) {
            throw new XPathException("Invalid value for a comment", "XQDY0072");
        }
        // A processing instruction value may not contain its own closing delimiter.
        if (kind == Type.PROCESSING_INSTRUCTION && value.contains("?>")) {
            throw new XPathException("Invalid value for a processing instruction", "XQDY0026");
        }
        ((PendingUpdateListImpl) pul).add(
                kind == Type.ELEMENT ? PendingUpdateListImpl.REPLACE_CONTENT : PendingUpdateListImpl.REPLACE_VALUE,
                target, null, null, value, false);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ReplaceValueExpression exp = new ReplaceValueExpression(targetOp.getChildExpression().copy(rebindings),
                replacementOp.getChildExpression().copy(rebindings));
        exp.setRetainedStaticContext(getRetainedStaticContext());
        exp.setLocation(getLocation());
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "replaceValue";
    }
}
