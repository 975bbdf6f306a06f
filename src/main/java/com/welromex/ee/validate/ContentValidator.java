package com.welromex.ee.validate;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;

/**
 * Abstract superclass of the filters in the Receiver pipeline that validate the content of an element,
 * including its attributes and the creation of validators for its child elements.
 */

public abstract class ContentValidator extends ValidatingFilter {

    /**
     * Name of the element whose content this validator checks; it stays null until
     * setContainingElement is called, and error messages then fall back to the bare word
     * "element".
     */
    private StructuredQName containingElement = null;
    private Location containingElementLocation;

    /**
     * The validator used for the content of the current element.
     */

    protected ContentValidator childValidator;

    /**
     * Flag set if the current element is nilled
     */

    protected boolean nilled = false;

    /**
     * Enum defining whether nillability is allowed or not
     */

    public enum Nillability {
        IGNORED, ALLOWED, DISALLOWED
    }

    /**
     * IGNORED is kept when no element declaration is known. makeValidator replaces it with ALLOWED
     * or DISALLOWED only when a declaration exists.
     */
    private Nillability nillability = Nillability.IGNORED;

    private ElementDecl elementDecl;
    /**
     * Untyped is the default annotation until makeValidator sets the governing or declared type.
     */
    private SchemaType annotation = Untyped.getInstance();

    protected List<String> pendingMessages;

    private NamespaceResolver namespaceResolver;

    /**
     * Create a ContentValidator to validate the content of an element
     *
     * @param next The next receiver in the output pipeline
     */

    public ContentValidator(Receiver next) {
        super(next);
    }

    /**
     * Initialise the content validator, supplying information about the name of the element in scope
     */

    public void setContainingElement(StructuredQName name, /*@Nullable*/ Location locationId) {
        this.containingElement = name;
        this.containingElementLocation = locationId;
    }

    /**
     * Set the declaration of the validated element
     *
     * @param decl the element declaration
     */

    protected void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

    /**
     * Get the declaration of the validated element, if any
     *
     * @return the declaration of the element being validated, or null if not known
     */

    /*@Nullable*/
    protected ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the name of the containing element for error reporting
     *
     * @return the name of the containing element, if there is one
     */

    /*@Nullable*/
    public StructuredQName getContainingElement() {
        return containingElement;
    }

    /**
     * Get the location of the element being validated
     *
     * @return a location identifier
     */

    /*@Nullable*/
    public Location getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get a description of the containing element for use in error messages
     *
     * @return the string "element XXXX"
     */

    protected String getContainingElementName() {
        StructuredQName nn = getContainingElement();
        // A null name gives the bare word "element", so messages still read sensibly for
        // validators built without a containing element.
        return nn == null ? "element" : "element " + Err.wrap(nn.getDisplayName(), Err.ELEMENT);
    }

    /**
     * Get the schema type used to validate the content of an element.
     *
     * @return The type used for validating the content of this element. May return AnyType for an element labelled
     *         xs:anyType, or SimpleType for an element of type xs:anySimpleType
     */

    public abstract SchemaType getSchemaType();

    protected final void setAnnotation(SchemaType annotation) {
        this.annotation = annotation;
    }

    protected final SchemaType getAnnotation() {
        return annotation;
    }

    /**
     * Set the namespace resolver
     *
     * @param resolver the namespace resolver to be used
     */

    void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Get the namespace resolver
     *
     * @return the namespace resolver
     */

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Say whether xsi:nil is permitted for this element
     *
     * @param nillability defines whether xsi:nil is permitted for the element being validated: one of IGNORED, ALLOWED, DISALLOWED
     */

    public void setNillability(Nillability nillability) {
        this.nillability = nillability;
    }

    /**
     * Ask whether xsi:nil is permitted for this element
     *
     * @return one of IGNORED, ALLOWED, DISALLOWED
     */

    public Nillability getNillability() {
        return nillability;
    }

    /**
     * Say whether the current element has xsi:nil=true or not
     *
     * @param nilled true if xsi:nil is true for this element. Supply false if no xsi:nil is present or
     *               if nillable=false for this element.
     */

    public void setNilled(boolean nilled) {
        this.nilled = nilled;
    }

    /**
     * Ask whether the current element has xsi:nil=true or not
     *
     * @return true if xsi:nil is true for this element.
     */

    public boolean isNilled() {
        return nilled;
    }

