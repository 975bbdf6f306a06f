// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.lib.ErrorReporter;

import javax.xml.transform.URIResolver;

/** Options for compiling a stylesheet. */
public class CompilerInfo {

    private ErrorReporter errorReporter;
    private URIResolver uriResolver;
    private boolean generateByteCode;
    private String targetEdition;
    private boolean justInTimeCompilation;
    private net.sf.saxon.expr.parser.OptimizerOptions optimizerOptions;

    public CompilerInfo() {
    }

    /**
     * Only these six fields are copied, since the stub holds no others. Saxon's class carries many
     * more options.
     */
    public CompilerInfo(CompilerInfo info) {
        this.errorReporter = info.errorReporter;
        this.uriResolver = info.uriResolver;
        this.generateByteCode = info.generateByteCode;
        this.targetEdition = info.targetEdition;
        this.justInTimeCompilation = info.justInTimeCompilation;
        this.optimizerOptions = info.optimizerOptions;
    }

    public void setOptimizerOptions(net.sf.saxon.expr.parser.OptimizerOptions options) {
        this.optimizerOptions = options;
    }

    public net.sf.saxon.expr.parser.OptimizerOptions getOptimizerOptions() {
        return optimizerOptions;
    }

    public void setErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public void setURIResolver(URIResolver resolver) {
        this.uriResolver = resolver;
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    public void setGenerateByteCode(boolean generate) {
        this.generateByteCode = generate;
    }

    public boolean isGenerateByteCode() {
        return generateByteCode;
    }

    public void setTargetEdition(String edition) {
        this.targetEdition = edition;
    }

    public String getTargetEdition() {
        return targetEdition;
    }

    public void setJustInTimeCompilation(boolean jit) {
        this.justInTimeCompilation = jit;
    }

}
