// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.java;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;

/** The services that the Java platform supplies to the processor. */
public class JavaPlatform {

    public JavaPlatform() {
    }

    public void initialize(Configuration config) {
    }

    public boolean isJava() {
        return true;
    }

    // The loader class belongs to the byte code layer beside the calling class, so it is found by name.
    public ClassLoader makeGeneratedClassLoader(Configuration config, Class<?> thisClass) {
        try {
            return (ClassLoader) Class.forName(thisClass.getPackage().getName() + ".GeneratedClassLoader", true, thisClass.getClassLoader())
                    .getConstructor(ClassLoader.class).newInstance(thisClass.getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException("no class loader for generated classes beside " + thisClass.getName(), e);
        }
    }

    public boolean hasICUCollator() {
        return false;
    }

    public boolean hasICUNumberer() {
        return false;
    }

    public void addFunctionLibraries(FunctionLibraryList list, Configuration config, int hostLanguage) {
    }

    /**
     * Registers nothing here; the engine's class registers the DOM object model with the
     * configuration.
     */
    public void registerAllBuiltInObjectModels(Configuration config) {
    }

    public StringCollator makeUcaCollator(String collationURI, Configuration config) throws XPathException {
        throw new XPathException("The UCA collation " + collationURI + " is not available in the stand-in", "FOCH0002");
    }
}
