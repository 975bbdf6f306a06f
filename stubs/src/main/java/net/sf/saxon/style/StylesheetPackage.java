// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

// A compiled XSLT package: its components by name, and its package-wide settings (in the
// stand-in nothing fills them: the compiler that would is not here).
public class StylesheetPackage extends PackageData {

    private final Map<SymbolicName, Component> componentIndex = new HashMap<>();
    private final Map<StructuredQName, Properties> namedOutputProperties = new HashMap<>();
    private final Set<String> schemaNamespaces = new HashSet<>();
    private final SpaceStrippingRule stripperRules = NoElementsSpaceStrippingRule.getInstance();
    private final boolean stripsTypeAnnotations = false;

    public StylesheetPackage(Configuration config) {
        super(config);
    }

    // The component with this name, or null.
    public Component getComponent(SymbolicName name) {
        return componentIndex.get(name);
    }

    // The namespaces of the schemas that the package imports.
    public Set<String> getSchemaNamespaces() {
        return schemaNamespaces;
    }

    // The serialization properties of the named xsl:output declaration, or null if there is none.
    public Properties getNamedOutputProperties(StructuredQName name) {
        return namedOutputProperties.get(name);
    }

    // The whitespace-stripping rules of xsl:strip-space / xsl:preserve-space.
    public SpaceStrippingRule getSpaceStrippingRule() {
        return stripperRules;
    }

    // True if input-type-annotations="strip" applies.
    public boolean isStripsTypeAnnotations() {
        return stripsTypeAnnotations;
    }
}
