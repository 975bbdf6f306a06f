package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

/**
 * A schema (a collection of schema components) all of whose components belong to a single target
 * namespace: the components defined in one schema document together with those it includes, or
 * the components built in for one namespace.
 */

public class SingleNamespaceSchema extends PreparedSchema {

    /**
     * "" stands for no namespace; the setter allows the value to change after construction.
     */
    private String targetNamespace;

    /**
     * Create a schema for a given target namespace
     * @param config the configuration
     * @param targetNamespace the target namespace; "" for no namespace
     */

    public SingleNamespaceSchema(EnterpriseConfiguration config, String targetNamespace) {
        super(config);
        this.targetNamespace = targetNamespace;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }
}
