package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.Map;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A type alternative (XSD 1.1 conditional type assignment): an xs:alternative child of an element
 * declaration, giving the type to be used for the element if an XPath condition is true. An
 * alternative with no condition is the default, used when no other alternative applies.
 */

public class TypeAlternative extends SchemaStructure implements SchemaComponent {

    /**
     * The condition and its text are both null for the default alternative, and both are fixed at
     * construction.
     */
    private final XPathExpression condition;
    private final String conditionText;
    private TypeReference typeReference;
    private NamespaceResolver namespaceContext;
    private String defaultElementNamespace;
    private String baseURI;
    private Map<StructuredQName, XPathVariable> parameters;

    /**
     * Create a type alternative
     * @param config the configuration
     * @param condition the compiled condition, or null for the default alternative
     * @param conditionText the condition as written, or null for the default alternative
     */

    public TypeAlternative(EnterpriseConfiguration config, XPathExpression condition, String conditionText) {
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = conditionText;
    }

    /**
     * Get the condition
     * @return the compiled condition, or null if this is the default alternative
     */

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    public void setTypeReference(TypeReference typeReference) {
        this.typeReference = typeReference;
    }

    /**
     * Get the type assigned by this alternative
     * @return the type; xs:anyType if the reference cannot be resolved
     * @throws MissingComponentException if the type is missing
     */

    public SchemaType getSchemaType() throws MissingComponentException {
        // With no type reference, the alternative assigns xs:anyType.
        if (typeReference == null) {
            return AnyType.getInstance();
        }
        SchemaType type = (SchemaType) typeReference.getTarget();
        if (type == null) {
            return AnyType.getInstance();
        }
        // A simple type is replaced by its working type. The reference is retargeted so that later
        // calls get that type directly.
        if (type instanceof SimpleTypeDefinition) {
            type = ((SimpleTypeDefinition) type).getWorkingType();
            typeReference.setTarget(type);
        }
        return type;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setNamespaceContext(NamespaceResolver namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    public String getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public void setDefaultElementNamespace(String defaultElementNamespace) {
        this.defaultElementNamespace = defaultElementNamespace;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Get the schema parameters that may be referenced in the condition
     * @return the declared parameters, keyed by name
     */

    public Map<StructuredQName, XPathVariable> getParameters() {
        return parameters;
    }

    public void setParameters(Map<StructuredQName, XPathVariable> parameters) {
        this.parameters = parameters;
    }

    /**
     * Resolve the reference to the type
     * @param compiler the schema compiler
     * @return true if the type was found (and fixed up successfully)
     * @throws SchemaException if the type is invalid
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // There is nothing to resolve here: a missing reference, or one already marked dangling,
        // counts as fixed up.
        if (typeReference == null || typeReference.isDangling()) {
            return true;
        }
        SchemaType type;
        try {
            // A missing component is handled like an unresolved reference. It marks this
            // alternative invalid instead of propagating the exception.
            type = (SchemaType) PreparedSchema.validateReference(typeReference, compiler, false);
        } catch (MissingComponentException e) {
            type = null;
        }
        if (type == null) {
            setFixupStatus(ValidationStatus.INVALID);
            return false;
        }
        // For a user-defined type, the result is that type's own fixup, and the status of this
        // alternative is left unchanged.
        if (type instanceof UserSchemaComponent) {
            return ((UserSchemaComponent) type).fixup(compiler);
        }
        setFixupStatus(ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Serialize the type alternative to a schema model
     * @param serializer the schema model serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("alternative");
        if (namespaceContext != null) {
            serializer.emitNamespaceContext(namespaceContext);
        }
        // the default alternative is written with a condition that is always true
        serializer.emitAttribute("test", conditionText == null ? "true()" : conditionText);
        if (baseURI != null) {
            serializer.emitAttribute("xml:base", baseURI);
        }
        if (defaultElementNamespace != null) {
            serializer.emitAttribute("defaultNamespace", defaultElementNamespace);
        }
        // getSchemaType yields xs:anyType when there is no reference or no target, so a type link
        // is always written.
        serializer.emitAttribute("type", serializer.getTypeLink(getSchemaType()));
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {
        // Properties are looked up by name, and an unknown name gives an empty sequence.
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Type Alternative");
                case "implementation":
                    return new ObjectValue<>(this);
                case "test":
                    // Unlike serialize, which writes true() for the default alternative, the
                    // default alternative has no test property here.
                    if (conditionText == null) {
                        return EmptySequence.getInstance();
                    }
                    return makeXPathExpressionPropertyRecord(conditionText, namespaceContext, baseURI);
                case "type definition":
                    return getSchemaType().getComponentAsFunction();
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
