// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;

public interface TreeInfo extends Source {

    NodeInfo getRootNode();

    Configuration getConfiguration();

    String getSystemId();

    default boolean isTyped() {
        return false;
    }

    default NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    default Iterator<String> getUnparsedEntityNames() {
        return Collections.emptyIterator();
    }

    default String[] getUnparsedEntity(String name) {
        return null;
    }
}
