package com.welromex;

import java.util.ArrayList;

/**
 * Compiles the stylesheet compiler repeatedly, each pass using the previous pass's SEF output as
 * the stylesheet, so successive outputs can be compared for stability.
 */
public class Idempotency {

    private static String compilerSource =  "XSLT-SEF-compiler.xsl";

    private static String[]  common = new String[] {"-s:" + compilerSource,
            "-im:compile-complete",
            "-l:on",
            "-opt:0",
            "--generateByteCode:off",
            "-relocate:on"};

    private static String completeOpts = "?options=map{" +
            "'traceProgress':false()," +
            "'timing':true()," +
            "'justStatic':false()," +
            "'justNormalize':false()," +
            "'noXPath':false()," +
            "'noBindings':false()}";

    /**
     * Same as completeOpts except noXPath is true; run(String, String) never passes it.
     */
    private static String partialOpts = "?options=map{" +
            "'traceProgress':false()," +
            "'timing':true()," +
            "'justStatic':false()," +
            "'justNormalize':false()," +
            "'noXPath':true()," +
            "'noBindings':false()}";

    private static void run(String xsl, String sef) throws  Exception {
        run(xsl, sef, completeOpts);
    }

    private static void run(String xsl, String sef, String opts) throws  Exception {
        ArrayList<String> argList = new ArrayList<>();
        System.err.println("Stylesheet: " + xsl);
        argList.add("-xsl:" + xsl);
        argList.add("-o:" + sef);
        for (String arg : common) {
            argList.add(arg);
        }
        // The options parameter is passed after the common arguments, as a bare "?name=value"
        // command-line parameter.
        argList.add(opts);

        net.sf.saxon.Transform.main(argList.toArray(new String[0]));
    }

    public static void main(String[] args) throws Exception {
        // Order matters: each run reads the file the previous run wrote, starting from the XSLT
        // source.
        run(compilerSource, "test/compiler.sef");
        run("test/compiler.sef", "test/compiler2.sef");
        run("test/compiler2.sef", "test/compiler3.sef");
        run("test/compiler3.sef", "test/compiler4.sef");
    }

}
