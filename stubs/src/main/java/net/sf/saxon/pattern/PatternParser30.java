// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.parser.XPathParser;

/** The parser for XSLT 3.0 patterns. */
public class PatternParser30 extends XPathParser {
}
