package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * The XQuery Update expression "rename node target as newName". The new name is an xs:QName, or a
 * string taken as a lexical QName resolved against the static namespaces (the default element
 * namespace applying to elements); a processing instruction takes an NCName.
 */

public class RenameExpression extends Expression {

    private final Operand targetOp;
    private final Operand nameOp;
    private final NamespaceResolver resolver;
    private final String defaultElementNamespace;

    public RenameExpression(Expression target, Expression newName, NamespaceResolver resolver,
                            String defaultElementNamespace) {
        targetOp = new Operand(this, target, OperandRole.SAME_FOCUS_ACTION);
        nameOp = new Operand(this, newName, OperandRole.SAME_FOCUS_ACTION);
        this.resolver = resolver;
        this.defaultElementNamespace = defaultElementNamespace;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(targetOp, nameOp);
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
        // An empty, atomic or multiple target fails with XUTY0012, and so does a node of the wrong
        // kind.
        MutableNodeInfo target = PendingUpdateListImpl.singleTarget(targetOp.getChildExpression(), context, "XUTY0012");
        int kind = target.getNodeKind();
        if (kind != Type.ELEMENT && kind != Type.ATTRIBUTE && kind != Type.PROCESSING_INSTRUCTION) {
            throw new XPathException("Only an element, attribute or processing instruction can be renamed", "XUTY0012");
        }
        // Only a single item is taken, and the empty sequence is reported here as a type error.
        Item item = nameOp.getChildExpression().evaluateItem(context);
        if (item == null) {
            throw new XPathException("The new name of a rename expression is empty", "XPTY0004");
        }
        // Only the first atomic value of the item is used.
        AtomicValue value = item.atomize().head();
        StructuredQName name;
        // An xs:QName is used as it is, with no check against the node kind.
        if (value instanceof QualifiedNameValue) {
            name = ((QualifiedNameValue) value).getStructuredQName();
        } else {
            // Surrounding whitespace is trimmed before the name is checked.
            String lexical = value.getStringValue().trim();
            if (kind == Type.PROCESSING_INSTRUCTION) {
                if (!NameChecker.isValidNCName(lexical)) {
                    throw new XPathException("Invalid name for a processing instruction: " + lexical, "XQDY0041");
                }
                // A processing instruction name has no prefix and no namespace.
                name = new StructuredQName("", "", lexical);
            } else {
                try {
                    // An unprefixed element name takes the default element namespace, while an
                    // unprefixed attribute name is in no namespace.
                    name = new QNameParser(resolver).parse(lexical, kind == Type.ELEMENT ? defaultElementNamespace : "");
                } catch (XPathException e) {
                    throw new XPathException("Invalid new name " + lexical + ": " + e.getMessage(), "XQDY0074");
                }
            }
        }
        ((PendingUpdateListImpl) pul).add(PendingUpdateListImpl.RENAME, target, null,
                new FingerprintedQName(name, context.getConfiguration().getNamePool()), null, false);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        RenameExpression exp = new RenameExpression(targetOp.getChildExpression().copy(rebindings),
                nameOp.getChildExpression().copy(rebindings), resolver, defaultElementNamespace);
        exp.setRetainedStaticContext(getRetainedStaticContext());
        exp.setLocation(getLocation());
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "rename";
    }
}
