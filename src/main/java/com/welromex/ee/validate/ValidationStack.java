package com.welromex.ee.validate;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.adjunct.BooleanFnFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SinkFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.wrapper.VirtualCopy;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class is the head of a pipeline of components performing schema validation on a document.
 * Its destination (nextReceiver) is the head of a stack of ContentValidator objects.
 * The ValidationStack is responsible for handling the initial part of the input, which begins before
 * the root element is notified.
 */

public class ValidationStack extends ValidatingFilter {

    private Stack<ContentValidator> stack = new Stack<>();
    private Stack<Location> locationStack = new Stack<>();
    private Receiver outputReceiver;
    private ContentValidator initialValidator;
    private List<ValidationFailure> xsiValidationErrors;
    // List of any errors found when validating xsi:type etc at the start element event
    private int initialValidationMode;
    private SchemaType initialType;
    private boolean isNilled = false;
    private NodeName topLevelElement = null;
    private AssertionTreeBuilder assertionBuilder;
    private WatchManager watchManager;
    private TinyBuilder builder;
    private int builderDepth;
    private Map<SchemaComponent, Integer> statistics;


    /**
     * Create a ValidationStack
     *
     * @param initialValidationMode the validation mode used for the top-level element
     * @param initialType           Either null or a SchemaType, indicating a requirement that
     *                              the top-level element be validated against this SchemaType
     * @param next                  the next receiver in the chain
     */

    public ValidationStack(Receiver next, int initialValidationMode, SchemaType initialType) {
        super(next);
        this.outputReceiver = next;
        this.initialValidationMode = initialValidationMode;
        this.initialType = initialType;
        PipelineConfiguration pipe = next.getPipelineConfiguration();
        setPipelineConfiguration(pipe);
        assertionBuilder = (AssertionTreeBuilder)pipe.getComponent(AssertionTreeBuilder.class.getName());
        watchManager = (WatchManager)pipe.getComponent(WatchManager.class.getName());
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        if (pipe.getController() == null) {
            // Set up a schema-aware Controller if there is none
            Controller controller = new Controller(pipe.getConfiguration());
            controller.getExecutable().setSchemaAware(true);
            pipe.setController(controller);
        }
        // Statistics are collected only if the parse options have someone to receive them;
        // endDocument passes the map to that recipient.
        if (pipe.getParseOptions().getValidationStatisticsRecipient() != null) {
            setKeepStatistics(true);
        }
    }

    /**
     * Set the name of the top-level element that the document must have.
     *
     * @param name the name of the top-level element
     */

    public void setTopLevelElement(NodeName name) {
        topLevelElement = name;
    }


    /**
     * Get the name of the top-level element required, or null if no top-level element has been set
     *
     * @return the name of the top-level element required, or null
     */

    public NodeName getTopLevelElement() {
        return topLevelElement;
    }

    /**
     * Notify an unparsed entity URI.
     *
     * @param name     The name of the unparsed entity
     * @param uri      The system identifier of the unparsed entity
     * @param publicId The public identifier of the unparsed entity
     */

    @Override
    public void setUnparsedEntity(String name, String uri, String publicId)
            throws XPathException {
        super.setUnparsedEntity(name, uri, publicId);
        ConstraintChecker cc = getConstraintChecker();
        if (cc != null) {
            cc.setUnparsedEntity(name, uri, publicId);
        }
    }

    /**
     * Declare that the element is nilled. This method can be called to define the value of the nilled property
     * if the element is xsi:nil.
     *
     * @param nilled true if the element has the nilled property set, for example if xsi:nil="true"
     */

    public void setIsNilled(boolean nilled) {
        isNilled = nilled;
    }

    /**
     * Set any validation failures encountered at the level of xsi:type, xsi:nil.
     * Validation of these attributes needs to be deferred until the start tag of the element
     * is encountered, but errors need to be reported earlier
     *
     * @param errors the list of validation errors encountered
     */

