// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.trans.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.function.IntPredicate;

// Reads query text.
public class QueryReader {

    // Decodes the stream (UTF-8 if no encoding is given) and checks that every character is
    // allowed in a query (XPST0003 if not).
    public static String readInputStream(InputStream is, String encoding, IntPredicate checker)
            throws IOException, XPathException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Unlike the engine, a null encoding means UTF-8 here, and no encoding declaration in the
        // query text is read.
        String text = new String(out.toByteArray(), Charset.forName(encoding == null ? "UTF-8" : encoding));
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            if (!checker.test(c)) {
                throw new XPathException("Invalid character in query text (code point " + c + ")", "XPST0003");
            }
            i += Character.charCount(c);
        }
        return text;
    }
}
