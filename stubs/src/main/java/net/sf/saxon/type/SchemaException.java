// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

public class SchemaException extends XPathException {

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, Location locator) {
        super(message);
        setLocation(locator);
    }

    public SchemaException(Throwable exception) {
        super(exception);
    }
}
