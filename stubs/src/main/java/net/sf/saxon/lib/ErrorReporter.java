// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.s9api.XmlProcessingError;

@FunctionalInterface
public interface ErrorReporter {

    void report(XmlProcessingError error);
}
