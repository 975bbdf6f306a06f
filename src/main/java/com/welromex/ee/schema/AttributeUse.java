package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class handles instances of &lt;attribute&gt; elements that are contained in an &lt;complexType&gt; or
 * &lt;attributeGroup&gt; definition. It may contain either a reference to a global attribute declaration
 * or the local definition of a new anonymous attribute declaration.
 */

public final class AttributeUse extends SimpleComponentReference implements ComponentWithValueConstraint, UserSchemaComponent {
    /**
     * Starts as optional, so an attribute use whose use is never set allows zero or one occurrence
     * and reports "optional".
     */
    private Optionality useFlag = Optionality.OPTIONAL;
    private ValueConstraint valueConstraint;
    private NamespaceResolver namespaceResolver;
    private AttributeGroupDecl containingAttributeGroupDecl;
    // 0 = false, 1 = true, any other value = defer to the attribute declaration
    private int inheritable = -1;

    /**
     * Creates a new Attribute Use object belonging to a given configuration
     *
     * @param config The Configuration to which this object belongs
     */

    public AttributeUse(EnterpriseConfiguration config) {
        setConfiguration(config);
        // Selects the symbol space searched when resolving the reference by name; the number is
        // only matched against other components and carries no meaning here.
        symbolSpace = 802;
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        super.tryToResolve(compiler, fatal);
        if (isResolved()) {
            // The target is cast to AttributeDecl without a check, so whatever resolves this
            // reference must always yield an attribute declaration.
            AttributeDecl decl = (AttributeDecl)target;
            // A local declaration takes its containing attribute group from this use, so
            // setContainingAttributeGroupDecl has to be called before resolution for the group to
            // be passed on.
            if (!decl.isGlobal()){
                decl.setContainingAttributeGroup(getContainingAttributeGroupDecl());
            }
        } else {
            // cannot resolve reference to an attribute declaration
            String name = getTargetComponentName().getEQName();
            if ((compiler.isAllowDanglingReferences() && !fatal)) {
                compiler.warning("Unknown attribute declaration " + name + " (substituting dummy declaration)",  this);
                // Make a dummy declaration to keep things ticking over
                AttributeDecl decl = new AttributeDecl(compiler.getConfiguration(), false);
                decl.setAttributeName(getTargetComponentName());
                decl.setSimpleType(BuiltInAtomicType.STRING);
                target = decl;
            } else {
                throw new SchemaException("Unknown attribute declaration " + name, this);
            }

        }
    }

    /**
     * Get the referenced attribute declaration
     *
     * @return the referenced attribute declaration
     * @throws net.sf.saxon.type.MissingComponentException in the case of a global reference
     *                                                     to a component that is missing
     */

    public AttributeDecl getAttributeDeclaration() throws MissingComponentException {
        return (AttributeDecl) getTarget();
    }

    /**
     * Get the containing attribute group declaration
     *
     * @return The containing attribute group declaration, or null if there is none
     */

    public AttributeGroupDecl getContainingAttributeGroupDecl() {
        return containingAttributeGroupDecl;
    }

    /**
     * Set the containing attribute group
     * @param containingAttributeGroupDecl the containing attributeGroup.
     */

    public void setContainingAttributeGroupDecl(AttributeGroupDecl containingAttributeGroupDecl) {
        this.containingAttributeGroupDecl = containingAttributeGroupDecl;
    }

    /**
     * Get the name of the attribute, for display purposes
     *
     * @return return the name of the attribute, as a lexical QName
     */

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Get the optionality (optional, required, prohibited)
     *
     * @return the string "required", "optional", or "prohibited"
     */

    public String getUse() {
        switch (useFlag) {
            case PROHIBITED:
                return "prohibited";
            case REQUIRED:
                return "required";
            default:
                return "optional";
        }
    }

