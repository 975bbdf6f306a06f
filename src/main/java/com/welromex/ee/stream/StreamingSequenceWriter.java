package com.welromex.ee.stream;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Special SequenceWriter that takes the items in the sequence and passes them to the
 * specified Outputter
 */
public class StreamingSequenceWriter extends SequenceWriter {

    private Outputter out;

    public StreamingSequenceWriter(PipelineConfiguration pipe, Outputter out) {
        super(pipe);
        this.out = out;
    }

    /**
     * Write a new item to the sequence
     *
     * @param item the item to be written.
     */
   @Override
    public void write(Item item) throws XPathException {
       // Each item is passed straight on to the Outputter as it arrives instead of being collected
       // into a sequence.
       out.append(item);
    }

}