    /**
     * Start of an element.
     *
     * @param elemName   identifies the name of the element being started, including the prefix
     * @param type       the type annotation of the element
     * @param attributes The attributes of this element
     * @param namespaces The in-scope namespaces for this element
     * @param location   provides information such as line number and system ID
     * @param properties Bit-significant properties which the Receiver can use for optimization
     * @throws XPathException if an error occurs
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {

        // This local variable shadows the childValidator field. The abstract getChildValidator
        // decides which validator handles the child's content, and that validator, not this one,
        // checks the child's attributes.
        ContentValidator childValidator = getChildValidator();
        // The constraint checker must learn the child's declaration before its attributes are
        // validated, so that identity constraints tied to that declaration can see them. A null
        // declaration leaves the checker's previous setting unchanged.
        if (getConstraintChecker() != null) {
            final ElementDecl element = childValidator.getElementDeclaration();
            if (element != null) {
                getConstraintChecker().setElementDeclaration(element);
            }
        }
        final List<NamespaceBinding> additionalNamespaces = new ArrayList<>();
        // The resolver must be the namespaces as supplied, before any additions, because attribute
        // values of QName-like types are resolved against the in-scope bindings seen in the
        // source.
        childValidator.setNamespaceResolver(namespaces);
        // validateAttributes may add attributes, such as defaults, whose values need prefixes that
        // are not yet declared. It records those bindings in additionalNamespaces, which must
        // start empty.
        AttributeMap validatedAtts =
                childValidator.validateAttributes(attributes, additionalNamespaces);

        // The extra bindings are merged before the event is forwarded. Otherwise the downstream
        // element would carry attribute values that use undeclared prefixes. NamespaceMap.put
        // returns a new map, so the result is reassigned.
        for (NamespaceBinding ns : additionalNamespaces) {
            namespaces = namespaces.put(ns.getPrefix(), ns.getURI());
        }

        // A ValidationException raised further down the pipeline is turned into a reported
        // validation error at this element's location, rather than escaping as a plain exception.
        try {
            nextReceiver.startElement(elemName, type, validatedAtts, namespaces, location, properties);
        } catch (ValidationException ve) {
            reportValidationError(ve.getValidationFailure(), true, location);
        }
    }

    /**
     * Factory method to construct a content validator for an element. The choice of actual ContentValidator
     * subclass depends on the kind of content model.
     *
     * @param decl             The element declaration for the element, or null if there is none
     * @param elementName      The name of the element
     * @param locationId       the location of the element in the source document
     * @param validationContext the validation context
     * @param governingType    the schema type that governs the content of the element, as determined by xsi:type,
     *                         or null if there is none
     * @param validation       the validation mode, for example {@link Validation#STRICT}, {@link Validation#SKIP}
     *                         or {@link Validation#BY_TYPE}
     * @param pipe             pipeline configuration
     * @param nextReceiver     the receiver to which validation events are sent
     * @param failures         receives any validation failures that occur
     * @return a new ContentValidator of the appropriate class, set up to validate the content of
     *         the element, or null if a validation failure was added to the list of failures
     * @throws MissingComponentException if a required component is not available
     */

