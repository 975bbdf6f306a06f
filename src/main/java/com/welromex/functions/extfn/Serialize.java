/*
 * Serializes a node to a string, using output properties chosen by the second argument. A string
 * argument names an xsl:output declaration of the enclosing stylesheet package; outside a
 * stylesheet, the string is the serialization method itself. An xsl:output element node is read
 * directly into properties. The node is then copied through a serializer receiver that writes into
 * a StringWriter, and the written text is returned.
 */
package com.welromex.functions.extfn;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the saxon:serialize() function.
 *
 */
public class Serialize extends SystemFunction {

    /**
     * Evaluate the expression.
     */

    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {

        NodeInfo node = (NodeInfo) arguments[0].head();
        // An empty first argument yields the zero-length string rather than an empty sequence.
        if (node == null) {
            return StringValue.EMPTY_STRING;
        }
        Properties props = null;

        Item secondArg = arguments[1].head();
        SerializationProperties outputProps;
        // A string such as "xml" is taken as the method outside stylesheets, but as the lexical
        // QName of a named output format inside one.
        if (secondArg instanceof StringValue) {
            String lexicalName = secondArg.getStringValue();
            PackageData pack = getRetainedStaticContext().getPackageData();
            if (pack instanceof StylesheetPackage) {
                StructuredQName qName;
                try {
                    // The name is resolved against the function's static namespaces, and an
                    // unresolvable prefix gives an invalid-name error.
                    qName = StructuredQName.fromLexicalQName(lexicalName, false, true, getRetainedStaticContext());
                } catch (XPathException e) {
                    throw new XPathException("Invalid output format name " + lexicalName + ". " + e.getMessage());
                }
                // A null result means the package has no output declaration with that name.
                props = ((StylesheetPackage) pack).getNamedOutputProperties(qName);
                if (props == null) {
                    throw new XPathException("Unknown output format " + lexicalName);
                }
                outputProps = new SerializationProperties(props);
            } else {
                outputProps = new SerializationProperties();
                outputProps.setProperty("method", lexicalName);
            }
        } else if (secondArg instanceof NodeInfo
                && ((NodeInfo) secondArg).getNodeKind() == Type.ELEMENT
                && ((NodeInfo) secondArg).getURI().equals(NamespaceConstant.XSLT)
                && ((NodeInfo) secondArg).getLocalPart().equals("output")) {
            props = new Properties();
            // Only an element in the XSLT namespace with local name output gets here. Its
            // attributes are converted into properties using the dynamic context.
            ResultDocument.processXslOutputElement((NodeInfo) secondArg, props, context);
            outputProps = new SerializationProperties(props);
        } else {
            // Atomic values other than strings, and nodes other than xsl:output elements, are
            // rejected.
            throw new XPathException("The second argument of saxon:serialize must either be a string literal, or an xsl:output element");
        }


        StringWriter result = new StringWriter();
        SerializerFactory serializerFactory = context.getConfiguration().getSerializerFactory();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The pipeline is bound to this context before the receiver is built from it.
        pipe.setXPathContext(context);
        Receiver receiver = serializerFactory.getReceiver(new StreamResult(result), outputProps, pipe);
        // open must come before the copy and close after it, so the serializer has written its
        // complete output to the writer before the writer is read.
        receiver.open();
        // The copy keeps type annotations and all in-scope namespaces.
        node.copy(receiver, CopyOptions.TYPE_ANNOTATIONS | CopyOptions.ALL_NAMESPACES, Loc.NONE);
        receiver.close();
        return new StringValue(result.toString());
    }

}
