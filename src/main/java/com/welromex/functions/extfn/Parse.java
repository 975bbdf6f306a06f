/*
 * Parses a string argument as an XML document and returns the root of a newly built tree. An
 * optional second argument, an options map, is checked and turned into parse options through the
 * same routine used by the two-argument doc function. A base-uri option overrides the static base
 * URI as the system identifier. Unless a strip-space option is supplied, whitespace stripping
 * follows the enclosing stylesheet package, or ignorable-whitespace stripping outside one.
 * setXMLReader is a hook called just before parsing.
 */
package com.welromex.functions.extfn;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc_2;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.AtomicValue;

import org.xml.sax.InputSource;

public class Parse extends SystemFunction {

    /**
     * Call the function to parse the supplied string as an XML document
     */
    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        Controller controller = context.getController();
        Configuration config = controller.getConfiguration();
        AtomicValue content = (AtomicValue) arguments[0].head();
        StringReader sr = new StringReader(content.getStringValue());
        InputSource is = new InputSource(sr);
        // The system id set here on the InputSource is set again on the SAXSource below, once any
        // base-uri option is known.
        is.setSystemId(getStaticBaseUriString());
        Source source = new SAXSource(is);
        Map<String, Sequence> checkedOptions;
        ParseOptions parseOptions;
        // With one argument the options map is empty, so the base-uri and strip-space lookups
        // below yield null and the defaults apply.
        if (arguments.length == 1) {
            checkedOptions = new HashMap<>();
            parseOptions = new ParseOptions();
        } else {
            checkedOptions = getDetails().optionDetails.processSuppliedOptions((MapItem) arguments[1].head(), context);
            parseOptions = Doc_2.setParseOptions(getRetainedStaticContext(), checkedOptions, context);
        }

        Sequence suppliedBaseUriVal = checkedOptions.get("base-uri");
        // An absent option and an option holding an empty sequence both fall back to the static
        // base URI.
        if (suppliedBaseUriVal == null || suppliedBaseUriVal.head() == null) {
            source.setSystemId(getStaticBaseUriString());
        } else {
            source.setSystemId(suppliedBaseUriVal.head().getStringValue());
        }

        Builder b = controller.makeBuilder();
        if (b instanceof TinyBuilder) {
            ((TinyBuilder) b).setStatistics(config.getTreeStatistics().FN_PARSE_STATISTICS);
        }
        Receiver s = b;
        PackageData pd = getRetainedStaticContext().getPackageData();
        // A supplied strip-space option leaves untouched whatever rule setParseOptions already
        // placed in the parse options.
        if (checkedOptions.get("strip-space") == null) {
            if (pd instanceof StylesheetPackage) {
                parseOptions.setSpaceStrippingRule(((StylesheetPackage) pd).getSpaceStrippingRule());
                if (((StylesheetPackage) pd).isStripsTypeAnnotations()) {
                    // The annotation stripper is placed in front of the builder, so parse events
                    // pass through it before any tree is built.
                    s = config.getAnnotationStripper(s);
                }
            } else {
                parseOptions.setSpaceStrippingRule(IgnorableSpaceStrippingRule.getInstance());
            }
        }
        ErrorReporter reporter = context.getController().getErrorReporter();
        parseOptions.setErrorReporter(reporter);
        setXMLReader(config, parseOptions);
        // The receiver, which may be the stripper, takes the builder's pipeline configuration
        // before any events are sent.
        s.setPipelineConfiguration(b.getPipelineConfiguration());
        Sender.send(source, s, parseOptions);
        NodeInfo node = b.getCurrentRoot();
        // The root is taken from the builder before reset is called on it.
        b.reset();
        return node;
    }

    /**
     * This does nothing here; a subclass can override it to adjust the parse options before
     * Sender.send runs.
     */
    protected void setXMLReader(Configuration config, ParseOptions source) throws XPathException {
    }
}
