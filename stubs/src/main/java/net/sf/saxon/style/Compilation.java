// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;

import javax.xml.transform.Source;

// One run of the XSLT compiler: its configuration, options and state.
public class Compilation {

    private final Configuration config;
    private final CompilerInfo compilerInfo;
    private final StylesheetPackage stylesheetPackage;
    private boolean fallbackToNonStreaming = false;

    public Compilation(Configuration config, CompilerInfo info) {
        this.config = config;
        this.compilerInfo = info;
        this.stylesheetPackage = new StylesheetPackage(config);
    }

    // Compiles a stylesheet that is a single package. The XSLT compiler is not in the stand-in.
    public static PreparedStylesheet compileSingletonPackage(Configuration config, CompilerInfo compilerInfo, Source source)
            throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    // The package being compiled.
    public StylesheetPackage getPackageData() {
        return stylesheetPackage;
    }

    // Reports a static error or warning to the compilation's error reporter.
    public void reportError(XmlProcessingError error) {
        // Unlike the engine, no error count is kept: reporting changes no state of the
        // compilation.
        ErrorReporter reporter = compilerInfo == null ? null : compilerInfo.getErrorReporter();
        if (reporter == null) {
            reporter = config.makeErrorReporter();
        }
        reporter.report(error);
    }

    // Says that streamable constructs that fail the streamability rules are compiled unstreamed.
    public void setFallbackToNonStreaming(boolean fallback) {
        fallbackToNonStreaming = fallback;
    }
}
