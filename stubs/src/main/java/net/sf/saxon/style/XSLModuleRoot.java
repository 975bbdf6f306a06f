// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

// The root element of a stylesheet module (xsl:stylesheet, xsl:transform or xsl:package).
public class XSLModuleRoot extends StyleElement {
}
