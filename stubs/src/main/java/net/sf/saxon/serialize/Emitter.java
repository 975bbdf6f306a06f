// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A receiver that writes serialized output to a Writer, taken from a StreamResult.
 */
public abstract class Emitter extends SequenceReceiver {

    protected StreamResult streamResult;
    protected Writer writer;
    protected Properties outputProperties = new Properties();
    private boolean mustClose;

    public Emitter() {
        super(null);
    }

    public void setOutputProperties(Properties details) {
        this.outputProperties = details;
    }

    public void setStreamResult(StreamResult result) {
        this.streamResult = result;
        if (result.getSystemId() != null) {
            setSystemId(result.getSystemId());
        }
    }

    /**
     * Make the Writer from the StreamResult if it has not been made yet: its Writer, else its
     * OutputStream, else a file named by its system ID; encoded as the "encoding" property says.
     */
    protected void makeWriter() throws XPathException {
        if (writer != null) {
            return;
        }
        if (streamResult == null) {
            throw new XPathException("No output destination has been supplied");
        }
        writer = streamResult.getWriter();
        if (writer != null) {
            return;
        }
        OutputStream out = streamResult.getOutputStream();
        if (out == null) {
            String id = streamResult.getSystemId();
            if (id == null) {
                throw new XPathException("The StreamResult has no Writer, OutputStream or system ID");
            }
            try {
                File file = id.startsWith("file:") ? new File(new URI(id)) : new File(id);
                out = new FileOutputStream(file);
                mustClose = true;
            } catch (IOException | URISyntaxException | IllegalArgumentException e) {
                throw new XPathException("Cannot write to " + id + ": " + e.getMessage());
            }
        }
        String encoding = outputProperties.getProperty("encoding", "UTF-8");
        try {
            writer = new OutputStreamWriter(out, Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new XPathException("Unknown encoding " + encoding, "SESU0007");
        }
    }

    /**
     * An atomic item is written as its string value; a node is copied as events.
     */
    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(this, CopyOptions.ALL_NAMESPACES, location);
        } else {
            characters(item.getStringValueCS(), location, 0);
        }
    }

    @Override
    public void close() throws XPathException {
        if (writer != null) {
            try {
                writer.flush();
                if (mustClose) {
                    writer.close();
                }
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
    }
}
