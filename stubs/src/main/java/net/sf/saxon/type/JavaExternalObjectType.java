// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.ObjectValue;

public class JavaExternalObjectType implements ItemType {

    private final Configuration config;
    private final Class<?> javaClass;

    public JavaExternalObjectType(Configuration config, Class<?> javaClass) {
        this.config = config;
        this.javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public static String localNameToClassName(String className) {
        return className.replace('-', '$');
    }

    public static StructuredQName classNameToQName(String className) {
        return new StructuredQName("jt", NamespaceConstant.JAVA_TYPE, className.replace('$', '-'));
    }

    public StructuredQName getTypeName() {
        return classNameToQName(javaClass.getName());
    }

    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof ObjectValue && javaClass.isInstance(((ObjectValue<?>) item).getObject());
    }

    public ItemType getPrimitiveItemType() {
        return this;
    }

    public int getPrimitiveType() {
        return -1;
    }

    public UType getUType() {
        return UType.EXTENSION;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaExternalObjectType && ((JavaExternalObjectType) other).javaClass == javaClass;
    }

    @Override
    public int hashCode() {
        return javaClass.hashCode();
    }

    @Override
    public String toString() {
        return getTypeName().getEQName();
    }
}
