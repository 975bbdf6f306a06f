// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public final class NamespaceBinding {

    public static final NamespaceBinding XML = new NamespaceBinding("xml", "http://www.w3.org/XML/1998/namespace");

    private final String prefix;
    private final String uri;

    public NamespaceBinding(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespaceBinding && prefix.equals(((NamespaceBinding) other).prefix)
                && uri.equals(((NamespaceBinding) other).uri);
    }

    @Override
    public int hashCode() {
        return prefix.hashCode() ^ uri.hashCode();
    }

    @Override
    public String toString() {
        return prefix + "=" + uri;
    }
}
