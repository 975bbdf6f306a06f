// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.util.Properties;

/**
 * A set of serialization parameters, held as Properties.
 */
public class SerializationProperties {

    private final Properties properties;

    public SerializationProperties() {
        this.properties = new Properties();
    }

    public SerializationProperties(Properties props) {
        this.properties = props;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