    public static ContentValidator makeValidator(ElementDecl decl,
                                                 StructuredQName elementName,
                                                 Location locationId,
                                                 ValidationContext validationContext,
                                                 SchemaType governingType,
                                                 int validation,
                                                 PipelineConfiguration pipe,
                                                 Receiver nextReceiver,
                                                 List<ValidationFailure> failures)
            throws MissingComponentException {

        ContentValidator val;
        final Configuration config = pipe.getConfiguration();
        Nillability nillability = Nillability.IGNORED;
        // Skip mode gives a SkipValidator only when there is no xsi:type. With an xsi:type,
        // validation falls through to the later branches and the type is still applied.
        if (validation == Validation.SKIP && governingType == null) {
            val = new SkipValidator(nextReceiver);
        } else if (validation == Validation.BY_TYPE) {
            // Validation by type ignores any element declaration. The declaration passed is null,
            // so no fixed or default value from a declaration can apply.
            val = makeValidatorForType(null, governingType, pipe, nextReceiver, failures);
            if (!failures.isEmpty()) {
                return null;
            }
        } else if (decl == null) {
            if (governingType != null) {
                // We have an xsi:type but no element declaration
                val = makeValidatorForType(null, governingType, pipe, nextReceiver, failures);
                if (!failures.isEmpty()) {
                    return null;
                }
            } else {
                // No element declaration, no governing type
                if (validation == Validation.STRICT) {
                    // In strict mode a missing declaration with no xsi:type is a failure. The
                    // error code depends on the host language: XSLT when the pipeline says so,
                    // otherwise XQuery.
                    String message = "Cannot validate "
                            + Err.wrap(elementName.getStructuredQName().getEQName(), Err.ELEMENT)
                            + ": no element declaration available";
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-elt", "1");
                    ve.setErrorCode(pipe.isXSLT() ? "XTTE1512" : "XQDY0084");
                    failures.add(ve);
                    return null;
                }
                // In any mode other than strict, an undeclared element without xsi:type is checked
                // laxly.
                val = new LaxValidator(nextReceiver);
                val.setUnderlyingReceiver(nextReceiver);
            }
        } else {
            // There is a declaration
            if (decl.isAbstract()) {
                // An abstract declaration can never validate an instance, whatever xsi:type says,
                // so this check comes before any type is considered.
                String msg = "Invalid element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) + ": the element is declared to be abstract";
                ValidationFailure ve = new ValidationFailure(msg);
                failures.add(ve);
                return null;
            }
            // Nillability is derived only here, from the declaration. Every other branch leaves it
            // as IGNORED.
            nillability = decl.isNillable() ? Nillability.ALLOWED : Nillability.DISALLOWED;
            // Once an element from this namespace is validated, the namespace is sealed in the
            // configuration.
            config.sealNamespace(decl.getTargetNamespace());
            if (governingType != null && governingType.getFingerprint() == StandardNames.XS_UNTYPED_ATOMIC) {
                ValidationFailure ve = new ValidationFailure("Cannot use xs:untypedAtomic as governing type for validation");
                failures.add(ve);
                return null;
            }
            // Conditional type assignment is attempted only when an attribute inheritor is
            // available. Without one, the declared type is used even if the declaration has type
            // alternatives.
            SchemaType elType = decl.getType();      // may be null if there is a type alternative, or if not type-annotated
            AttributeInheritor inheritor = validationContext.getAttributeInheritor();
            if (inheritor != null && decl.hasTypeAlternatives()) {
                try {
                    elType = getConditionalType(validationContext, decl);
                } catch (XPathException e) {
                    ValidationFailure ve = new ValidationFailure("Failure during conditional type assignment: " + e.getMessage());
                    failures.add(ve);
                    return null;
                }
            }
            // With both a declared type and an xsi:type, the xsi:type wins only if it is validly
            // derived. Blocking from the declaration and from the type are combined with a bitwise
            // OR, so a derivation method blocked by either is rejected.
            if (elType != null && governingType != null) {
                // Both an element declaration and an xsi:type are available. The element declaration validates if the
                // supplied type is the same as or derived from the declared type
                int block = decl.getBlock() | elType.getBlock();
                try {
                    config.checkTypeDerivationIsOK(governingType, elType, block);
                    elType = governingType;
                } catch (SchemaException err) {
                    ValidationFailure ve = new ValidationFailure("The xsi:type is not validly derived from the declared type. " + err.getMessage());
                    ve.setConstraintReference(1, "cvc-elt", "4.3");
                    failures.add(ve);
                    return null;
                }
            }
            // No declared type and no xsi:type means the content is treated as xs:anyType.
            if (elType == null) {
                if (governingType == null) {
                    val = new AnyTypeValidator(nextReceiver);
                } else {
                    val = makeValidatorForType(decl, governingType, pipe, nextReceiver, failures);
                    if (!failures.isEmpty()) {
                        return null;
                    }
                }
            } else if (elType instanceof UserComplexType && ((ComplexType) elType).isAbstract()) {
                if (governingType == null) {
                    ValidationFailure ve = new ValidationFailure("Cannot validate content against an abstract type");
                    ve.setConstraintReference(1, "cvc-complex-type", "1");
                    failures.add(ve);
                    return null;
                } else {
                    val = makeValidatorForType(decl, governingType, pipe, nextReceiver, failures);
                    if (!failures.isEmpty()) {
                        return null;
                    }
                }
            } else {
                // governingType is overwritten so that the annotation set below is the declared or
                // conditionally selected type, not Untyped.
                governingType = elType;
                val = makeValidatorForType(decl, elType, pipe, nextReceiver, failures);
                if (!failures.isEmpty()) {
                    return null;
                }
            }
        }
        assert val != null;
        val.setPipelineConfiguration(pipe);
        val.setContainingElement(elementName.getStructuredQName(), locationId);
        val.setValidationContext(validationContext);
        val.setNillability(nillability);
        val.setElementDeclaration(decl);
        // The annotation is Untyped only when no type was chosen at all, as for the skip, lax and
        // anyType cases.
        val.setAnnotation(
                governingType == null ? Untyped.getInstance() : governingType);

        return val;

    }

