// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.s9api;

// A push-style writer of a document: containers are written in order and closed when complete.
public interface Push {

    Document document(boolean wellFormed) throws SaxonApiException;

    interface Container {

        void setDefaultNamespace(String uri);

        Element element(String name) throws SaxonApiException;

        void close() throws SaxonApiException;
    }

    interface Document extends Container {
    }

    interface Element extends Container {

        Element attribute(String name, String value) throws SaxonApiException;

        Element text(CharSequence value) throws SaxonApiException;
    }
}
