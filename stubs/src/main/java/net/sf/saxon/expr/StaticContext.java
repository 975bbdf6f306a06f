// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.type.ItemType;

// The static context in which an expression is compiled.
public interface StaticContext {

    Configuration getConfiguration();

    PackageData getPackageData();

    RetainedStaticContext makeRetainedStaticContext();

    XPathContext makeEarlyEvaluationContext();

    NamespaceResolver getNamespaceResolver();

    String getDefaultCollationName();

    String getDefaultElementNamespace();

    // The item type declared under a type alias, or null if there is none.
    ItemType resolveTypeAlias(StructuredQName typeName);

    default KeyManager getKeyManager() {
        return getPackageData().getKeyManager();
    }
}
