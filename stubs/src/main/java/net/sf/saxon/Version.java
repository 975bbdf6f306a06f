// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon;

import net.sf.saxon.java.JavaPlatform;

/** The identity of the processor and the platform it runs on. */
public final class Version {

    public static JavaPlatform platform = new JavaPlatform();

    private Version() {
    }

    public static String getProductName() {
        return "engine-stand-in";
    }

    public static String getProductVersion() {
        String v = Version.class.getPackage() == null ? null : Version.class.getPackage().getImplementationVersion();
        return v == null ? "0" : v;
    }
}