    public void setXsiValidationErrors(List<ValidationFailure> errors) {
        this.xsiValidationErrors = errors;
    }

    /**
     * Start of an element.
     *
     * @param elemName   The element name
     * @param typeCode   The type annotation of the element
     * @param attributes The attributes of this element
     * @param namespaces The in-scope namespaces of this element: generally this is all the in-scope
     *                   namespaces, without relying on inheriting namespaces from parent elements
     * @param location   provides information such as line number and system ID.
     * @param properties Bit significant properties of the element; the nilled bit is added
     *                   if the element is nilled
     * @throws XPathException if an error occurs
     */
    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // One saved location is pushed per start tag and popped in endElement, so the two stacks
        // stay the same depth; a saved copy is taken because the Location object passed in may be
        // reused by the parser for later events.
        locationStack.push(location.saveLocation());
        SchemaType xsiType = getValidationContext().getXSIType();
        if (isNilled) {
            // mark the element as nilled
            properties |= 0x10;
        }
        PipelineConfiguration pipe = getPipelineConfiguration();


        try {
            int fp = elemName.obtainFingerprint(getNamePool());
            if (stack.isEmpty()) {
                // this is the root element
                ContentValidator initial;
                // A preset initial validator is used only when the root has no xsi:type; an
                // xsi:type always forces a validator to be chosen or adjusted below.
                if (initialValidator != null && xsiType == null) {
                    initial = initialValidator;
                } else {
                    if (topLevelElement != null && !topLevelElement.equals(elemName)) {
                        String required = Err.wrap(topLevelElement.getDisplayName(), Err.ELEMENT);
                        String actual = Err.wrap(elemName.getDisplayName(), Err.ELEMENT);
                        // When the two names display the same (same local name and prefix but
                        // different namespace), the full EQName forms are used so the message
                        // shows the difference.
                        if (required.equals(actual)) {
                            required = topLevelElement.getStructuredQName().getEQName();
                            actual = elemName.getStructuredQName().getEQName();
                        }
                        ValidationFailure ve = new ValidationFailure(
                                "Top-level element name is " +  actual +
                                        ", required name is " + required);
                        reportValidationError(ve, false, location);
                    }
                    Receiver initialReceiver = getNextReceiver();
                    List<ValidationFailure> failures = new ArrayList<>(1);
                    if (xsiType != null) {
                        // if type is specified, validate against it regardless of any other declarations
                        if (initialReceiver instanceof EmptyContentValidator
                                || initialReceiver instanceof AnyTypeValidator
                                || initialReceiver instanceof LaxValidator) {
                            initial = ContentValidator.makeValidatorForType(null, xsiType, pipe, outputReceiver, failures);
                        } else if (initialReceiver instanceof SimpleContentValidator) {
                            SchemaType type = ((SimpleContentValidator) initialReceiver).getSchemaType();
                            try {
                                // The xsi:type must derive from the type already required by the
                                // next receiver; a SchemaException here stops validation even when
                                // recovery from validation errors is enabled.
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((SimpleContentValidator) initialReceiver).setSchemaType(xsiType);
                            initial = (ContentValidator) getNextReceiver();
                        } else if (initialReceiver instanceof ComplexContentValidator) {
                            SchemaType type = ((ComplexContentValidator) initialReceiver).getSchemaType();
                            try {
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((ComplexContentValidator) initialReceiver).setSchemaType((UserComplexType)xsiType);
                            initial = (ContentValidator) getNextReceiver();
                        } else {
                            // build a validator from the element declaration and the xsi:type
                            ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fp);
                            initial = ContentValidator.makeValidator(
                                    decl, elemName.getStructuredQName(), location, getValidationContext(), xsiType,
                                    initialValidationMode, pipe, outputReceiver, failures);
                        }
                    } else if (initialReceiver instanceof ContentValidator) {
                        // the actual receiver is just a different way of specifying the required schema type
                        initial = (ContentValidator) getNextReceiver();
                    } else if (initialType != null) {
                        initial = ContentValidator.makeValidatorForType(
                                null, initialType, pipe, outputReceiver, failures);
                    } else {
                        // check that this name is known in the schema
                        final ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fp);
                        initial = ContentValidator.makeValidator(
                                decl, elemName.getStructuredQName(), location,
                                getValidationContext(), null, initialValidationMode, pipe, outputReceiver, failures);
                        if (decl != null && !decl.isNillable() &&
                        		attributes.get("http://www.w3.org/2001/XMLSchema-instance", "nil") != null) {
                        	String message = "The element is not nillable, so xsi:nil must not be present";
                        	ValidationFailure ve = new ValidationFailure(message);
                        	ve.setConstraintReference(1, "cvc-elt", "3.1");
                        	// The error is added to the list given to setXsiValidationErrors and
                        	// reported just below with the other xsi errors; this relies on that
                        	// list having been set.
                        	xsiValidationErrors.add(ve);
                        }
                    }
                    // Only the first failure from building the validator is reported; the root is
                    // then validated laxly so processing can continue.
                    if (!failures.isEmpty()) {
                        reportValidationError(failures.get(0), false, location);
                        initial = new LaxValidator(getNextReceiver());
                    }
                    assert initial != null;
                    initial.setValidationContext(getValidationContext());
                }
                SchemaType annotation = initial.getAnnotation();
                initial.setConstraintChecker(getConstraintChecker());
                initial.setNamespaceResolver(namespaces);
                initial.setNilled(isNilled);
                // A skip validator suppresses the xsi:type and xsi:nil errors, since the element's
                // content is not being validated.
                if (!(initial instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
                	for (ValidationFailure err : xsiValidationErrors) {
                		reportValidationError(err, false, location);
                	}
                }
                SchemaType type = initial.getSchemaType();
                List<NamespaceBinding> additionalNamespaces = new ArrayList<>();
                // Attribute validation may introduce namespace bindings (for example for
                // QName-valued defaults), which are added to the namespaces written with the start
                // tag.
                AttributeMap validatedAttributes = initial.validateAttributes(attributes, additionalNamespaces);
                for (NamespaceBinding ns : additionalNamespaces) {
                    namespaces = namespaces.put(ns.getPrefix(), ns.getURI());
                }
                if (initial instanceof SimpleContentValidator && type.isIdType()) {
                    pipe.getErrorReporter().report(
                            new XmlProcessingIncident(
                                    "During validation, using an ID element at the outermost level has no effect")
                            .asWarning());
                }

                ConstraintChecker constraintChecker = getConstraintChecker();
                if (constraintChecker != null) {
                    ElementDecl element = initial.getElementDeclaration();
                    if (element != null) {
                        constraintChecker.setElementDeclaration(element);
                    }
                }

                // The root start tag goes straight to the output receiver with the validator's
                // annotation; child start tags are instead passed through the validator on top of
                // the stack.
                outputReceiver.startElement(elemName, annotation, validatedAttributes, namespaces, location, properties);
                if ((type instanceof UserComplexType) && ((UserComplexType)type).hasAssertions()) {
                    prepareForAssertions(elemName, type, validatedAttributes, namespaces, location, properties, pipe);
                }
                // The root validator is pushed only after its start tag has been written, so the
                // stack stays empty if any step above throws.
                stack.push(initial);
            } else {
                ContentValidator v0 = stack.peek();
                v0.startElement(elemName, typeCode, attributes, namespaces, location, properties);
                ContentValidator v1 = v0.getChildValidator();
                v1.setValidationContext(getValidationContext());
                v1.setUnderlyingReceiver(outputReceiver);
                v1.setNamespaceResolver(namespaces);
                if (statistics != null) {
                    incrementStatistics(v1.getElementDeclaration());
                    incrementStatistics(v1.getSchemaType());
                }
                // Later events go to the child validator until its endElement restores the parent
                // as the underlying receiver.
                this.setUnderlyingReceiver(v1);
                stack.push(v1);
                if (!(v1 instanceof SkipValidator)) {
                	if (!xsiValidationErrors.isEmpty()) {
                		for (ValidationFailure err : xsiValidationErrors) {
                			reportValidationError(err, false, location);
                		}
                	}
                }
                SchemaType type = v1.getSchemaType();
                if ((type instanceof UserComplexType) && ((UserComplexType)type).hasAssertions()) {
                    // The assertions are passed the validated attributes, so we need to validate them now
                    List<NamespaceBinding> additionalNamespaces = new ArrayList<>();
                    // These attributes are validated here only to feed the assertions; the child
                    // validator has already handled the start tag itself.
                    AttributeMap validatedAtts = v1.validateAttributes(attributes, additionalNamespaces);
                    for (NamespaceBinding ns : additionalNamespaces) {
                        namespaces = namespaces.put(ns.getPrefix(), ns.getURI());
                    }
                    prepareForAssertions(elemName, type, validatedAtts, namespaces, location, properties, pipe);
                }
            }
            // Counts nested start tags while an assertion tree is being built; this runs after
            // prepareForAssertions, so an element that just opened the builder is counted as depth
            // one.
            if (builder != null) {
                builderDepth++;
            }

        } catch (ValidationException ve) {

            // A failure is reported at most once, even if the same exception is seen again further
            // up the pipeline.
            if (!ve.hasBeenReported()) {
                reportValidationError(ve.getValidationFailure(), true, location);
                ve.setHasBeenReported(true);
            }

            // When recovery is enabled the error is swallowed and the element's events continue;
            // otherwise the exception ends validation.
            if (!pipe.isRecoverFromValidationErrors()) {
                throw ve;
            }
        }

    }

