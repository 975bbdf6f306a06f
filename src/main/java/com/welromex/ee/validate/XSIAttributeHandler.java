package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class handles xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes in the instance
 * document (only if requested).
 */

public class XSIAttributeHandler extends ValidatingFilter {

    private HashSet<String> namespacesEncountered;
    private HashMap<String, URI> schemaDocumentsRead;
    private boolean useXsiSchemaLocation = true;
    private List<ValidationFailure> xsiValidationErrors = new ArrayList<ValidationFailure>(4);

    /**
     * Attributes in the xsi namespace are retyped and acted on here, before the element is passed
     * to the next receiver. Failures from xsi:type and xsi:nil are collected in a list rather than
     * thrown.
     */
    public XSIAttributeHandler(ValidationStack out) {
        super(out);
        namespacesEncountered = new HashSet<String>(10);
        schemaDocumentsRead = new HashMap<String, URI>(10);

        useXsiSchemaLocation = getPipelineConfiguration().getParseOptions().isUseXsiSchemaLocation();
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        useXsiSchemaLocation = pipe.getParseOptions().isUseXsiSchemaLocation();
    }

    /**
     * Start of an element. For each element, we process any xsi attributes
     * we find on that element, annotating them with their types, and we load the schemaDocuments
     * appropriately
     * @param elemName The name of the element
     * @param type     The type annotation of the element
     * @param attributes The attributes of the element
     * @param namespaces The namespaces in scope for the element
     * @param location An object providing information about the module, line, and column where the
     *                 node originated
     * @param properties Bit significant properties
     *
     * @exception net.sf.saxon.trans.XPathException for any failure
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type,
                             AttributeMap attributes, NamespaceMap namespaces, Location location, int properties)
    throws XPathException {

        // look for xsi attributes
        boolean nilled = false;
        // The list is cleared rather than reallocated, so after this it holds only failures from
        // the current element's xsi:nil and xsi:type.
        xsiValidationErrors.clear();
        SchemaType xsiType = null;
        boolean hasXsiAttributes = false;
        // A quick scan first, so an element without xsi attributes passes its original attribute
        // map through untouched.
        for (AttributeInfo att : attributes) {
            String uri = att.getNodeName().getURI();
            if (uri.equals(NamespaceConstant.SCHEMA_INSTANCE)) {
                hasXsiAttributes = true;
                break;
            }
        }


        AttributeMap typedAttributes = attributes;

        if (hasXsiAttributes) {

            // The new list keeps the original attribute order. Each xsi attribute is copied with a
            // type annotation set from its fingerprint. An xsi attribute not matched below keeps
            // its original type but is still copied.
            List<AttributeInfo> list = new ArrayList<AttributeInfo>(attributes.size());
            for (AttributeInfo att : attributes) {
                NodeName attName = att.getNodeName();
                SimpleType attType = att.getType();
                String uri = attName.getURI();
                if (uri.equals(NamespaceConstant.SCHEMA_INSTANCE)) {
                    String value = att.getValue();
                    int fp = attName.obtainFingerprint(getNamePool());
                    if (fp == StandardNames.XSI_SCHEMA_LOCATION) {
                        attType = BuiltInListType.ANY_URIS;
                        // This runs before this element's own namespace is recorded below. So a
                        // schemaLocation on the first element of a namespace does not count as
                        // coming after that namespace.
                        if (useXsiSchemaLocation) {
                            processXsiSchemaLocation(value, location);
                        }
                    } else if (fp == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
                        attType = BuiltInAtomicType.ANY_URI;
                        if (useXsiSchemaLocation) {
                            processXsiNoNamespaceSchemaLocation(location, value);
                        }
                    } else if (fp == StandardNames.XSI_NIL) {
                        attType = BuiltInAtomicType.BOOLEAN;
                        nilled = processXsiNil(value);
                    } else if (fp == StandardNames.XSI_TYPE) {
                        attType = BuiltInAtomicType.QNAME;
                        xsiType = processXsiType(value, namespaces);
                    }

                    list.add(new AttributeInfo(
                            att.getNodeName(),
                            attType,
                            att.getValue(),
                            att.getLocation(),
                            att.getProperties()));
                } else {
                    // not an XSI attribute
                    list.add(att);
                }
            }
            typedAttributes = AttributeMap.fromList(list);
        }

        // Notify the parent pipe component (normally the ValidationStack)

        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack)nextReceiver).setValidationContext(getValidationContext());
            ((ValidationStack)nextReceiver).setIsNilled(nilled);
            ((ValidationStack)nextReceiver).setXsiValidationErrors(xsiValidationErrors);
        }

        // Record the namespaces seen, for use with xsi:schemaLocation

        namespacesEncountered.add(elemName.getURI());
        // Unprefixed attributes add "" here. Any one of them therefore makes a later
        // xsi:noNamespaceSchemaLocation report that the no-namespace location came too late.
        for (AttributeInfo att : attributes) {
            String uri = att.getNodeName().getURI();
            namespacesEncountered.add(uri);
        }
        // This is set even when null, so an xsi:type from an earlier element is not carried over.
        getValidationContext().setXSIType(xsiType);

        nextReceiver.startElement(elemName, type, typedAttributes, namespaces, location, properties);
    }

    /**
     * Process an xsi:schemaLocation attribute (on the current element node)
     * @param value the value of the attribute
     * @param locationId location of the attribute, for error messages
     * @throws net.sf.saxon.trans.XPathException
     *          if
     *          <ul>
     *          <li>the attribute contains an odd number of tokens</li>
     *          <li>a schema document to be read cannot be read</li>
     *          <li>an xsi:schemaLocation attribute appears for a namesapce that was previously used</li>
     *          </ul>
     *
     */