    /**
     * Get the cardinality allowed occurrences of this attribute. This is expressed in integer form
     * using the StaticProperty cardinality codes.
     * @return ALLOWS_ZERO if the attribute is prohibited, ALLOWS_ONE if it is required,
     * otherwise ALLOWS_ZERO_OR_ONE.
     */

    public int getCardinality() {
        switch (useFlag) {
            case PROHIBITED:
                return StaticProperty.ALLOWS_ZERO;
            case REQUIRED:
                return StaticProperty.ALLOWS_ONE;
            default:
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
    }

    /**
     * Get the value constraint. This is "fixed" or "default" if there is a value constraint
     * specified, and if not, null.
     * @return the value constraint specified in the attribute use, if any; otherwise null.
     */

    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Get the default value specified for the attribute (as a whitespace-normalized String). This
     * takes into account any default value supplied at attribute level, which overrides
     * any default value specified at attribute declaration level.
     * @return the default value, as a whitespace-normalized string. If there is no default,
     * return null. Note that the value must be validated against the actual type for it to
     * make sense.
     * @throws net.sf.saxon.type.MissingComponentException in the case of a global reference
     * to a component that is missing
     */

    public String getUnderlyingDefaultValue() throws MissingComponentException {
        // A default given on the use itself takes precedence; the declaration's default is used
        // only when the use has none, and null is returned when neither has one.
        if (getDefaultValueLexicalForm() == null) {
            AttributeDecl declaration = (AttributeDecl) getTarget();
            if (declaration != null) {
                return declaration.getDefaultValueLexicalForm();
            } else {
                return null;
            }
        } else {
            return getDefaultValueLexicalForm();
        }
    }

    /**
     * Get the fixed value specified for the attribute.  This takes into account any
     * fixed value supplied at attribute level, which overrides any fixed value specified
     * at attribute declaration level.
     *
     * @return the fixed value, as an AtomicSequence. If there is no fixed value, return null.
     * @throws net.sf.saxon.type.MissingComponentException
     *          in the case of a global reference
     *          to a component that is missing
     */

    public AtomicSequence getUnderlyingFixedValue() throws MissingComponentException {
        // Same precedence as for defaults: a fixed value on the use wins over one on the
        // declaration.
        if (getFixedValue() == null) {
            AttributeDecl declaration = (AttributeDecl) getTarget();
            if (declaration != null) {
                return declaration.getFixedValue();
            } else {
                return null;
            }
        } else {
            return getFixedValue();
        }
    }

    /**
     * Set namespace resolver so that namespace prefixes within the default value can be resolved
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Determine whether the attribute is optional
     *
     * @return true if the attribute is optional
     */

    public boolean isOptional() {
        return this.useFlag == Optionality.OPTIONAL;
    }

    /**
     * Determine whether the attribute is prohibited
     *
     * @return true if the attribute is prohibited
     */

    public boolean isProhibited() {
        return this.useFlag == Optionality.PROHIBITED;
    }

    /**
     * Determine whether the attribute is required
     *
     * @return true if the attribute is required
     */

    public boolean isRequired() {
        return this.useFlag == Optionality.REQUIRED;
    }

    /**
     * Set whether the attribute is required
     *
     * @param value required, prohibited, or optional
     */

    public void setUse(Optionality value) {
        this.useFlag = value;
    }

    /**
     * Set the value constraint (fixed or default) for the attribute use
     *
     * @param vc the value constraint
     */

    @Override
    public void setValueConstraint(ValueConstraint vc) {
        this.valueConstraint = vc;
    }

    /**
     * Set inheritable flag
     *
     * @param inherit 1 for true, 0 for false, any other value to use the attribute declaration's setting
     */

    public void setInheritable(int inherit) {
        inheritable = inherit;
    }

    /**
     * Determine whether the attribute is inheritable
     *
     * @return true if the attribute is inheritable
     */
    public boolean isInheritable() throws MissingComponentException {
        // Only 0 and 1 are decided locally; -1 and every other value fall through to the
        // declaration, which must then be resolved.
        switch (inheritable) {
            case 0:
                return false;
            case 1:
                return true;
            default: // defer to the attribute declaration
                return ((AttributeDecl) getTarget()).isInheritable();
        }
    }

    /**
     * Fix up the reference to the attribute declaration, and mark this component as validated.
     *
     * @param compiler the schema compiler
     * @return true if fixup was successful
     * @throws net.sf.saxon.type.SchemaException if validation fails, for example
     *                               because of a constraint violation
     */
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Validation of the reference is not fatal here, and the component is marked VALIDATED
        // whatever that check finds.
        PreparedSchema.validateReference(this, compiler, false);
        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Check this attribute use for validity, including its fixed or default value.
     *
     * @param compiler the schema compiler, used for error reporting
     * @return true if the attribute use is valid
     * @throws net.sf.saxon.type.SchemaException if a schema component is invalid
     */
    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        tryToResolve(compiler, false);

        if (!isResolved()) {
            return false;
        }

        AttributeDecl declaration = (AttributeDecl) getTarget();
        boolean result = declaration.validate(compiler);
        if (!result) {
            return false;
        }

        SimpleType stype = declaration.getType();
        // The ban on xs:ID with a fixed or default value is applied only when the schema language
        // version is 10.
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            if ((getFixedValue() != null || getDefaultValueLexicalForm() != null)
                    && stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
                return false;
            }
        }
        // The constraint is turned into a typed value against the declaration's type before fixed
        // values are compared, because the comparison below reads that typed value.
        if (valueConstraint != null) {
            boolean ok = valueConstraint.makeTypedValue(compiler, stype, namespaceResolver, this);
            if (!ok) {
                return false;
            }
        }