    private void prepareForAssertions(NodeName elemName, SchemaType type, AttributeMap validatedAttributes,
                                      NamespaceMap namespaces, Location location, int properties,
                                      PipelineConfiguration pipe) throws XPathException {
        Set<Assertion> assertions = ((UserComplexType)type).getAssertions();
        boolean buildTree = false;
        ElementImpl stub = null;
        for (Assertion a : assertions) {
            // A motionless assertion can only look at this element's name, attributes and
            // namespaces, so it is tested immediately on a childless stub element rather than
            // waiting for the content.
            if (a.getSweep() == Sweep.MOTIONLESS) {
                // Need to test the assertion on just this element, so we construct a dummy
                // node to use as the context item.
                if (stub == null) {
                    LinkedTreeBuilder stubBuilder = new LinkedTreeBuilder(pipe);
                    stubBuilder.open();
                    stubBuilder.startElement(elemName, Untyped.INSTANCE, validatedAttributes, namespaces, location, properties);
                    stubBuilder.endElement();
                    stubBuilder.close();
                    stub = (ElementImpl) stubBuilder.getCurrentRoot();
                }
                Controller controller = getValidationContext().getController();
                XPathDynamicContext context = a.getCondition().createDynamicContext(controller, stub);
                boolean ok;
                try {
                    ok = a.getCondition().effectiveBooleanValue(context);
                } catch (XPathException err) {
                    // An evaluation error in the assertion is treated the same as the assertion
                    // returning false, so it is reported as a validation failure rather than
                    // propagated.
                    ok = false;
                }
                if (!ok) {
                    String message = "Element " + elemName + " does not satisfy assertion";
                    if (a.getMessage() != null) {
                        message += ". " + a.getMessage();
                    } else {
                        message = message + " " + Whitespace.collapseWhitespace(a.getConditionText());
                    }
                    ValidationFailure error = new ValidationFailure(message);
                    error.setLocator(location);
                    error.setConstraintReference(1, "sec-cvc-assertion", "0");
                    reportValidationError(error, true, location);
                }

            } else if (a.getSweep() == Sweep.CONSUMING && builder == null) {
                Controller controller = getValidationContext().getController();
                XPathContext context = controller.newXPathContext();
                context.setCurrentIterator(new ManualIterator(watchManager.getCurrentNode()));
                Inversion inversion = Inversion.invertExpression(a.getCondition().getInternalExpression(), false);
                ItemFeed assertionResultHandler = new SinkFeed(context) {
                    @Override
                    public void append(Item item) throws XPathException {
                        // Only a false boolean produces an error; any other item is ignored.
                        if (item instanceof BooleanValue && !((BooleanValue) item).getBooleanValue()) {
                            String message = "Element " + elemName + " does not satisfy assertion";
                            if (a.getMessage() != null) {
                                message += ". " + a.getMessage();
                            } else {
                                message = message + " " + Whitespace.collapseWhitespace(a.getConditionText());
                            }
                            ValidationFailure error = new ValidationFailure(message);
                            error.setLocator(location);
                            error.setConstraintReference(1, "sec-cvc-assertion", "0");
                            ValidationStack.this.reportValidationError(error, true, location);
                        }
                    }

                    @Override
                    public boolean handlesAppend() {
                        return true;
                    }
                };
                assertionResultHandler.setPipelineConfiguration(pipe);
                ItemFeed booleanCapture = new BooleanFnFeed.Positive(null, assertionResultHandler, context);
                Trigger assertionWatch = inversion.getWatch(watchManager, booleanCapture, context);
                watchManager.addWatch(assertionWatch, true);
                watchManager.restartElement(assertionWatch);


            } else {
                buildTree = true;
            }
        }
        // Only one tree is built at a time: if an outer element already started one, this
        // element's content is captured inside it and tested from endElement once builderDepth
        // shows where it lies.
        if (buildTree && builder == null) {
            builder = new TinyBuilder(pipe);
            builder.setStatistics(pipe.getConfiguration().getTreeStatistics().ASSERTION_TREE_STATISTICS);
            builder.setSystemId(location.getSystemId());
            builder.setBaseURI(location.getSystemId());
            builder.open();
            builder.startElement(elemName, Untyped.INSTANCE, validatedAttributes, namespaces, location, properties);
            // The depth is reset to zero after the start tag is written to the builder, and the
            // increment at the end of startElement then raises it to one for this element, so it
            // returns to zero at the matching endElement.
            builderDepth = 0;
            assertionBuilder.activate(builder);
        }

    }

