// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import javax.xml.transform.Result;
import java.util.Properties;

// Serialization of query results.
public class QueryResult {

    // Serializes the node to the result with the given output properties (serialization is a
    // subsystem of its own, not in the stand-in).
    public static void serialize(NodeInfo node, Result destination, Properties outputProperties) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
