/*
 * Extends Saxon's serializer factory with the pipeline pieces that depend on Saxon extension
 * properties: indenters, HTML and XHTML emitters that honour a character-representation choice, an
 * attribute sorter, an optional binary-text filter, a sequence wrapper, and emitters for four
 * extension output methods. It also validates output properties in the Saxon namespace and, for
 * next-in-chain, builds a second transformation whose compiled stylesheet is cached on the current
 * executable. The base factory calls these hooks while it assembles a pipeline. Each hook returns
 * either a receiver that wraps the one passed in or an emitter that later stages write to.
 */
package com.welromex.serialize;

import com.welromex.config.ProfessionalConfiguration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceNormalizerWithSpaceSeparator;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TransformerReceiver;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.serialize.BinaryTextDecoder;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.HTML40Emitter;
import net.sf.saxon.serialize.HTML50Emitter;
import net.sf.saxon.serialize.HTMLEmitter;
import net.sf.saxon.serialize.HexCharacterReferenceGenerator;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.TEXTEmitter;
import net.sf.saxon.serialize.XHTML1Emitter;
import net.sf.saxon.serialize.XHTML5Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

public class SerializerFactoryPE extends SerializerFactory {

    public SerializerFactoryPE(ProfessionalConfiguration config) {
        super(config);
    }

    /**
     * Add a serialization method to the pipeline to support a Saxon extension method
     * (xquery, base64Binary, hexBinary or xml-to-json).
     *
     * @param method the value of the method property
     * @param serializationProperties the serialization properties
     * @param pipe the Pipeline Configuration of the pipeline being constructed
     * @param characterMapExpander a CharacterMapExpander for expanding character maps, or null if no character
     *                             expansion is required
     * @param normalizer proxy receiver used to insert an OutputNormalizer if required (may be null)
     * @param result The StreamResult to contain the output of the serialization
     */
    @Override
    protected SequenceReceiver createSaxonSerializationMethod(String method, SerializationProperties serializationProperties, PipelineConfiguration pipe, CharacterMapExpander characterMapExpander, ProxyReceiver normalizer, StreamResult result) throws XPathException {
        Properties props = serializationProperties.getProperties();
        // The license check runs for every method name before any match is tried, so it comes
        // before the unknown-method error below.
        pipe.getConfiguration().checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "custom serialization", -1);
        // omit-xml-declaration is forced to yes before setOutputProperties so the emitter reads
        // it. Only this method is wrapped by createXMLSerializer, which adds the usual XML stages
        // in front of the emitter.
        if ("Q{http://saxon.sf.net/}xquery".equals(method)) {
            XMLEmitter emitter = new XQueryEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setStreamResult(result);
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            emitter.setOutputProperties(props);
            return createXMLSerializer(emitter,serializationProperties);
        }

