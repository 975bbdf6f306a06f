// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

import javax.xml.transform.stream.StreamSource;
import java.net.URISyntaxException;

// fn:document (XSLT).
public class DocumentFn extends SystemFunction {

    // Parses the document at href (resolved against baseURI) and sends its events to out.
    public static void sendDoc(String href, String baseURI, XPathContext context, Location locator,
                               Receiver out, ParseOptions parseOptions) throws XPathException {
        String uri;
        try {
            uri = ResolveURI.makeAbsolute(href, baseURI).toString();
        } catch (URISyntaxException e) {
            throw new XPathException("Invalid URI " + href + ": " + e.getMessage(), "FODC0005", locator);
        }
        Sender.send(new StreamSource(uri), out, parseOptions);
    }

    // Building and caching documents (with their identity per URI) is not in the stand-in.
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
