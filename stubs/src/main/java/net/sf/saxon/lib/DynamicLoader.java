// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.trans.XPathException;

/**
 * Loads classes by name and makes instances of them.
 */
public class DynamicLoader {

    public DynamicLoader() {
    }

    /**
     * Load a class, using the given class loader if there is one, else the context class loader.
     */
    public Class<?> getClass(String className, ClassLoader classLoader) throws XPathException {
        ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
        try {
            return loader != null ? Class.forName(className, true, loader) : Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new XPathException("Failed to load " + className + ": " + e, "SXXP0003");
        }
    }

    /**
     * Make an instance of a class through its public no-argument constructor.
     */
    public Object getInstance(String className, ClassLoader classLoader) throws XPathException {
        Class<?> c = getClass(className, classLoader);
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XPathException("Failed to instantiate class " + className + ": " + e, "SXXP0003");
        }
    }
}