        // The two binary methods return their emitter directly, with no further stages in front of
        // it.
        if ("Q{http://saxon.sf.net/}base64Binary".equals(method)) {
            Emitter emitter = new Base64BinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setStreamResult(result);
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            emitter.setOutputProperties(props);
            return emitter;
        }
        if ("Q{http://saxon.sf.net/}hexBinary".equals(method)) {
            Emitter emitter = new HexBinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setStreamResult(result);
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            emitter.setOutputProperties(props);
            return emitter;
        }
        if ("Q{http://saxon.sf.net/}xml-to-json".equals(method)) {
            // The plain text emitter is used for this method
            Emitter emitter = new TEXTEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setStreamResult(result);
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            emitter.setOutputProperties(props);
            return emitter;
        }
        // Reached by any other name in the Saxon namespace, which fails with code SXCH0004.
        XPathException err = new XPathException("Unknown serialization method " + method);
        err.setErrorCode("SXCH0004");
        throw err;

    }

    @Override
    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {
        HTMLIndenterPE r = new HTMLIndenterPE(next, "html");
        r.setOutputProperties(outputProperties);
        return r;
    }

    @Override
    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {
        // Any html-version that begins with "5", such as "5.0", selects the xhtml5 indentation
        // rules; an absent or other version keeps the "xhtml" rules.
        String method = "xhtml";
        String htmlVersion = outputProperties.getProperty("html-version");
        if (htmlVersion != null && htmlVersion.startsWith("5")) {
            method = "xhtml5";
        }
        HTMLIndenterPE r = new HTMLIndenterPE(next, method);
        r.setOutputProperties(outputProperties);
        return r;
    }

    @Override
    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        // Special handling for the different indentation rules for canonical output
        if("yes".equals(outputProperties.getProperty("{http://saxon.sf.net/}canonical"))) {
            // With canonical=yes there is no indentation; only the top-level newlines are added.
            // Otherwise an XMLIndenterPE is configured from the same properties.
            return new OuterNewlineInserter(next);
        } else {
            XMLIndenterPE r = new XMLIndenterPE(next);
            r.setOutputProperties(outputProperties);
            return r;
        }
    }

    @Override
    protected Emitter newXMLEmitter(Properties properties) {
        XMLEmitter emitter = new XMLEmitter();
        // Only the exact value "decimal", after trimming, changes the reference generator here.
        // Any other value, including the semicolon form that setCharacterRepresentation parses,
        // leaves the emitter's default.
        String rep = properties.getProperty("{http://saxon.sf.net/}character-representation");
        rep = Whitespace.trim(rep);
        if ("decimal".equals(rep)) {
            emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
        }
        return emitter;
    }

    @Override
    protected Emitter newHTMLEmitter(Properties properties) {
        HTMLEmitter emitter;
        // html-version 5 selects the HTML5 emitter; otherwise the HTML 4.0 emitter is used.
        if (SaxonOutputKeys.isHtmlVersion5(properties)) {
            emitter = new HTML50Emitter();
        } else {
            emitter = new HTML40Emitter();
        }
        setCharacterRepresentation(emitter, properties);
        return emitter;
    }

    @Override
    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties) {
        // The sorter builds its ranking table from saxon:attribute-order when setOutputProperties
        // is called, so that call has to come before any element reaches it.
        AttributeSorter r = new AttributeSorter(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    @Override
    protected net.sf.saxon.event.Receiver newNamespaceSorter(Receiver next, Properties outputProperties) {
        // Namespace sorting adds no stage: the next receiver is returned unchanged.
        return next;
    }

    /**
     * The property value is split at its first ';' into a representation for non-ASCII characters
     * and one for excluded characters. Without a ';', both parts take the same trimmed value, and
     * an absent property changes nothing. Example: "entity;decimal" sets escaping on and selects
     * the decimal entity generator; "hex", or any unrecognised word, selects hexadecimal
     * references.
     */
    private void setCharacterRepresentation(XMLEmitter emitter, Properties properties) {
        String rep = properties.getProperty("{http://saxon.sf.net/}character-representation");
        if (rep != null) {
            int semi = rep.indexOf(';');
            String nonASCIIrep;
            String excludedRep;
            if (semi < 0) {
                nonASCIIrep = Whitespace.trim(rep);
                excludedRep = nonASCIIrep;
            } else {
                nonASCIIrep = Whitespace.trim(rep.substring(0, semi));
                excludedRep = Whitespace.trim(rep.substring(semi + 1));
            }
            // A "native" excluded part is read as "entity". It then falls to the hexadecimal
            // entity branch below, because only "decimal" selects the decimal variant.
            if ("native".equals(excludedRep)) {
                excludedRep = "entity";
            }
            if ("native".equals(nonASCIIrep)) {
                // no action: this is the default
            } else {
                // Every representation other than "native" turns on escaping of non-ASCII
                // characters before the generator is chosen.
                emitter.setEscapeNonAscii(true);
                if ("entity".equals(nonASCIIrep)) {
                    if ("decimal".equals(excludedRep)) {
                        emitter.setCharacterReferenceGenerator(
                                HTMLEntityReferenceGenerator.DECIMAL);
                    } else {
                        emitter.setCharacterReferenceGenerator(
                                HTMLEntityReferenceGenerator.HEX);
                    }
                } else if ("decimal".equals(nonASCIIrep)) {
                    emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
                } else {
                    emitter.setCharacterReferenceGenerator(HexCharacterReferenceGenerator.THE_INSTANCE);
                }

            }
        }
    }

    @Override
    protected Emitter newXHTMLEmitter(Properties properties) {
        // The XHTML5 emitter is chosen when the html-version is 5; otherwise the XHTML 1 emitter
        // is used.
        boolean is5 = SaxonOutputKeys.isXhtmlHtmlVersion5(properties);
        XMLEmitter emitter = is5 ? new XHTML5Emitter() : new XHTML1Emitter();
        setCharacterRepresentation(emitter, properties);
        return emitter;
    }

    @Override
    public Receiver addTextOutputFilter(Receiver next, Properties properties) throws XPathException {
        // Only recognize-binary=yes inserts a BinaryTextDecoder; any other value or an absent
        // value returns next, so no stage is added.
        boolean recognize = "yes".equals(properties.getProperty("{http://saxon.sf.net/}recognize-binary"));
        if(recognize) {
            return new BinaryTextDecoder(next, properties);
        } else {
            return next;
        }
    }

    @Override
    public SequenceReceiver prepareNextStylesheet(PipelineConfiguration pipe, String href, String baseURI, Result result)
            throws XPathException {

        Configuration config = pipe.getConfiguration();

        // The license is checked before any lookup, resolution or compilation work.
        config.checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "saxon:next-in-chain", -1);

        PreparedStylesheet thisStylesheet = (PreparedStylesheet) pipe.getController().getExecutable();
        // The cache is keyed on both href and baseURI and held by the current stylesheet. After
        // one miss compiles and stores the next stylesheet, later calls with the same pair reuse
        // it.
        PreparedStylesheet next = thisStylesheet.getCachedStylesheet(href, baseURI);
        if (next == null) {
            // Construct a Source object based on the URI of the next stylesheet
            Source source = null;
            try {
                // The pipeline's own URI resolver is tried first. The controller's standard
                // resolver is used when there is no pipeline resolver or it returns null. A
                // TransformerException from either is rethrown as an XPathException.
                if (pipe.getURIResolver() != null) {
                    source = pipe.getURIResolver().resolve(href, baseURI);
                }
                if (source == null) {
                    source = pipe.getController().getStandardURIResolver().resolve(href, baseURI);
                }
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }

            // Compile the next stylesheet
            CompilerInfo compilerInfo = new CompilerInfo(config.getDefaultXsltCompilerInfo());
            // The compiler options start as a copy of the configuration defaults and then take the
            // configuration's bytecode, edition and just-in-time settings.
            compilerInfo.setGenerateByteCode(config.isGenerateByteCode(HostLanguage.XSLT));
            compilerInfo.setTargetEdition(config.getEditionCode());
            compilerInfo.setJustInTimeCompilation(config.isJITEnabled());
            next = Compilation.compileSingletonPackage(config, compilerInfo, source);
            thisStylesheet.putCachedStylesheet(href, baseURI, next);
        }

        // Construct a Receiver to receive the output of the next stylesheet
        Receiver destination = next.getConfiguration().getSerializerFactory().getReceiver(result,
                next.getDeclaredSerializationProperties(), pipe);

        // Set up the pipeline for the next stylesheet
        XsltController nextController = next.newController();
        // The destination is built by the next stylesheet's own serializer factory from its
        // declared serialization properties. The output format therefore follows the next
        // stylesheet, not the current one.
        TransformerReceiver nextTransformer = new TransformerReceiver(nextController);
        // An empty parameter set is supplied, so no parameter values pass from this transformation
        // to the next one.
        nextController.initializeController(new GlobalParameterSet());
        // The next transformation takes the current controller's base output URI as its system id.
        nextTransformer.setSystemId(pipe.getController().getBaseOutputURI());
        nextTransformer.setPipelineConfiguration(new PipelineConfiguration(pipe));
        nextTransformer.setDestination(destination);
        // The result sequence is normalized, with a space between adjacent items, before it
        // reaches the next transformation.
        return new SequenceNormalizerWithSpaceSeparator(nextTransformer);
    }

    /**
     * Make a SequenceWrapper - this is used for wrapping a sequence with an XML wrapper for serialisation
     * when the saxon:wrap-result-sequence output property is set.
     * @param destination the receiver of the wrapped output
     */

    @Override
    public SequenceWrapper newSequenceWrapper(Receiver destination) {
        return new SequenceWrapperPE(destination);
    }

    /**
     * Validate a serialization property
     *
     * @param key   the name of the property (which may have any namespace prefix)
     * @param value the value of the property as written, without any normalization
     * @return the value of the property after validation, with any normalization performed
     * @throws net.sf.saxon.trans.XPathException
     *          if either key or value are invalid, or if the combination of key and value is invalid
     */
    @Override
    public String checkOutputProperty(String key, String value) throws XPathException {

        // Only keys in the Saxon namespace are handled here; every other key goes to the base
        // class check.
        if (key.startsWith("{http://saxon.sf.net/}")) {

            switch (key) {
                // These need a non-negative integer; a null value skips both the license check and
                // the number check.
                case "{http://saxon.sf.net/}indent-spaces":
                case "{http://saxon.sf.net/}line-length":
                    if (value != null) {
                        checkExtensions(key);
                        checkNonNegativeInteger(key, value);
                    }
                    break;
                // These keys only need the license check; their values are accepted as written.
                case "{http://saxon.sf.net/}character-representation":
                case "{http://saxon.sf.net/}property-order":
                case "{http://saxon.sf.net/}next-in-chain":
                case "{http://saxon.sf.net/}next-in-chain-base-uri":
                case "{http://saxon.sf.net/}newline":
                    if (value != null) {
                        checkExtensions(key);
                    }
                    break;
                // These take yes or no, and value is replaced by the result of checkYesOrNo.
                case "{http://saxon.sf.net/}canonical":
                case "{http://saxon.sf.net/}require-well-formed":
                case "{http://saxon.sf.net/}recognize-binary":
                case "{http://saxon.sf.net/}wrap-result-sequence":
                case "{http://saxon.sf.net/}single-quotes":
                    if (value != null) {
                        checkExtensions(key);
                        value = checkYesOrNo(key, value);
                    }
                    break;
                // These take yes or no without any license check.
                case "{http://saxon.sf.net/}supply-source-locator":
                case "{http://saxon.sf.net/}unfailing":
                    if (value != null) {
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case "{http://saxon.sf.net/}double-space":
                    if (value != null) {
                        checkExtensions(key);
                        checkListOfEQNames(key, value);
                    }
                    break;
                // These keys are accepted without any check and keep their value.
                case "{http://saxon.sf.net/}stylesheet-version":
                case "{http://saxon.sf.net/}parameter-document-base-uri":
                    break;
                case "{http://saxon.sf.net/}attribute-order":
                    if (value != null) {
                        checkExtensions(key);
                        // The value becomes the normalized EQName list, in which "*" is allowed.
                        value = checkListOfEQNamesAllowingStar(key, value);
                    }
                    break;
                default:
                    // Any other key in the Saxon namespace fails with XQST0109, even when the
                    // value is null.
                    throw new XPathException("Unknown serialization parameter " + Err.wrap(key), "XQST0109");
            }
        } else {
            value = super.checkOutputProperty(key, value);

        }
        return value;
    }

    @Override
    protected void checkExtensions(String key) {
        // The key is added to the feature description, so a license failure names the property
        // involved.
        getConfiguration().checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "custom serialization " + key, -1);
    }

    /**
     * Get the comparer to sort atomic values according to the serialization property order specified
     *
     * @param propertyOrder the order specification as a string, for example "indent-spaces method"
     * @return a comparer that can be used to sort values into the requested order
     */
    @Override
    protected Comparator<AtomicValue> getPropertySorter(String propertyOrder) {
        // Listed keys before any "*" rank 0, 1, 2, and so on. Each "*" adds MIDDLE_GROUND to the
        // rank. Unlisted keys compare as if they had rank MIDDLE_GROUND. Example "method *
        // indent": method=0 and indent=10000001, so an unlisted "version" sorts after method and
        // before indent.
        int MIDDLE_GROUND = 10000000;
        Map<String, Integer> knownKeys = new HashMap<>();
        int pos = 0;
        StringTokenizer tokenizer = new StringTokenizer(propertyOrder, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken();
            if (key.equals("*")) {
                pos += MIDDLE_GROUND;
                // A leading "*" would give the next key exactly MIDDLE_GROUND, which would tie
                // with unlisted keys. The bump makes it 10000001, so the key sorts after them.
                if (pos == MIDDLE_GROUND) {
                    pos++;
                }
                continue;
            }
            knownKeys.put(key, pos++);
        }

        // Keys are looked up by each atomic value's string value, so the comparator ranks values
        // by their text alone.
        return (value0, value1) -> {
            Integer rank0 = knownKeys.get(value0.getStringValue());
            Integer rank1 = knownKeys.get(value1.getStringValue());
            if (rank0 != null) {
                if (rank1 == null) {
                    return rank0.compareTo(MIDDLE_GROUND);
                } else {
                    return rank0.compareTo(rank1);
                }
            } else {
                if (rank1 != null) {
                    return Integer.compare(MIDDLE_GROUND, rank1);
                } else {
                    // When neither value is listed, they are ordered by String.compareTo on their
                    // string values.
                    return value0.getStringValue().compareTo(value1.getStringValue());
                }
            }
        };
    }
}
