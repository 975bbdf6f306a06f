// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.s9api.HostLanguage;

import javax.xml.transform.URIResolver;
import java.util.HashMap;
import java.util.Map;

public class PipelineConfiguration {

    private Configuration config;
    private ErrorReporter errorReporter;
    private URIResolver uriResolver;
    private SchemaURIResolver schemaURIResolver;
    private ParseOptions parseOptions;
    private HostLanguage hostLanguage = HostLanguage.XSLT;
    private Controller controller;
    private XPathContext context;
    private boolean recoverFromValidationErrors;
    private Map<String, Object> components;

    public PipelineConfiguration(Configuration config) {
        this.config = config;
        this.parseOptions = new ParseOptions();
    }

    public PipelineConfiguration(PipelineConfiguration p) {
        this.config = p.config;
        this.errorReporter = p.errorReporter;
        this.uriResolver = p.uriResolver;
        this.schemaURIResolver = p.schemaURIResolver;
        this.parseOptions = new ParseOptions(p.parseOptions);
        this.hostLanguage = p.hostLanguage;
        this.controller = p.controller;
        this.context = p.context;
        this.recoverFromValidationErrors = p.recoverFromValidationErrors;
        if (p.components != null) {
            this.components = new HashMap<>(p.components);
        }
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public void setErrorReporter(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    public void setURIResolver(URIResolver uriResolver) {
        this.uriResolver = uriResolver;
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        this.schemaURIResolver = resolver;
    }

    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    public void setParseOptions(ParseOptions options) {
        this.parseOptions = options;
    }

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(HostLanguage language) {
        this.hostLanguage = language;
    }

    public boolean isXSLT() {
        return hostLanguage == HostLanguage.XSLT;
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public boolean isRecoverFromValidationErrors() {
        return recoverFromValidationErrors;
    }

    public void setRecoverFromValidationErrors(boolean recover) {
        this.recoverFromValidationErrors = recover;
    }

    public void setComponent(String name, Object value) {
        if (components == null) {
            components = new HashMap<>();
        }
        components.put(name, value);
    }

    public Object getComponent(String name) {
        return components == null ? null : components.get(name);
    }
}
