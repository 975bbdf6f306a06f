package com.welromex.ee.bytecode.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The class loader for classes generated as byte code. Each class is registered with its bytes
 * before it is loaded; other classes are found through the parent loader.
 */
public class GeneratedClassLoader extends ClassLoader {

    private final Map<String, byte[]> registered = new HashMap<>();

    public GeneratedClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Register the bytes of a generated class
     * @param className the name of the class
     * @param classFile the contents of the class file
     */
    public synchronized void registerClass(String className, byte[] classFile) {
        // Registering a name again before its class is loaded replaces the earlier bytes.
        registered.put(className, classFile);
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        // The bytes are removed once they are used. loadClass finds an already defined class
        // before it reaches findClass, so the bytes are not needed again.
        byte[] bytes = registered.remove(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
