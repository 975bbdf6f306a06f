// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.s9api.Push;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

/** An implementation of the Push interface that writes events to a Receiver. */
public class PushToReceiver implements Push {

    private final ComplexContentOutputter out;

    public PushToReceiver(Receiver out) {
        this.out = new ComplexContentOutputter(out);
    }

    /**
     * The wellFormed argument is ignored in this stub, so a document may get several top-level
     * elements or top-level text. Saxon, when it is true, throws a SaxonApiException for such
     * content.
     */
    @Override
    public Document document(boolean wellFormed) throws SaxonApiException {
        try {
            out.open();
            out.startDocument(ReceiverOption.NONE);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
        return new DocImpl();
    }

    private abstract class ContainerImpl implements Container {
        String defaultNamespace = "";
        ElemImpl openChild;
        boolean closed;

        @Override
        public void setDefaultNamespace(String uri) {
            defaultNamespace = uri;
        }

        void closeChild() throws SaxonApiException {
            if (openChild != null) {
                openChild.close();
                openChild = null;
            }
        }

        @Override
        public Element element(String name) throws SaxonApiException {
            closeChild();
            try {
                out.startElement(new FingerprintedQName("", defaultNamespace, name), Untyped.getInstance(), Loc.NONE,
                                 ReceiverOption.NONE);
            } catch (XPathException e) {
                throw new SaxonApiException(e);
            }
            openChild = new ElemImpl(defaultNamespace);
            return openChild;
        }

        void write(XPathAction action) throws SaxonApiException {
            try {
                action.run();
            } catch (XPathException e) {
                throw new SaxonApiException(e);
            }
        }
    }

    private interface XPathAction {
        void run() throws XPathException;
    }

    private class DocImpl extends ContainerImpl implements Document {
        @Override
        public void close() throws SaxonApiException {
            if (!closed) {
                closeChild();
                write(() -> {
                    out.endDocument();
                    out.close();
                });
                closed = true;
            }
        }
    }

    private class ElemImpl extends ContainerImpl implements Element {
        ElemImpl(String defaultNamespace) {
            this.defaultNamespace = defaultNamespace;
        }

        @Override
        public Element attribute(String name, String value) throws SaxonApiException {
            write(() -> out.attribute(new NoNamespaceName(name), BuiltInAtomicType.UNTYPED_ATOMIC, value, Loc.NONE,
                                      ReceiverOption.NONE));
            return this;
        }

        @Override
        public Element text(CharSequence value) throws SaxonApiException {
            closeChild();
            write(() -> out.characters(value, Loc.NONE, ReceiverOption.NONE));
            return this;
        }

        @Override
        public void close() throws SaxonApiException {
            if (!closed) {
                closeChild();
                write(out::endElement);
                closed = true;
            }
        }
    }
}
