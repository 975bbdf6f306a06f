// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Options for parsing and validating a source document.
 */
public class ParseOptions {

    private int schemaValidation = Validation.STRIP;
    private int dtdValidation = Validation.STRIP;
    private StructuredQName topLevelElement;
    private SchemaType topLevelType;
    private SpaceStrippingRule spaceStrippingRule;
    private ValidationParams validationParams;
    private ValidationStatisticsRecipient validationStatisticsRecipient;
    private boolean addCommentsAfterValidationErrors;
    private boolean expandAttributeDefaults = true;
    private boolean useXsiSchemaLocation = true;
    private boolean checkEntityReferences;
    private boolean continueAfterValidationErrors;
    private boolean pleaseClose;
    private int validationErrorLimit = Integer.MAX_VALUE;
    private EntityResolver entityResolver;
    private ErrorReporter errorReporter;
    private InvalidityHandler invalidityHandler;
    private XMLReader parser;
    private Supplier<XMLReader> parserMaker;
    private Set<? extends Accumulator> applicableAccumulators;

    public ParseOptions() {
    }

    public ParseOptions(ParseOptions p) {
        schemaValidation = p.schemaValidation;
        dtdValidation = p.dtdValidation;
        topLevelElement = p.topLevelElement;
        topLevelType = p.topLevelType;
        spaceStrippingRule = p.spaceStrippingRule;
        validationParams = p.validationParams;
        validationStatisticsRecipient = p.validationStatisticsRecipient;
        addCommentsAfterValidationErrors = p.addCommentsAfterValidationErrors;
        expandAttributeDefaults = p.expandAttributeDefaults;
        useXsiSchemaLocation = p.useXsiSchemaLocation;
        checkEntityReferences = p.checkEntityReferences;
        continueAfterValidationErrors = p.continueAfterValidationErrors;
        pleaseClose = p.pleaseClose;
        validationErrorLimit = p.validationErrorLimit;
        entityResolver = p.entityResolver;
        errorReporter = p.errorReporter;
        invalidityHandler = p.invalidityHandler;
        parser = p.parser;
        parserMaker = p.parserMaker;
        applicableAccumulators = p.applicableAccumulators;
    }

    public int getSchemaValidationMode() {
        return schemaValidation;
    }

    public void setSchemaValidationMode(int mode) {
        schemaValidation = mode;
    }

    public void setDTDValidationMode(int mode) {
        dtdValidation = mode;
    }

    public StructuredQName getTopLevelElement() {
        return topLevelElement;
    }

    public void setTopLevelElement(StructuredQName elementName) {
        topLevelElement = elementName;
    }

    public SchemaType getTopLevelType() {
        return topLevelType;
    }

    public void setTopLevelType(SchemaType type) {
        topLevelType = type;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    public void setValidationParams(ValidationParams params) {
        validationParams = params;
    }

    public ValidationStatisticsRecipient getValidationStatisticsRecipient() {
        return validationStatisticsRecipient;
    }

    public boolean isAddCommentsAfterValidationErrors() {
        return addCommentsAfterValidationErrors;
    }

    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    public boolean isCheckEntityReferences() {
        return checkEntityReferences;
    }

    public void setCheckEntityReferences(boolean check) {
        checkEntityReferences = check;
    }

    public boolean isContinueAfterValidationErrors() {
        return continueAfterValidationErrors;
    }

    public boolean isPleaseCloseAfterUse() {
        return pleaseClose;
    }

    public int getValidationErrorLimit() {
        return validationErrorLimit;
    }

    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public void setErrorReporter(ErrorReporter reporter) {
        errorReporter = reporter;
    }

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    public void setInvalidityHandler(InvalidityHandler handler) {
        invalidityHandler = handler;
    }

    public XMLReader getXMLReader() {
        return parser;
    }

    public void setXMLReader(XMLReader parser) {
        this.parser = parser;
    }

    public Supplier<XMLReader> getXMLReaderMaker() {
        return parserMaker;
    }

    public Set<? extends Accumulator> getApplicableAccumulators() {
        return applicableAccumulators;
    }

    public void setApplicableAccumulators(Set<? extends Accumulator> accumulators) {
        applicableAccumulators = accumulators;
    }

    /**
     * Close any stream or reader held by a Source.
     */
    public static void close(Source source) {
        try {
            if (source instanceof StreamSource) {
                StreamSource ss = (StreamSource) source;
                InputStream in = ss.getInputStream();
                if (in != null) {
                    in.close();
                }
                Reader r = ss.getReader();
                if (r != null) {
                    r.close();
                }
            } else if (source instanceof SAXSource) {
                InputSource is = ((SAXSource) source).getInputSource();
                if (is != null) {
                    if (is.getByteStream() != null) {
                        is.getByteStream().close();
                    }
                    if (is.getCharacterStream() != null) {
                        is.getCharacterStream().close();
                    }
                }
            }
        } catch (IOException e) {
            // nothing to be done
        }
    }
}
