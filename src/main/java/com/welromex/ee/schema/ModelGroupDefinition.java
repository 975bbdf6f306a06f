package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class represents a model group definition in a schema (xs:group)
 */

public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {

    private StructuredQName modelGroupName;
    private ModelGroupDefinition redefinedModelGroupDefinition;


    /**
     * Constructor
     */

    public ModelGroupDefinition(EnterpriseConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }


    /**
     * This method specifies the model group definition being redefined
     * @param other the overridden (redefined) model group definition
     */
    public void setRedefinedModelGroupDefinition(ModelGroupDefinition other) {
        redefinedModelGroupDefinition = other;
    }

    /**
     * This method sets the name of the model group
     * @param nameCode the name of the model group
     */
    public void setModelGroupName(StructuredQName nameCode) {
        modelGroupName = nameCode;
    }

    /**
     * This method gets the name of the model group
     * @return the name of the model group
     */
    public StructuredQName getModelGroupName() {
        return modelGroupName;
    }

    /**
     * Get the name of the model group definition. The name will be an NCName.
     * @return the name of the group definition (the NCName part).
     */

    public String getName() {
        return modelGroupName.getLocalPart();
    }

    /**
     * Get the target namespace of this group definition. This returns the empty string for the
     * non-namespace
     * @return the target namespace of the group definition.
     */

    public String getTargetNamespace() {
        return modelGroupName.getURI();
    }

    /**
     * Determine whether this group is emptiable, that is, whether all of its particles
     * are emptiable.
     *
     * @return true if the group is emptiable
     * @throws MissingComponentException if the component cannot be resolved
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        for (Particle p : getParticles()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Check for pointless particle: the group is pointless if it has no more than one particle
     */

    @Override
    public boolean isPointless(ModelGroup container) {
        return contentModel.isEmpty() || contentModel.size()==1;
    }
    /**
     * Detect cycles: that is, groups that contain themselves.
     *
     * @param references a Stack that can be used to hold the list of schema
     *                   components that have been visited. If a cycle is detected, an exception is thrown
     *                   if the stack already contains the target schema component
     * @param compiler the schema compiler making use of this component (may be needed
     *                 to resolve references held in this component)
     * @throws SchemaException if a cycle is found in the definitions of schema components
     */
    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // A group already on the stack means this group was reached through its own content, so
        // its definition is circular.
        if (references.contains(this)) {
            String err = "The definition of group " + Err.wrap(getModelGroupName().getDisplayName()) + " is circular";
            // The content model is emptied before the error is thrown, so that later passes
            // walking this group no longer recurse around the cycle.
            contentModel = new ArrayList<>(20);    // Correction to avoid fatal error
            throw new SchemaException(err, this);
        }
        // The stack is passed on unchanged; the superclass walk is expected to carry this group
        // into the particles it visits.
        super.lookForCycles(references, compiler);
    }

    /**
     * Check components for schema validity
     * @throws SchemaException if the component does not satisfy the conditions for schema validity
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        boolean result = true;

        // A group already validated, or being validated, returns true here, so a recursive
        // reference back into this group does not fail or loop.
        if (!isValidationNeeded()) {
            return true;
        }

        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATING);

        // An xs:group with no compositor has no content model, which is a schema error; status
        // goes to INVALID so the group is not checked again.
        if (contentModel==null || contentModel.isEmpty()) {
            String err = "The group should contain 'all' or 'sequence' or 'choice'";
            compiler.error(err, this);
            setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
            return false;
        }

        // Validate the redefined group, if any

        if (redefinedModelGroupDefinition != null) {

            // Create pseudotypes to represent the current group and the group being redefined, and
            // check that the first is a valid restriction of the second.

            TypeReference ref = new TypeReference(StandardNames.XS_ANY_TYPE, getConfiguration(), this);
            ref.setTarget(AnyType.getInstance());

            // The two pseudotypes differ only in the group each particle targets, so the
            // subsumption test compares just the two content models.
            UserComplexType r = new UserComplexType(compiler.getConfiguration(), this);
            ModelGroupParticle rp = new ModelGroupParticle(compiler.getConfiguration(), null);
            rp.setTarget(this);
            r.setParticle(rp);
            // Both pseudotypes get the same variety and the same base type reference, so any
            // difference that isSubsumedBy reports comes from the groups.
            r.setVariety(ComplexType.VARIETY_ELEMENT_ONLY);
            r.setBaseTypeReference(ref);
            r.validate(compiler);

            UserComplexType b = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
            ModelGroupParticle bp = new ModelGroupParticle(compiler.getConfiguration(), null);
            bp.setTarget(redefinedModelGroupDefinition);
            b.setParticle(bp);
            b.setVariety(ComplexType.VARIETY_ELEMENT_ONLY);
            b.setBaseTypeReference(ref);
            b.validate(compiler);

            // A non-null result is the reason the redefining group is not a valid restriction;
            // null means it is subsumed.
            String problem = r.isSubsumedBy(b, compiler);
            if (problem != null) {
                compiler.error("Group " + getName() +
                        " is not a valid restriction of the group that it redefines. " + problem, this);
                result = false;
            }
        }

        // The non-short-circuit & is used so that super.validate always runs and reports its own
        // errors even after a failed redefinition check.
        result = result & super.validate(compiler);

        setValidationStatus(result ? SchemaComponent.ValidationStatus.VALIDATED : SchemaComponent.ValidationStatus.INVALID);
        return result;
    }

    /**
     * Test if this group is the same as another group
     *
     * @param other the other group
     * @return true if the two groups have the same name and come from the same schema
     */

    public boolean isSameGroup(ModelGroupDefinition other) {
        // Two distinct objects with the same name count as the same group only when they come from
        // the same location.
        return this == other ||
                getModelGroupName().equals(other.getModelGroupName()) &&
                        hasSameLocation(other);
    }


    /*
    * Serialize the model group definition to a SchemaModelSerializer
    */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);

        serializer.startElement("modelGroupDefinition");

        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is left out for the no-namespace case, so readers must
        // treat a missing attribute as the empty namespace.
        if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }

        for (Particle p : getParticles()) {
            p.serializeParticle(serializer);
        }

        serializer.endElement();
    }

    @Override
    public String getCompositorName() {
        return "modelGroupDefinition";
    }

    @Override
    public Function getComponentAsFunction() {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the first argument is used as the property key; unknown
                // keys give an empty sequence.
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue("Model Group Definition");
                    case "implementation":
                        return new ObjectValue<>(ModelGroupDefinition.this);
                    case "name":
                        return new StringValue(ModelGroupDefinition.this.getName(), BuiltInAtomicType.NCNAME);
                    case "target namespace":
                        return new AnyURIValue(ModelGroupDefinition.this.getTargetNamespace());
                    case "model group":
                        // The "model group" property yields the function view that the ModelGroup
                        // superclass builds for this same object.
                        return ModelGroupDefinition.super.getComponentAsFunction();
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
