// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.s9api;

import net.sf.saxon.Configuration;

// The entry point of the API: a processor wraps a configuration.
public class Processor {

    private final Configuration config;

    public Processor(Configuration config) {
        this.config = config;
    }
}
