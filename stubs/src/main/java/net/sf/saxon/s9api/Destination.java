// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.s9api;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.SerializationProperties;

public interface Destination {

    Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) throws SaxonApiException;
}
