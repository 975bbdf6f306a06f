package com.welromex.functions.registry;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.EmptySequence;

/**
 * Function set for the functions added to the fn namespace by XQuery Update 1.0: fn:put
 */
public class XQUpdate10FunctionSet extends BuiltInFunctionSet {

    /**
     * Created eagerly when the class loads and shared by all callers.
     */
    private static XQUpdate10FunctionSet THE_INSTANCE = new XQUpdate10FunctionSet();

    /**
     * Get the single instance of this function library
     *
     * @return the singleton instance
     */

    public static XQUpdate10FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private XQUpdate10FunctionSet() {
        // The result cardinality is EMPTY, because fn:put() returns no value.
        register("put", 2, Put.class, AnyItemType.getInstance(), StaticProperty.EMPTY, 0);
    }

    /**
     * Implementation of fn:put#2: writes the serialized node to the location given by the URI,
     * which is resolved against the static base URI.
     */

    public static class Put extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            NodeInfo node = (NodeInfo) arguments[0].head();
            String uriArg = arguments[1].head().getStringValue();
            URI uri;
            try {
                uri = new URI(uriArg);
                String base = getStaticBaseUriString();
                // A relative URI stays relative when there is no static base URI, and it is then
                // rejected by the scheme check below.
                if (!uri.isAbsolute() && base != null) {
                    uri = new URI(base).resolve(uri);
                }
            } catch (URISyntaxException e) {
                throw new XPathException("Invalid URI for fn:put(): " + uriArg, "FOUP0002");
            }
            // Only file URIs are written. A relative URI has no scheme, so it also fails here.
            if (!"file".equals(uri.getScheme())) {
                throw new XPathException("fn:put() can only write to a file URI: " + uri, "FOUP0002");
            }
            // Empty properties mean the node is serialized with the default output properties. The
            // File(URI) constructor also requires an absolute, hierarchical URI with no query or
            // fragment.
            QueryResult.serialize(node, new StreamResult(new File(uri)), new Properties());
            return EmptySequence.getInstance();
        }
    }
}