        // When the declaration has a fixed value, the use may not add a default, and any fixed
        // value on the use must be equal to it under schema comparison rather than by lexical
        // form.
        AtomicSequence fixedVal = declaration.getFixedValue();
        if (fixedVal != null) {
            if (getDefaultValueLexicalForm() != null) {
                String err = "An attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " cannot have a default value if the attribute declaration has a fixed value";
                compiler.error(err, this);
                return false;
            } else {
                // check both the same
                AtomicSequence thisFixedValue = getFixedValue();
                // Comparing schema comparables treats different lexical forms of the same value,
                // such as "1" and "01" for an integer type, as equal.
                if (thisFixedValue != null && !thisFixedValue.getSchemaComparable().equals(fixedVal.getSchemaComparable())) {
                    String err = "The attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " and the corresponding declaration have different fixed values";
                    compiler.error(err, this);
                    return false;
                }
            }
        }
        return true;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // A prohibited use writes nothing at all, so the serialized model lists only uses that may
        // occur.
        if (!isProhibited()) {
            serializer.startElement("attributeUse");
            serializer.emitAttribute("required", (isRequired() ? "true" : "false"));
            serializer.emitAttribute("inheritable", (isInheritable() ? "true" : "false"));
            serializer.emitAttribute("ref", serializer.getId(getAttributeDeclaration(), false));
            if (getDefaultValueLexicalForm() != null) {
                serializer.emitAttribute("default", getDefaultValueLexicalForm());
            }
            if (getValueConstraint() != null) {
                getValueConstraint().serialize(serializer);
            }
            serializer.endElement();
        }
    }

    @Override
    public Function getComponentAsFunction() {
        // Key lookup for the component as a function item; an unknown key gives an empty sequence
        // rather than an error.
        Callable callable = (xpathContext, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Attribute Use");
                case "implementation":
                    return new ObjectValue(this);
                case "required":
                    return BooleanValue.get(isRequired());
                case "attribute declaration":
                    return getAttributeDeclaration().getComponentAsFunction();
                case "value constraint":
                    return getValueConstraintAsFunction(this);
                case "inheritable":
                    return BooleanValue.get(isInheritable());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

}
