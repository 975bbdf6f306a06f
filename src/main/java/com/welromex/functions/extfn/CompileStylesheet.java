/*
 * Compiles a stylesheet held as a node tree into a PreparedStylesheet, using compiler settings
 * based on the configuration's defaults but reporting errors and resolving URIs through the
 * calling context.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ExternalObject;
import net.sf.saxon.value.ObjectValue;

/**
 * Implementation of the extension function ext:compile-stylesheet, which takes the input
 * document as a document node and returns the compiled stylesheet as an external object
 */
public class CompileStylesheet extends SystemFunction {

    @Override
    public ExternalObject<PreparedStylesheet> call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo doc = (NodeInfo) arguments[0].head();
        Configuration config = context.getConfiguration();
        // The reporter and resolver set below go on this new CompilerInfo, not on the
        // configuration's default object.
        CompilerInfo compilerInfo = new CompilerInfo(config.getDefaultXsltCompilerInfo());
        compilerInfo.setErrorReporter(context.getErrorReporter());
        // With this, xsl:include and xsl:import references in the tree go through the caller's URI
        // resolver.
        compilerInfo.setURIResolver(context.getURIResolver());

        // The whole tree is compiled as a single package.
        PreparedStylesheet pss = Compilation.compileSingletonPackage(config, compilerInfo, doc);
        return new ObjectValue<PreparedStylesheet>(pss);
    }

}
