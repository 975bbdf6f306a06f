package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.jaxp.SchemaFactoryImpl;
import com.welromex.ee.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.event.Valve;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class allows a schema document to be read, either from a source tree, or from a URI,
 * and built into a SchemaDocument structure.
 */

public abstract class SchemaReader {

    /**
     * Private constructor: this class is only a holder for static methods and is never
     * instantiated or subclassed.
     */
    private SchemaReader() {
    }

    /**
     * Get a Source for a schema document, based on the base URI and the schema location from the import or include
     * element. We first see if the SchemaURIResolver registered with the pipeline configuration can supply a
     * Source; and if not, we use the default mechanism.
     *
     * @param baseURI   the URI of the containing file for representing the source
     * @param relativeURI the relative URI of the source file as written
     * @param pipe      the pipeline configuration
     * @param targetNamespace the target namespace of the import, if known
     * @return Source a source denoting the schema document to be read, or null if the resolver returns no sources
     * @throws SchemaException if for example the schema document cannot be fetched from
     *                         the given URI
     */

    public static Source getSource(String baseURI,
            String relativeURI,
            PipelineConfiguration pipe,
            String targetNamespace)
            throws SchemaException {
        try {
            String[] locations = new String[1];
            locations[0] = relativeURI;
            Source[] sources = null;
            //Resolve the URI using the application-supplied resolver

            SchemaURIResolver r = pipe.getSchemaURIResolver();
            if (r != null) {
                sources = r.resolve(targetNamespace, baseURI, locations);
            }
            // A null result from the registered resolver means it declined, so the standard
            // resolver gets a second try; an empty array from either resolver is not retried and
            // yields null.
            if (sources == null) {
                r = new StandardSchemaResolver((EnterpriseConfiguration)pipe.getConfiguration());
                sources = r.resolve(targetNamespace, baseURI, locations);
            }
            if (sources.length == 0) {
                return null;
            }
            if (sources.length == 1) {
                return sources[0];
            }
            // Only a single location is passed in, so more than one Source back cannot be matched
            // to it and is refused instead of being silently truncated.
            throw new UnsupportedOperationException("SchemaURIResolver is currently restricted to return one source for each schemaLocation");
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Resolve a list of relative URI references to a list of Sources
     *
     * @param baseURI the base URI (used to do the resolution)
     * @param relativeURIs the list of relative URI references
     * @param pipe PipelineConfiguration
     * @param targetNamespace the target namespace of the import, if known
     * @return the resolved Sources
     * @throws SchemaException if resolution fails
     */

    public static Source[] getSources(String baseURI,
            String[] relativeURIs,
            PipelineConfiguration pipe,
            String targetNamespace)
            throws SchemaException {
        try {
            // Like getSource, this falls back to the standard resolver when the pipeline has no
            // resolver or when that one returns null.
            SchemaURIResolver r = pipe.getSchemaURIResolver();
            Source[] sources =
                    r == null ? null : r.resolve(targetNamespace, baseURI, relativeURIs);
            if (sources == null) {
                r = new StandardSchemaResolver((EnterpriseConfiguration)pipe.getConfiguration());
                sources = r.resolve(targetNamespace, baseURI, relativeURIs);
            }
            return sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Read the Source and turn it into a SchemaDocument structure
     * @param source the source schema document to be read or compiled
     * @param compiler the object to which details of the compiled documents are to be fed
     * @param pipe  the pipeline to be used, which defines the Configuration to be used
     * @param referrer the schema element that refers to this document
     * @return the schema document
     * @throws SchemaException if the document could not be read or contains errors
     */

    public static SchemaDocument read(Source source,
            SchemaCompiler compiler,
            PipelineConfiguration pipe,
            SchemaElement referrer)
            throws SchemaException {

        boolean tracing = pipe.getConfiguration().isTiming();
        String docId = source.getSystemId();
        if (docId == null) {
            docId = "(unknown URI)";
        }
        if (tracing) {
            pipe.getConfiguration().getLogger().info("Loading schema document " + docId);
        }

        SchemaDocument schemaDocument = buildSchemaDocument(source, compiler, pipe, referrer);

        AxisIterator children =
                schemaDocument.getDocument().getRootNode().iterateAxis(AxisInfo.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        NodeInfo top = children.next();
        // A document in the schema component model namespace is a precompiled schema: the
        // attribute processing, validation and marking below are skipped for it.
        if (top.getURI().equals("http://ns.welromex.com/schema-component-model")) {
            // we've loaded a pre-compiled schema
            if (tracing) {
                pipe.getConfiguration().getLogger().info("Loaded compiled schema document " + docId);
            }
            return schemaDocument;
        }

        // Any non-schema outermost element is reported through the error reporter before being
        // thrown, so listeners see it even if the caller swallows the exception.
        if (!(top instanceof XSDSchema)) {
            SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
            // With no outermost element there is no node to take a line from, so line 1 is used.
            Loc loc = new Loc(source.getSystemId(), (top == null ? 1 : top.getLineNumber()), -1);
            err.setLocator(loc);
            pipe.getErrorReporter().report(new XmlProcessingException(err));
            throw err;
        }

        // The compiler must know the pipeline and the document being read before the subtree is
        // validated, since validation reports back through it.
        compiler.setPipelineConfiguration(pipe);
        compiler.setBeingRead(source.getSystemId());

        // Process and validate the schema element and its subtree
        ((XSDSchema) top).processAllAttributes();
        ((XSDSchema) top).validateSubtree(compiler);

        // Set the imported schema in the compiler
        compiler.markAsRead(source.getSystemId(), (XSDSchema) top);

        int errors = ((XSDSchema)top).getErrorCount();
        if (errors > 0) {
            // Example: errors = 3 gives "3 errors were found while processing the schema".
            String msg = (errors == 1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }

        if (tracing) {
            pipe.getConfiguration().getLogger().info("Finished loading schema document " + source.getSystemId());
        }

        return schemaDocument;
    }

    /**
     * Build the SchemaDocument (schema tree). If the source turns out to be a compiled schema
     * (in the schema component model namespace), it is built as a separate tree instead.
     * @param source the schema document to be read or compiled
     * @param compiler the object to which details of the compiled documents are to be fed
     * @param pipe  the pipeline to be used, which defines the Configuration to be used
     * @param referrer the schema element that refers to this document
     * @return the schema tree as built
     * @throws SchemaException if for example the schema document cannot be fetched from
     *                         the given URI, or if the source has to be constructed from a URI and that fails
     */

    public static SchemaDocument buildSchemaDocument(Source source,
            SchemaCompiler compiler,
            PipelineConfiguration pipe,
            SchemaElement referrer)
            throws SchemaException {
        // Events flow valve, then comment stripper, version control filter and space stripper,
        // into the linked tree builder; the valve can divert the whole stream to the tiny tree
        // builder instead.
        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);

        LinkedTreeBuilder schemaBuilder = new LinkedTreeBuilder(pipe);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        // Line numbers must be kept so schema errors can be reported at their source location.
        schemaBuilder.setLineNumbering(true);

        Stripper stripper = new Stripper(AllElementsSpaceStrippingRule.getInstance(), schemaBuilder);
        VersionControlFilter vcFilter = new VersionControlFilter(compiler, stripper);
        CommentStripper commentStripper = new CommentStripper(vcFilter);
        if (source instanceof NodeInfo) {
            String base = ((NodeInfo)source).getBaseURI();
            // For a node source, the node's base URI takes precedence over the system ID, so
            // relative includes and imports resolve against the node itself.
            if (base != null && !base.equals(source.getSystemId())) {
                // use the node's base URI where it differs from the system ID
                schemaBuilder.setSystemId(base);
            }
            // The copier keeps line information while nodes are copied from an existing tree; its
            // flag records whether the whole document or a single element is being copied.
            LocationCopier copier = new LocationCopier(((NodeInfo)source).getNodeKind() == Type.DOCUMENT);
            pipe.setComponent(CopyInformee.class.getName(), copier);
        }

        TinyBuilder scmBuilder = new TinyBuilder(pipe);
        scmBuilder.setSystemId(source.getSystemId());
        // Content whose outermost element is in the compiled-schema namespace goes to the tiny
        // builder unchanged, skipping the schema node factory and filters.
        Valve valve = new Valve("http://ns.welromex.com/schema-component-model", commentStripper, scmBuilder);


        Configuration config = pipe.getConfiguration();
        // The parse options are copied so the changes below do not alter the configuration's
        // shared defaults.
        ParseOptions options = new ParseOptions(config.getParseOptions());
        // PRESERVE keeps type annotations already on the source instead of validating the schema
        // document against a schema.
        options.setSchemaValidationMode(Validation.PRESERVE);
        options.setErrorReporter(compiler.getErrorReporter());

        TreeInfo tree;

        try {
            commentStripper.setPipelineConfiguration(pipe);

            // The pooled style parser is only used on Java, when no reader was configured, and
            // when the source needs actual parsing: node and DOM sources are already trees.
            if (Version.platform.isJava()
                    && options.getXMLReader() == null
                    && options.getXMLReaderMaker() == null
                    && !(source instanceof NodeInfo)
                    && !(source instanceof DOMSource)) {

                setupSourceWithReader(source, compiler, valve, config, options);

            } else {
                if (source instanceof NodeInfo && ((NodeInfo)source).getNodeKind() == Type.ELEMENT
                        || source instanceof DOMSource && ((DOMSource)source).getNode().getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    // it's an element node: copy it to a new temporary tree to ensure it has correct namespace fixup.
                    // Avoid this for other sources, because it fails with a source that represents an
                    // attribute, etc.
                    TinyBuilder temp = new TinyBuilder(pipe);
                    temp.setSystemId(source.getSystemId());
                    temp.open();
                    temp.startDocument(0);
                    Sender.send(source, temp, options);
                    temp.endDocument();
                    temp.close();
                    Sender.send(temp.getCurrentRoot(), valve, options);

                } else { // other sources e.g. a DocumentWrapper, or a SAX source
                    Sender.send(source, valve, options);
                }
            }

            // The result comes from whichever builder received the events, according to whether
            // the valve switched.
            if (valve.wasDiverted()) {
                tree = scmBuilder.getTree();
            } else {
                tree = schemaBuilder.getCurrentRoot().getTreeInfo();
            }
            // The linked builder is reset once its tree has been taken, so it holds no reference
            // to the document.
            schemaBuilder.reset();


        } catch (XPathException err) {
            // Parse failures arrive wrapped, often a SAXParseException around the real exception;
            // unwrapping lets a SchemaException raised while building the tree reach the caller
            // unchanged.
            Throwable cause = err.getException();
            if (cause != null) {
                if (cause instanceof SAXParseException) {
                    SAXParseException spe = (SAXParseException)cause;
                    cause = spe.getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) {
                            throw (SchemaException)cause;
                        }
                        if (cause instanceof RuntimeException) {
                            // this kind of exception is caught elsewhere, but we might
                            // as well print it here
                            cause.printStackTrace();
                        }
                        // otherwise
                        throw new SchemaException(cause);
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                }
                if (cause instanceof SchemaException) {
                    throw (SchemaException)cause;
                }
                throw new SchemaException(cause);
            } else {
                throw new SchemaException(err);
            }
        } finally {
            // Sources opened by the parse are closed on every exit, including failures.
            if (options.isPleaseCloseAfterUse()) {
                ParseOptions.close(source);
            }
        }


        NodeInfo doc = tree.getRootNode();

        AxisIterator iter = doc.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo schemaElement = iter.next();
        // An input with no element at all, such as an empty document or only comments, is rejected
        // here.
        if (schemaElement == null) {
            throw new SchemaException("Schema document is empty or absent");
        }
        return new SchemaDocument(tree);
    }


    /**
     * Send a source through the valve, using the configuration's style parser as the XML reader.
     *
     * @param source the schema document to be read
     * @param compiler the schema compiler, supplying the error reporter
     * @param valve the destination of the parsed events
     * @param config the configuration supplying the parser
     * @param options the parse options to be used
     * @throws XPathException if parsing fails
     */

    public static void setupSourceWithReader(Source source,
            SchemaCompiler compiler,
            Valve valve,
            Configuration config,
            ParseOptions options) throws XPathException {

        // The style parser is borrowed from the configuration and handed back after parsing; an
        // exception from send skips the handback, so that parser is not reused.
        XMLReader parser = config.getStyleParser();
        options.setXMLReader(parser);

        // An entity resolver already set on the parser is left alone; the options' one is used
        // only as a fallback.
        if (options.getEntityResolver() != null && parser.getEntityResolver() == null) {
            parser.setEntityResolver(options.getEntityResolver());
        }

        // When the compiler is reporting to a JAXP error handler, the parser reports to the same
        // handler, so parse errors and schema errors end up in the same place.
        if (compiler.getErrorReporter() instanceof SchemaFactoryImpl.ErrorReporterWrappingErrorHandler) {
            parser.setErrorHandler(((SchemaFactoryImpl.ErrorReporterWrappingErrorHandler) compiler.getErrorReporter()).getErrorHandler());
        }

        // No DTD validation of the schema document
        options.setDTDValidationMode(Validation.SKIP);

        Sender.send(source, valve, options);

        config.reuseStyleParser(parser);
    }

}
