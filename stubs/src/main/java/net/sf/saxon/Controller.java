// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;

import javax.xml.transform.URIResolver;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Runs one execution of a compiled stylesheet or query, and holds its dynamic state. */
public class Controller {

    private final Configuration config;
    private final Executable executable;
    private ErrorReporter errorReporter;
    private TraceListener traceListener;
    private Logger traceFunctionDestination;
    private URIResolver standardURIResolver;
    private String baseOutputURI;
    private final Map<PackageData, Bindery> binderies = new HashMap<>();

    public Controller(Configuration config) {
        this(config, new Executable(config));
    }

    public Controller(Configuration config, Executable executable) {
        this.config = config;
        this.executable = executable;
        this.traceFunctionDestination = config.getLogger();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public Executable getExecutable() {
        return executable;
    }

    public ErrorReporter getErrorReporter() {
        if (errorReporter == null) {
            errorReporter = config.makeErrorReporter();
        }
        return errorReporter;
    }

    public void setErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    public TraceListener getTraceListener() {
        return traceListener;
    }

    /**
     * Nothing in this stub ever sets the trace listener, so this always returns false. The
     * engine's own class lets a caller attach a listener, after which it reports true.
     */
    public boolean isTracing() {
        return traceListener != null;
    }

    public Logger getTraceFunctionDestination() {
        return traceFunctionDestination;
    }

    public URIResolver getStandardURIResolver() {
        return standardURIResolver;
    }

    public void setStandardURIResolver(URIResolver resolver) {
        this.standardURIResolver = resolver;
    }

    public String getBaseOutputURI() {
        return baseOutputURI;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setController(this);
        pipe.setErrorReporter(getErrorReporter());
        if (standardURIResolver != null) {
            pipe.setURIResolver(standardURIResolver);
        }
        return pipe;
    }

    public Builder makeBuilder() {
        TinyBuilder builder = new TinyBuilder(makePipelineConfiguration());
        builder.setTiming(config.isTiming());
        return builder;
    }

    public SequenceCollector allocateSequenceOutputter() {
        return new SequenceCollector(makePipelineConfiguration());
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }

    public Bindery getBindery(PackageData packageData) {
        return binderies.computeIfAbsent(packageData, p -> new Bindery());
    }

    public Function<SequenceIterator, FocusTrackingIterator> getFocusTrackerFactory(boolean multithreaded) {
        return config.getFocusTrackerFactory(executable, multithreaded);
    }
}
