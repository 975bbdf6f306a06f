// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

public interface SchemaURIResolver {

    void setConfiguration(Configuration config);

    Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException;
}
