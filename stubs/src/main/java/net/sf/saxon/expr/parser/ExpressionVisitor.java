// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.s9api.Location;

/** Carries the static context and settings through the type-check and optimize passes. */
public class ExpressionVisitor {

    private final Configuration config;
    private StaticContext staticContext;
    private boolean suppressWarnings = false;
    private String targetEdition;

    public ExpressionVisitor(Configuration config) {
        this.config = config;
        this.targetEdition = config.getEditionCode();
    }

    public static ExpressionVisitor make(StaticContext env) {
        ExpressionVisitor visitor = new ExpressionVisitor(env.getConfiguration());
        visitor.staticContext = env;
        return visitor;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public String getTargetEdition() {
        return targetEdition;
    }

    /** The stand-in never compiles for streaming, so expressions are not optimized for it. */
    public boolean isOptimizeForStreaming() {
        return false;
    }

    public boolean isSuppressWarnings() {
        return suppressWarnings;
    }

    public void setSuppressWarnings(boolean suppress) {
        this.suppressWarnings = suppress;
    }

    public void issueWarning(String message, Location locator) {
        if (!suppressWarnings) {
            String where = locator == null || locator.getLineNumber() < 0 ? "" : " (line " + locator.getLineNumber()
                    + (locator.getSystemId() == null ? "" : " of " + locator.getSystemId()) + ")";
            config.getLogger().warning(message + where);
        }
    }
}