    /**
     * Returns the type chosen by the first alternative whose test is true. An alternative with no
     * test is the default and ends the search. If nothing matches, the result is the declared
     * type, which may be null.
     */
    private static SchemaType getConditionalType(ValidationContext validationContext, ElementDecl decl) throws XPathException {
        AttributeInheritor inheritor = validationContext.getAttributeInheritor();
        SchemaType eltype = decl.getType();
        // One skeleton element, built from the start tag, serves as the context item for every
        // test.
        NodeInfo element = inheritor.createSkeletonElementNode();
        for (TypeAlternative alt : decl.getTypeAlternatives()) {
            XPathExpression exp = alt.getCondition();
            if (exp == null) {
                // this is the default type alternative
                eltype = alt.getSchemaType();
                break;
            } else {
                Controller controller = validationContext.getController();
                XPathDynamicContext context = exp.createDynamicContext(controller, element);
                Assertion.setDocumentsAndCollections(controller.getConfiguration(), context);
                // The actual parameters come from the parse options of the inheritor's pipeline.
                // They are bound to the variables declared on this alternative before evaluation.
                ValidationParams actualParams = inheritor.getPipelineConfiguration().getParseOptions().getValidationParams();
                Map<StructuredQName, XPathVariable> declaredParams = alt.getParameters();
                ValidationParams.setValidationParams(declaredParams, actualParams, context);
                try {
                    if (ExpressionTool.effectiveBooleanValue(exp.iterate(context))) {
                        eltype = alt.getSchemaType();
                        break;
                    }
                } catch (XPathException err) {
                    // a dynamic error in the test is reported as a warning, and the alternative is skipped
                    PipelineConfiguration pipe = inheritor.getPipelineConfiguration();
                    XmlProcessingIncident warning = new XmlProcessingIncident(
                            "Dynamic error occurred during evaluation of Conditional Type Alternative test: " + err.getMessage()).asWarning();
                    warning.setCause(err);
                    pipe.getErrorReporter().report(warning);
                }
            }
        }
        return eltype;
    }

    /**
     * Get the validator for the content of a child element.
     *
     * @return the childValidator for the content of a child element
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Get a ContentValidator for an element content model,
     * given the type information from the element declaration. The method examines the
     * supplied schemaType, and returns a ContentValidator that implements this type.
     *
     * @param elementDecl   the element declaration
     * @param schemaType    The type to be validated.
     * @param pipe          the pipeline configuration
     * @param nextReceiver  the next Receiver in the output pipeline, which will receive validation events
     * @param failures      receives any validation failures that occur
     * @return The appropriate ContentValidator, or null if a validation failure was added to the list of failures
     * @throws MissingComponentException if a required component is not found
     */

    public static ContentValidator makeValidatorForType(ElementDecl elementDecl,
                                                        SchemaType schemaType,
                                                        PipelineConfiguration pipe,
                                                        Receiver nextReceiver,
                                                        List<ValidationFailure> failures)
            throws MissingComponentException {
        ContentValidator val;
        // Simple types are tested first; any remaining type is assumed to be a ComplexType by the
        // cast below.
        if (schemaType instanceof SimpleType) {
            val = new SimpleContentValidator(elementDecl, schemaType, nextReceiver);
        } else if (schemaType instanceof AnyType) {
            val = new AnyTypeValidator(elementDecl, nextReceiver);
        } else {
            if (schemaType.getFingerprint() == StandardNames.XS_UNTYPED_ATOMIC) {
                ValidationFailure ve = new ValidationFailure("Cannot use xs:untypedAtomic as governing type for validation");
                failures.add(ve);
                return null;
            }
            ComplexType complexType = (ComplexType) schemaType;
            // Simple-content types are dispatched before the abstract check, so an abstract type
            // with simple content is not rejected here.
            if (complexType.isSimpleContent()) {
                val = new SimpleContentValidator(elementDecl, complexType, nextReceiver);
            } else {
                if (complexType.isAbstract()) {
                    ValidationFailure ve = new ValidationFailure("Cannot validate content against an abstract type");
                    ve.setConstraintReference(1, "cvc-complex-type", "1");
                    failures.add(ve);
                    return null;
                }

                if (complexType.isEmptyContent()) {
                    // These casts require the complex type to be a UserComplexType; any other
                    // ComplexType implementation would fail with a ClassCastException.
                    val = new EmptyContentValidator((UserComplexType) complexType, nextReceiver);

                } else {
                    if (complexType.isAllContent()) {
                        val = new AllElementValidator((UserComplexType) complexType, nextReceiver);
                    } else {
                        val = new ComplexContentValidator(elementDecl, (UserComplexType) complexType, nextReceiver);

                    }
                }
            }
        }
        return val;
    }

