// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.ItemType;

// The static context of the XPath expressions in the attributes of one stylesheet element.
public class ExpressionContext implements StaticContext {

    private final StyleElement element;

    public ExpressionContext(StyleElement element) {
        this.element = element;
    }

    @Override
    public Configuration getConfiguration() {
        return element.getConfiguration();
    }

    @Override
    public PackageData getPackageData() {
        return element.getPackageData();
    }

    @Override
    public RetainedStaticContext makeRetainedStaticContext() {
        return new RetainedStaticContext(getConfiguration(), getPackageData(), element.getAllNamespaces(),
                                         element.getBaseURI(), getDefaultCollationName(), false);
    }

    @Override
    public XPathContext makeEarlyEvaluationContext() {
        return new EarlyEvaluationContext(getConfiguration());
    }

    @Override
    public NamespaceResolver getNamespaceResolver() {
        return element.getAllNamespaces();
    }

    @Override
    public String getDefaultCollationName() {
        // Always the codepoint collation here; the engine takes the default-collation attribute in
        // scope.
        return "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    }

    @Override
    public String getDefaultElementNamespace() {
        return element.getDefaultXPathNamespace();
    }

    @Override
    public ItemType resolveTypeAlias(StructuredQName typeName) {
        return getPackageData().obtainTypeAliasManager().getItemType(typeName);
    }

    public void issueWarning(String message, Location locator) {
        element.getCompilation().reportError(
                new XmlProcessingIncident(message, "SXWN9000", locator == null ? element : locator).asWarning());
    }
}
