package com.welromex.ee.schema;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;

/**
 * The common part of the selector and the fields of an identity constraint: the XPath
 * expression as written, its static context (namespace bindings and default namespace), and its
 * compiled forms, a pattern used to select nodes while streaming and an expression used for
 * type checking.
 */

public abstract class FieldOrSelector extends SchemaStructure {

    /**
     * Fixed at construction; the compiled pattern and expression below stay null until a setter
     * supplies them.
     */
    private final String xpath;
    private Pattern selection;
    private Expression selectExpression;
    /**
     * The namespace bindings and the default namespace together give the static context needed to
     * interpret the XPath as it was written.
     */
    private NamespaceResolver namespaceContext;
    private String xpathDefaultNamespace;

    protected FieldOrSelector(String xpath) {
        this.xpath = xpath;
    }

    /**
     * Get the XPath expression as written in the schema
     * @return the XPath expression
     */

    public String getXPath() {
        return xpath;
    }

    public Pattern getSelection() {
        return selection;
    }

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public Expression getSelectExpression() {
        return selectExpression;
    }

    public void setSelectExpression(Expression selectExpression) {
        this.selectExpression = selectExpression;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setNamespaceContext(NamespaceResolver namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    public void setXPathDefaultNamespace(String xpathDefaultNamespace) {
        this.xpathDefaultNamespace = xpathDefaultNamespace;
    }
}