    /**
     * Notify the end of the document. Any outstanding validation errors are reported before the
     * event is passed on.
     *
     * @throws XPathException if a validation error is reported
     */
    @Override
    public void endDocument()
            throws XPathException {
        // Errors held back until the end are reported before endDocument goes downstream, so a
        // receiver never sees a completed document that is invalid without an error having been
        // raised.
        reportIfInvalid();
        nextReceiver.endDocument();
    }

    /**
     * Construct the child validator for the content of the element, having now seen its name
     *
     * @param decl        the element declaration
     * @param elementName the name of the current element
     * @param locationId  the location of the element
     * @param process     the validation mode to be used
     * @throws XPathException if an error occurs
     */

    protected void makeChildValidator(ElementDecl decl, StructuredQName elementName, Location locationId, int process) throws XPathException {
        // Failures are reported as non-fatal, so validation of the rest of the document continues.
        List<ValidationFailure> failures = new ArrayList<>();
        childValidator = makeValidator(decl, elementName, locationId, getValidationContext(), getValidationContext().getXSIType(),
                process, getPipelineConfiguration(), getNextReceiver(), failures);
        for (ValidationFailure failure : failures) {
            reportValidationError(failure, false, locationId);
            // When makeValidator returns null, a SkipValidator takes its place. The child's events
            // then still flow to the next receiver, but no further errors come from that content.
            if (childValidator == null) {
                childValidator = new SkipValidator(getNextReceiver());
                childValidator.setValidationContext(getValidationContext());
            }
        }
        // Each child validator shares this validator's constraint checker, so identity constraints
        // span the whole subtree.
        if (childValidator != null) {
            childValidator.setConstraintChecker(getConstraintChecker());
        }
    }

    /**
     * The validateAttributes() method is called before the attributes of the current element are processed.
     * Subclasses that perform validation of attributes override this method. This implementation
     * returns the attributes unchanged.
     *
     * @param atts                 The attributes to be validated, as supplied by the sender.
     * @param additionalNamespaces a list of namespace bindings that are to be added to the in-scope namespaces
     *                             of the element to which these attributes belong. On entry it should be empty.
     * @return The attributes, as updated by the validation process
     * @throws XPathException if an error occurs
     */

    /*@Nullable*/
    public AttributeMap validateAttributes(
            AttributeMap atts, List<NamespaceBinding> additionalNamespaces) throws XPathException {
        // Returning the map unchanged and adding no namespaces is the behaviour for content models
        // that do no attribute validation.
        return atts;
    }


    /**
     * Check that the current element is not nilled
     *
     * @param location the location of the element
     * @throws XPathException if the element is not permitted to be child of a nilled element
     */

    protected void checkNoChildrenWhenNil(Location location) throws XPathException {
        if (nilled) {
            reportContentWhenNil("No child elements are allowed when xsi:nil is true", location);
        }
    }

    /**
     * Check that the current element is not nilled
     *
     * @param location the location of the element
     * @throws XPathException if the element is not permitted to hold character content
     */

    protected void checkNoCharactersWhenNil(Location location) throws XPathException {
        if (nilled) {
            reportContentWhenNil("No character content is allowed when xsi:nil is true", location);
        }
    }

    /**
     * All content under a nilled element breaks the same schema clause, cvc-elt 3.2.1. The error
     * is tied to this validator's schema type.
     */
    private void reportContentWhenNil(String message, Location location) throws XPathException {
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-elt", "3.2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, location);
    }
}
