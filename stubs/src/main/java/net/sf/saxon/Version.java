// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon;

import net.sf.saxon.java.JavaPlatform;

/** The identity of the processor and the platform it runs on. */
public final class Version {

    // The edition's platform where its classes are on the class path, else the plain one.
    public static JavaPlatform platform = makePlatform();

    private static JavaPlatform makePlatform() {
        try {
            return (JavaPlatform) Class.forName("com.welromex.config.JavaPlatformPE").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return new JavaPlatform();
        }
    }

    private Version() {
    }

    public static String getProductName() {
        return "engine-stand-in";
    }

    /**
     * Saxon returns its own fixed release number, while this stub reads the jar manifest and gives
     * "0" without one.
     */
    public static String getProductVersion() {
        String v = Version.class.getPackage() == null ? null : Version.class.getPackage().getImplementationVersion();
        return v == null ? "0" : v;
    }
}
