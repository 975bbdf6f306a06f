package com.welromex.serialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Base64;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * A Base64BinaryEmitter implements the saxon:base64Binary serialization method: the text content
 * of the result (tags, comments and processing instructions are ignored) is taken as base64Binary
 * and the decoded octets are written to the output stream.
 */

public class Base64BinaryEmitter extends Emitter {

    private final StringBuilder content = new StringBuilder();

    /**
     * Decode the accumulated text
     *
     * @param text the text content of the result
     * @return the octets to be written
     * @throws XPathException if the text is not in the lexical space of the type
     */

    protected byte[] decode(String text) throws XPathException {
        try {
            // Whitespace is removed first, because it may appear anywhere in base64Binary text.
            // For example, "AQ ID" becomes "AQID" and decodes to the octets 1, 2, 3.
            return Base64.getDecoder().decode(text.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new XPathException("Output is not valid base64Binary: " + e.getMessage(), "SEPM0016");
        }
    }

    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
    }

    @Override
    public void endElement() {
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) {
        // Text from every call is collected here and decoded only in close(), so a value split
        // across calls is decoded whole.
        content.append(chars);
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) {
    }

    @Override
    public void comment(CharSequence chars, Location location, int properties) {
    }

    /**
     * Write the decoded octets to the OutputStream of the StreamResult, or to the file named by its
     * system ID
     */

    @Override
    public void close() throws XPathException {
        // The content is decoded before the destination is checked, so invalid content is reported
        // even when no destination is set.
        byte[] octets = decode(content.toString());
        if (streamResult == null) {
            throw new XPathException("No output destination has been supplied");
        }
        OutputStream out = streamResult.getOutputStream();
        boolean mustClose = false;
        try {
            if (out == null) {
                String id = streamResult.getSystemId();
                if (id == null) {
                    throw new XPathException("Binary output requires an OutputStream or a system ID");
                }
                // A "file:" system ID is turned into a path through URI, so escapes such as %20
                // are decoded. Any other ID is used as a file path as it stands.
                out = new FileOutputStream(id.startsWith("file:") ? new File(new URI(id)) : new File(id));
                mustClose = true;
            }
            out.write(octets);
            out.flush();
            // Only a stream opened here is closed. A stream the caller supplied is flushed but
            // left open for the caller.
            if (mustClose) {
                out.close();
            }
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
            throw new XPathException("Cannot write binary output: " + e.getMessage());
        }
    }
}
