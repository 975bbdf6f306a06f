// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.util;

import java.util.concurrent.atomic.AtomicLong;

/** Hands out document numbers: ascending for ordinary documents, descending (negative) for streamed ones. */
public class DocumentNumberAllocator {

    private final AtomicLong nextDocumentNumber = new AtomicLong(0);
    private final AtomicLong nextStreamedDocumentNumber = new AtomicLong(-2);

    public long allocateDocumentNumber() {
        return nextDocumentNumber.getAndIncrement();
    }

    public long allocateStreamedDocumentNumber() {
        return nextStreamedDocumentNumber.getAndDecrement();
    }
}