    private void processXsiSchemaLocation(String value, Location locationId) throws XPathException {
        // Tokens are read in pairs, namespace then location. For "urn:a a.xsd urn:b b.xsd", urn:a
        // loads a.xsd and urn:b loads b.xsd. A leftover single token is reported after the loop.
        StringTokenizer st = new StringTokenizer(value, " \t\n\r", false);
        String namespace = null;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (namespace==null) {
                namespace = s;
            } else {
                boolean ignore;
                try {
                    // Don't read the same document twice
                    URI abs = ResolveURI.makeAbsolute(s, getSystemId());
                    // The map holds the last location read for each namespace. The same absolute
                    // URI twice in a row for one namespace is skipped, while a different URI
                    // replaces the entry and is loaded.
                    ignore = abs.equals(schemaDocumentsRead.get(namespace));
                    schemaDocumentsRead.put(namespace, abs);
                } catch (URISyntaxException err) {
                    // If the location cannot be made absolute, the map is left unchanged and the
                    // raw string is still passed to loadSchema.
                    ignore = false;
                }
                if (!ignore) {
                    // This ordering rule applies only when the configured XSD version is not 1.1.
                    if (namespacesEncountered.contains(namespace) && getConfiguration().getXsdVersion() != Configuration.XSD11) {
                        String message = "xsi:schemaLocation namespace " + Err.wrap(namespace) +
                                " has already appeared earlier in the instance document";
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "schema-loc", "4");
                        reportValidationError(ve, false, locationId);
                    }

                    loadSchema(s, namespace);
                }
                namespace = null;
            }
        }
        if (namespace != null) {
            String message = "xsi:schemaLocation must contain an even number of URIs";
            ValidationFailure ve = new ValidationFailure(message);
            reportValidationError(ve, false, locationId);
        }

        // Namespaces are sealed only after every pair has been loaded. Sealing includes pairs
        // skipped as duplicates, but not an unpaired trailing token.
        st = new StringTokenizer(value, " \t\n\r", false);
        namespace = null;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (namespace == null) {
                namespace = s;
            } else {
                getConfiguration().sealNamespace(namespace);
                namespace = null;
            }
        }
    }

    /**
     * Process an xsi:noNamespaceSchemaLocation attribute (on the current element node)
     * @param locationId the location of the attribute, for use in error messages
     * @param value the value of the attribute
     * @throws net.sf.saxon.trans.XPathException
     *          if the attribute is ill-formed
     */

    private void processXsiNoNamespaceSchemaLocation(Location locationId, String value) throws XPathException {
        boolean ignore;
        try {
            // Don't read the same document twice
            URI abs = ResolveURI.makeAbsolute(value, getSystemId());
            // This uses the same duplicate rule as xsi:schemaLocation, with "" as the map key for
            // no-namespace schemas.
            ignore = abs.equals(schemaDocumentsRead.get(""));
            schemaDocumentsRead.put("", abs);
        } catch (URISyntaxException err) {
            ignore = false;
        }
        if (!ignore) {
            if (namespacesEncountered.contains("")) {
                String message = "xsi:noNamespaceSchemaLocation cannot appear after the first " +
                        "no-namespace element or attribute";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "schema-loc", "4");
                reportValidationError(ve, false, locationId);
            }

            loadSchema(value, "");
        }
    }

    /**
     * Process an xsi:nil attribute (on the current element)
     * @param value the value of the attribute
     * @return true if the attribute has value true or 1, false otherwise
     */

    private boolean processXsiNil(String value) {
        // Invalid values are recorded as a failure and treated as not nilled. Only a value that
        // converts to xs:boolean true, such as "true" or "1", gives true.
        ConversionResult v = StringConverter.StringToBoolean.INSTANCE.convertString(value);
        if (v instanceof ValidationFailure) {
            String message = "The value of xsi:nil must be a boolean";
            ValidationFailure ve = new ValidationFailure(message);
            xsiValidationErrors.add(ve);
        }
        return v == BooleanValue.TRUE;
    }

    /**
     * Process an xsi:type attribute. Any error is added to the list of xsi validation errors.
     * @param value The value of the attribute
     * @param nsResolver The namespace context
     * @return the schema type identified by xsi:type, or null if the type is not found, is abstract,
     * or the value is not a valid QName.
     */

    private SchemaType processXsiType(String value, NamespaceResolver nsResolver) {
        // Every failure is added to xsiValidationErrors and yields null rather than an exception.
        // The caller then sets a null xsi:type on the validation context.
        SchemaType xsiType;
        Configuration config = getConfiguration();
        try {
            StructuredQName qName;
            qName = StructuredQName.fromLexicalQName(value, true, false, nsResolver);
            // Only types already known to the configuration are found. A type defined in a schema
            // loaded by a later xsi:schemaLocation on the same element is found only if that
            // attribute was processed first.
            xsiType = config.getSchemaType(qName);
            if (xsiType == null) {
                // the schema type is not known (as yet) to the validator
                String message = "Unknown type " + Err.wrap(value) + " specified in xsi:type attribute";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "4.2");
                xsiValidationErrors.add(ve);
                return null;
            } else {
                // Only complex types are tested for abstractness here.
                if (xsiType instanceof ComplexType && ((ComplexType)xsiType).isAbstract()) {
                    String message = "Type " + Err.wrap(value) + " specified in xsi:type attribute is abstract";
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-type", "2");
                    xsiValidationErrors.add(ve);
                    return null;
                } else {
                    return xsiType;
                }
            }
        } catch (XPathException de) {
            String message = "Invalid QName " + Err.wrap(value)
                    + " specified in xsi:type attribute: " + de.getMessage();
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            xsiValidationErrors.add(ve);
            return null;
        }
    }

    /**
      * Notify the end of the document
      * @exception net.sf.saxon.trans.XPathException for any failure
      */

    @Override
    public void endDocument() throws XPathException {
        // The end event is passed down the pipeline before invalidity is reported.
        super.endDocument();
        reportIfInvalid();
    }


    /**
     * Load another schema document.
     * @param schemaLocation the URI of the schema document to be loaded, as a String
     * @param namespace The namespace that this schema document will contain, or "" if it is a no-namespace schema.
     * This is used to determine whether the reference can be satisfied by an existing composed namespace.
     * @throws net.sf.saxon.trans.XPathException if a failure occurs loading or parsing the new document
     */

    private void loadSchema(String schemaLocation, String namespace) throws XPathException {

        // Only unknown or under-construction namespaces may have further schema documents loaded
        int status = ((EnterpriseConfiguration) getConfiguration()).getNamespaceStatus(namespace);
        // Other statuses return silently, so the schema location is ignored without any message.
        if (status != PreparedSchema.NAMESPACE_UNKNOWN && status != PreparedSchema.NAMESPACE_UNDER_CONSTRUCTION) {
            return;
        }

        // The location is trimmed and resolved against the instance document's system ID.
        String href = Whitespace.trim(schemaLocation);
        String baseURI = getSystemId();
        PipelineConfiguration pipe = null;
        try {
            // The load uses a copy of the pipeline configuration. When the invalidity handler
            // wraps an error reporter, the copy uses that reporter, so schema errors go to the
            // same place as validation errors.
            pipe = new PipelineConfiguration(getPipelineConfiguration());
            InvalidityHandler handler = getValidationContext().getInvalidityHandler();
            if (handler instanceof InvalidityHandlerWrappingErrorReporter) {
                ErrorReporter listener = ((InvalidityHandlerWrappingErrorReporter) handler).getErrorReporter();
                pipe.setErrorReporter(listener);
            }
            EnterpriseConfiguration config2 = (EnterpriseConfiguration)pipe.getConfiguration();

            config2.readSchema(pipe, baseURI, href, namespace);
        } catch (SchemaException e) {
            // A failed load is recoverable if the super schema still validates. In that case the
            // failure becomes two warnings and validation goes on with whatever schema is left.
            try {
                pipe = new PipelineConfiguration(getPipelineConfiguration());
                EnterpriseConfiguration config2 = (EnterpriseConfiguration)pipe.getConfiguration();
                SchemaCompiler compiler = config2.newSchemaCompiler();
                compiler.setPreparedSchema(config2.getSuperSchema());
                config2.getSuperSchema().validate(compiler);
                // If the schema is erroneous, then we report the schema error as a warning. The error may not in fact
                // cause any validation failures with the document being validated. We report the error, but carry on
                // with validation using whatever usable schema is left over.
                ErrorReporter reporter = pipe.getErrorReporter();
                reporter.report(new XmlProcessingException(e).asWarning());
                reporter.report(new XmlProcessingIncident(
                        "Validation will continue without the schema at " + schemaLocation).asWarning());
            } catch (SchemaException err) {
                // The original load failure is rethrown, not the revalidation failure.
                throw XPathException.makeXPathException(e);
            }
        }
    }

}
