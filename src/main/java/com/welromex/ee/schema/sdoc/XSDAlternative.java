/*
 * Builds the TypeAlternative for one xs:alternative element in three calls. prepareAttributes
 * resolves xpathDefaultNamespace, compiles the test expression with the schema's global parameters
 * declared as variables, and records any type attribute. validate checks the child sequence and
 * rejects a type attribute that is combined with an inline type. postValidate then points the
 * alternative at the anonymous child type. The alternative field is null until prepareAttributes
 * runs, so that call must come before the other two.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:alternative element in the schema.
 * <p/>
 * XML Representation Summary: xs:alternative Element Information Item
 * <alternative
 *   id = ID
 *   test = an XPath expression
 *   type = QName
 *   xpathDefaultNamespace = anyURI
 *   {any attributes with non-schema namespace . . .}
 * </alternative>
 * Content: xs:annotation?, (xs:simpleType | xs:complexType)?
 * </p>
 */
public class XSDAlternative extends AnnotationParent {

    /**
     * Shared by all three phases; validate and postValidate dereference it without a null check.
     */
    private TypeAlternative alternative = null;

    /**
     * Constructor for XSDAlternative
     */
    public XSDAlternative() {
        super();
    }

    /**
     * Prepare the attributes for the xs:alternative element.
     */
    public void prepareAttributes()
            throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "test", "type", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // A missing local attribute falls back to the value declared on the enclosing xs:schema.
        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        // The three ## tokens are replaced by a concrete URI: the URI bound to the empty prefix,
        // the target namespace, or "" for no namespace. Any other value is kept as a literal
        // namespace URI.
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespace = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespace = "";
        }

        String xpath = atts.getValue("", "test");
        XPathExpression condition = null;
        Map<StructuredQName, XPathVariable> parameters = new HashMap<>();
        // Without a test attribute, condition stays null, parameters stays empty, and both are
        // still passed to the TypeAlternative.
        if (xpath != null) {
            SchemaElement.XPathStaticContext env = new SchemaElement.XPathStaticContext(getConfiguration());
            env.setDefaultElementNamespace(defaultNamespace);
            env.setBaseURI(getBaseURI());
            // Level 31 allows XPath 3.1 syntax, and only when the schema lists the
            // any-xpath-version extension; otherwise the level is 20.
            env.setXPathLanguageLevel(getXSDSchema().getAllowedExtensions().contains("any-xpath-version") ? 31 : 20);

            // Each global parameter is declared in the static context so the test can refer to it.
            // Its body is cast to Literal, and that constant becomes the variable's default.
            // Parameters are keyed by QName, so a later one with the same name replaces the
            // earlier map entry.
            for (GlobalParam param : getXSDSchema().getGlobalParams()) {
                XPathVariable variable = env.declareVariable(param.getVariableQName());
                GroundedValue defaultVal = ((Literal) param.getBody()).getValue();
                variable.setDefaultValue(defaultVal);
                parameters.put(param.getVariableQName(), variable);
            }

            XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
            try {
                xpe.setStaticContext(env);
                condition = xpe.createExpression(xpath);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    condition = xpe.createExpression("false()");
                } catch (XPathException e) {
                    // no action: should never fail
                }
            }
        }

        EnterpriseConfiguration config = getSchema().getConfiguration();
        // The source text is kept next to the compiled condition, and the namespace context, base
        // URI and parameters are copied in. This lets the test be handled later without this
        // element.
        alternative = new TypeAlternative(config, condition, xpath);
        alternative.setLocator(this);
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(defaultNamespace);
        alternative.setBaseURI(getBaseURI());
        alternative.setParameters(parameters);

        String attValue;
        attValue = atts.getValue("", "type");
        if (attValue != null) {
            try {
                // The QName is resolved with the default namespace. xs:anyAtomicType and
                // xs:untyped are reported as errors, but the reference is still set, so later
                // checks still see a type.
                int fp = getFingerprint(attValue, USE_DEFAULT_NS);
                if (fp == StandardNames.XS_ANY_ATOMIC_TYPE || fp == StandardNames.XS_UNTYPED) {
                    error("Type " + attValue + " cannot be used as an element type");
                }
                alternative.setTypeReference(new TypeReference(fp, config, this));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        processId();

    }

    /**
     * Validate this element.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if any error is found that prevents compilation of the schema.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Walks the children through the transition tables below, starting in state 0.
        checkContentModel(stateTerms, stateTargets, false);

        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_COMPLEX_TYPE:
                    // At this point typeReference can only come from the type attribute, because
                    // postValidate has not yet set one from a child. This check therefore has to
                    // run before postValidate.
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // content model: annotation?, (simpleType | complexType)?
    private final static int[] state0terms = {StandardNames.XSD_ANNOTATION, StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_COMPLEX_TYPE};
    /**
     * State 0 goes to 1 on annotation and to 2 on either type. For example, annotation then
     * simpleType runs 0, 1, 2. A second annotation in state 1, or any child in state 2, has no
     * transition.
     */
    private final static int[] state0targets = {1, 2, 2};
    private final static int[] state1terms = {StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_COMPLEX_TYPE};
    private final static int[] state1targets = {2, 2};
    private final static int[] state2terms = {};
    private final static int[] state2targets = {};

    private final static int[][] stateTerms = {state0terms, state1terms, state2terms};
    private final static int[][] stateTargets = {state0targets, state1targets, state2targets};


    /**
     * Every state is final, so an empty element (which stays in state 0) and an annotation-only
     * element are both accepted.
     */
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1 || state == 2;

    }

    /**
     * Set the type reference of the alternative from an anonymous simple or complex type child.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if any error is found that prevents compilation of the schema.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // The anonymous type becomes the alternative's type, overriding any reference from the
        // attribute. Its target is set directly, so no lookup by name is needed. The type's
        // containing declaration is the parent element's declaration, and the cast assumes the
        // parent is an XSDElement.
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_COMPLEX_TYPE: {
                    UserDefinedType schemaType = ((XSDComplexType) child).getComplexType();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(((XSDElement) getParent()).getElementDeclaration().getComponentName(), true);
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: {
                    UserDefinedType schemaType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(((XSDElement) getParent()).getElementDeclaration().getComponentName(), true);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Returns null if prepareAttributes has not yet run.
     */
    public TypeAlternative getTypeAlternative() {
        return alternative;
    }

}
