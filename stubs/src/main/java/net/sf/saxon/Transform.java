// Stand-in for the engine's class of this name: only the members this project uses.
// The transformation is handed to the JDK's own javax.xml.transform (XSLT 1.0). Honoured:
// -xsl:file, -s:file, -o:file (its folder made when absent), name=value parameters as strings.
// Accepted and left alone: -im:, -l:, -opt:, --generateByteCode:, -relocate:, ?name=expression.
package net.sf.saxon;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The command-line entry point for running a transformation. */
public class Transform {

    public static void main(String[] args) throws Exception {
        String xsl = null;
        String source = null;
        String output = null;
        Map<String, String> params = new LinkedHashMap<>();
        for (String arg : args) {
            if (arg.startsWith("-xsl:")) {
                xsl = arg.substring(5);
            } else if (arg.startsWith("-s:")) {
                source = arg.substring(3);
            } else if (arg.startsWith("-o:")) {
                output = arg.substring(3);
            } else if (arg.startsWith("-im:") || arg.startsWith("-l:") || arg.startsWith("-opt:")
                    || arg.startsWith("--generateByteCode:") || arg.startsWith("-relocate:") || arg.startsWith("?")) {
                // not honoured by the stand-in
            } else if (!arg.startsWith("-") && arg.indexOf('=') > 0) {
                params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                throw new IllegalArgumentException("Option " + arg + " is not known to the stand-in");
            }
        }
        if (xsl == null || source == null) {
            throw new IllegalArgumentException("Usage: -xsl:stylesheet -s:source [-o:output] [name=value ...]");
        }
        if (!new File(xsl).isFile()) {
            throw new FileNotFoundException("Stylesheet " + xsl + " not found");
        }
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer(new StreamSource(new File(xsl)));
        params.forEach(transformer::setParameter);
        StreamResult result;
        if (output == null) {
            result = new StreamResult(System.out);
        } else {
            File out = new File(output).getAbsoluteFile();
            out.getParentFile().mkdirs();
            result = new StreamResult(out);
        }
        transformer.transform(new StreamSource(new File(source)), result);
    }
}
