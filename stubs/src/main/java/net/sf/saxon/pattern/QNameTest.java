// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.om.StructuredQName;

/** A test on a QName, as used by the error codes named in xsl:catch. */
public interface QNameTest {

    boolean matches(StructuredQName qname);
}
