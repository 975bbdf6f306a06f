// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ComponentInvocation;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Action;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/** Loads a compiled (exported) package: each element of the export names the loader for its expression. */
public class PackageLoaderHE {

    @FunctionalInterface
    public interface ExpressionLoader {
        Expression loadFrom(PackageLoaderHE loader, NodeInfo element) throws XPathException;
    }

    protected static final Map<String, ExpressionLoader> eMap = new HashMap<>(200);

    private final Configuration config;
    public final Stack<StylesheetPackage> packStack = new Stack<>();
    public final Stack<LocalBinding> localBindings = new Stack<>();
    public final List<Action> completionActions = new ArrayList<>();

    public PackageLoaderHE(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public StylesheetPackage getPackage() {
        return packStack.peek();
    }

    public void needsPELicense(String name) {
        config.checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, name, -1);
    }

    public StructuredQName getQNameAttribute(NodeInfo element, String localName) {
        String val = element.getAttributeValue("", localName);
        return val == null ? null : StructuredQName.fromEQName(val);
    }

    public int getIntegerAttribute(NodeInfo element, String localName) throws XPathException {
        String val = element.getAttributeValue("", localName);
        if (val == null) {
            throw new XPathException("Missing attribute " + localName + " on " + element.getDisplayName());
        }
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            throw new XPathException("Invalid integer in attribute " + localName + ": " + val);
        }
    }

    /**
     * This stub always throws UnsupportedOperationException, unlike the engine, whose method
     * parses the attribute's alpha code into a SequenceType.
     */
    public SequenceType parseAlphaCode(NodeInfo element, String localName) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    private List<NodeInfo> childElements(NodeInfo element) {
        List<NodeInfo> list = new ArrayList<>();
        AxisIterator iter = element.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            if (child.getNodeKind() == Type.ELEMENT) {
                list.add(child);
            }
        }
        return list;
    }

    public Expression loadExpression(NodeInfo element) throws XPathException {
        ExpressionLoader loader = eMap.get(element.getLocalPart());
        if (loader == null) {
            throw new XPathException("Unknown expression in export file: " + element.getDisplayName());
        }
        return loader.loadFrom(this, element);
    }

    public Expression getFirstChildExpression(NodeInfo element) throws XPathException {
        List<NodeInfo> children = childElements(element);
        return children.isEmpty() ? null : loadExpression(children.get(0));
    }

    public Expression getSecondChildExpression(NodeInfo element) throws XPathException {
        List<NodeInfo> children = childElements(element);
        return children.size() < 2 ? null : loadExpression(children.get(1));
    }

    public Expression getExpressionWithRole(NodeInfo element, String role) throws XPathException {
        for (NodeInfo child : childElements(element)) {
            if (role.equals(child.getAttributeValue("", "role"))) {
                return loadExpression(child);
            }
        }
        return null;
    }

    public static Expression[] getChildExpressionArray(PackageLoaderHE loader, NodeInfo element) throws XPathException {
        List<NodeInfo> children = loader.childElements(element);
        Expression[] args = new Expression[children.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = loader.loadExpression(children.get(i));
        }
        return args;
    }

    protected void readSchemaNamespaces(NodeInfo packageElement) throws XPathException {
    }

    protected UserFunction makeFunction(String flags) {
        return new UserFunction();
    }

    /**
     * This stub always throws UnsupportedOperationException, unlike the engine, whose method binds
     * the component reference against the package.
     */
    protected boolean processComponentReference(StylesheetPackage pack, ComponentInvocation call) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