    /**
     * Set an initial validator, to be used for the top-level element if it has no xsi:type.
     *
     * @param validator the validator to be used to process the start event for this element
     */

    public void setInitialValidator(ContentValidator validator) {
        initialValidator = validator;
    }

    /**
     * Handle a text node.
     *
     * @param chars      The characters
     * @param locationId The location of the node in the source
     * @param properties Bit significant value. The following bits are defined:
     *                   <dl>
     *                   <dt>DISABLE_ESCAPING</dt><dd>Disable escaping for this text node</dd>
     *                   <dt>USE_CDATA</dt><dd>Output as a CDATA section if the output format allows</dd>
     *                   </dl>
     */
    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        ContentValidator v0 = stack.peek();
        v0.characters(chars, locationId, properties);
    }

    /**
     * End of the element.
     */
    @Override
    public void endElement() throws XPathException {
        Location location = locationStack.pop();
        ContentValidator v0 = stack.pop();

        v0.endElement();

        if (builder != null) {
            builderDepth--;
            SchemaType type = v0.getSchemaType();
            if ((type instanceof UserComplexType)  && ((UserComplexType)type).hasAssertions()) {
                NodeInfo root = builder.getLastCompletedElement();
                // A nonzero depth means this element sits inside the tree still being built for an
                // outer element's assertions; a virtual copy makes it act as a root of its own, so
                // its assertions see no ancestors or siblings.
                if (builderDepth != 0) {
                    root = VirtualCopy.makeVirtualCopy(root);
                }
                testAssertions(root, (UserComplexType) type, location);
            }
            // The builder is shared by every nested element with non-motionless assertions, and is
            // closed only when the outermost one that opened it ends; an inner element reuses it
            // rather than starting a second tree.
            if (builderDepth == 0) {
                builder.close();
                assertionBuilder.deactivate();
                builder = null;
            }
        }

        // When the stack empties the root has ended: output goes straight to the final receiver
        // again and any accumulated invalidity is reported.
        if (!stack.isEmpty()) {
            setUnderlyingReceiver(stack.peek());
        } else {
            setUnderlyingReceiver(outputReceiver);
            reportIfInvalid();
        }
    }


    /**
     * End of the document.
     */
    @Override
    public void endDocument() throws XPathException {
        try {
             nextReceiver.endDocument();

            // Invalidity is checked again after the document ends, since errors may be found
            // during end-of-document processing.
            reportIfInvalid();

            if (statistics != null) {
                getPipelineConfiguration().getParseOptions().getValidationStatisticsRecipient()
                        .notifyValidationStatistics(statistics);
            }

        } catch (SaxonApiException e) {
            throw XPathException.makeXPathException(e);
        }

    }

    // Test any assertions on a complex type

    private void testAssertions(NodeInfo root, UserComplexType type, Location location) throws XPathException {
        Set<Assertion> assertions = type.getAssertions();
        AtomicSequence value = null;
        // For simple content the typed value is computed once and shared by every assertion on the
        // type; a namespace resolver is passed only when the simple type needs one, such as for
        // QName values.
        if (type.isSimpleContent()) {
            CharSequence s = root.getStringValueCS();
            SimpleType st = type.getSimpleContentType();
            NamespaceResolver ns = st.isNamespaceSensitive() ? root.getAllNamespaces() : null;
            value = st.getTypedValue(s, ns, getConfiguration().getConversionRules());
        }
        for (Assertion assertion : assertions) {
            // Motionless assertions are skipped here because they were already tested at the start
            // tag.
            if (assertion.getSweep() != Sweep.MOTIONLESS) {
                testAssertion(assertion, root, value, location);
            }
        }

    }

    private void testAssertion(Assertion assertion, NodeInfo root, AtomicSequence value, Location location) throws XPathException {
        List<NodeInfo> offendingItems =
                assertion.testComplex(root, value, getValidationContext());
        if (!offendingItems.isEmpty()) {
            String message = "Element " + root.getDisplayName() + " does not satisfy assertion";
            if (assertion.getMessage() != null) {
                message += ". " + assertion.getMessage();
            } else {
                message += " " + Whitespace.collapseWhitespace(assertion.getConditionText());
            }
            ValidationFailure error = new ValidationFailure(message);
            error.setLocator(location);
            error.setConstraintReference(1, "sec-cvc-assertion", "0");
            for (NodeInfo item : offendingItems) {
                // The element itself is not listed as an offending node, since the message already
                // names it.
                if (item != root) {
                    error.addOffendingNode(item);
                }
            }
            reportValidationError(error, true, location);
        }
    }

    private void incrementStatistics(SchemaComponent component) {
        // Adds one to the component's count, starting at one for a component seen for the first
        // time; for example three elements with the same declaration give it a count of 3.
        statistics.merge(component, 1, (a,b) -> a+b);
    }

    public void setKeepStatistics(boolean keep) {
        // Turning statistics on replaces any map already held, so earlier counts are lost.
        if (keep) {
            statistics = new HashMap<>();
        } else {
            statistics = null;
        }
    }
    
    public Map<SchemaComponent, Integer> getCoverageStatistics() {
        return statistics;
    }

}
