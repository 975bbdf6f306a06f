package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import java.io.File;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EXPathFileTest {

    @Test
    void writesAppendsAndReadsATextFile(@TempDir Path dir) throws Exception {
        // The functions take plain paths here. size below also takes a file URI.
        String file = dir.resolve("a.txt").toString();
        EXPathFile.writeText(file, "one\n");
        EXPathFile.appendText(file, "two");
        assertEquals("one\ntwo", EXPathFile.readText(file));
        assertArrayEquals(new String[]{"one", "two"}, EXPathFile.readTextLines(file));
        // "one\ntwo" is 7 bytes.
        assertEquals(7, EXPathFile.size(dir.resolve("a.txt").toUri().toString()));
    }

    @Test
    void reportsTheModuleErrorCodes(@TempDir Path dir) throws Exception {
        String sub = dir.resolve("sub").toString();
        EXPathFile.createDir(sub);
        EXPathFile.writeText(dir.resolve("sub/x.txt").toString(), "x");
        assertEquals("not-found", code(() -> EXPathFile.readText(dir.resolve("missing").toString())));
        // A directory cannot be written as a file.
        assertEquals("is-dir", code(() -> EXPathFile.writeText(sub, "x")));
        // Without the recursive flag, a directory is refused.
        assertEquals("is-dir", code(() -> EXPathFile.delete(sub)));
        // Writing into a missing parent directory fails rather than creating it.
        assertEquals("no-dir", code(() -> EXPathFile.writeText(dir.resolve("none/y.txt").toString(), "y")));
        // The recursive flag removes the directory together with x.txt.
        EXPathFile.delete(sub, true);
        assertEquals(false, EXPathFile.exists(sub));
    }

    @Test
    void baseDirIsTheDirectoryOfTheStaticBaseUri(@TempDir Path dir) throws Exception {
        // A file URI gives its directory with a trailing separator. A non-file URI gives an empty
        // result, and so does no base URI at all.
        assertEquals(dir + File.separator, baseDir(dir.resolve("q.xsl").toUri().toString()).getValue().getStringValue());
        assertEquals(0, baseDir("http://example.com/q.xsl").getValue().getLength());
        assertEquals(null, function(null).call(null, new Sequence[0]).head());
    }

    private static Literal baseDir(String baseUri) throws XPathException {
        // makeFunctionCall returns a Literal, so the value is fixed from the static base URI.
        return (Literal) function(baseUri).makeFunctionCall();
    }

    private static SystemFunction function(String baseUri) throws XPathException {
        Configuration config = new Configuration();
        SystemFunction f = EXPathFileFunctionSet.getInstance().makeFunction("base-dir", 0);
        // Only the base URI varies between calls.
        f.setRetainedStaticContext(new RetainedStaticContext(config, new PackageData(config), null, baseUri, null, false));
        return f;
    }

    private interface Call {
        void run() throws XPathException;
    }

    private static String code(Call call) {
        XPathException e = assertThrows(XPathException.class, call::run);
        assertEquals("http://expath.org/ns/file", e.getErrorCodeQName().getURI());
        return e.getErrorCodeLocalPart();
    }
}
