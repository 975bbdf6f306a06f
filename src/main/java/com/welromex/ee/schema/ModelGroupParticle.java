package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntHashSet;

public class ModelGroupParticle extends Particle {

    public ModelGroupParticle(EnterpriseConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    /**
     * Check whether the particle is fully resolved (that is, whether the reference to the
     * model group has been resolved)
     * @return true if fully resolved
     */

    @Override
    public boolean isResolved() {
        // A particle counts as resolved only once target has been set by tryToResolve.
        return target != null;
    }

    public ModelGroup getGroup() throws MissingComponentException {
        return (ModelGroup) getTarget();
    }

    @Override
    public int getSymbolSpace() {
        return 804;
    }

    /**
     * Determine whether this particle is emptiable. That is, whether its minOccurs is zero,
     * or the referenced group is emptiable.
     *
     * @return true if the particle is emptiable
     * @throws net.sf.saxon.type.MissingComponentException if the component cannot be resolved
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // A minOccurs of zero makes the particle emptiable without consulting the group, so an
        // unresolved group is only fetched when minOccurs is at least 1.
        return getMinOccurs() == 0 || getGroup().isEmptiable();
    }


    /**
     * Fix up the reference to the model group, and check the group for cycles.
     *
     * @param compiler the schema compiler used to perform the fixing up
     * @return true if the reference was fixed up successfully
     * @throws net.sf.saxon.type.SchemaException
     *          if this cannot be fixed up
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        SchemaComponent decl = PreparedSchema.validateReference(this, compiler, false);
        if (decl == null) {
            setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
            return false;
        } else {
            // Cycles are checked only after the reference resolves, starting from an empty stack
            // for each particle.
            lookForCycles(new Stack(), compiler);
            setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
            return true;
        }
    }

    /**
     * Detect cycles: that is, groups that contain themselves.
     *
     * @param references a Stack that can be used to hold the list of schema
     *                   components that have been visited. If a cycle is detected, an exception is thrown
     *                   if the stack already contains the target schema component
     * @param compiler   the schema compiler making use of this component (may be needed
     *                   to resolve references held in this component)
     * @throws SchemaException if a cycle is found in the definitions of schema components
     */
    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // Reaching a particle already on the stack means the group refers back to itself.
        if (references.contains(this)) {
            String err = "The definition of group " + Err.wrap(getTargetComponentName().getDisplayName()) + " is circular";
            throw new SchemaException(err);
        }
        // Resolution is non-fatal here, so an unknown group may be replaced by an empty one when
        // dangling references are allowed.
        tryToResolve(compiler, false);
        if (isResolved()) {
            getGroup().lookForCycles(references, compiler);
        }
    }


    /**
     * Get the target component associated with this component. That is, if A is a reference to B,
     * return B. The method is not intended to be used to resolve a reference to a target
     * component during parsing; it is used after resolution has been achieved, as one of the
     * stages of checking and constructing a compiled representation of the schema.
     *
     * @return the target component
     */
    @Override
    public SchemaComponent getTarget() throws MissingComponentException {
        // Callers that reach this before resolution get an exception instead of null.
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Try to resolve the reference to the model group, first in the schema being compiled and then
     * in the super-schema. If the group is unknown and dangling references are allowed (and the
     * failure is not fatal), an empty group is substituted.
     */
    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        if (target == null) {
            // Lookup order is the schema being compiled first, then the super-schema, so a local
            // definition takes precedence.
            target = compiler.getPreparedSchema().getGroup(getTargetComponentName());
        }
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getGroup(getTargetComponentName());
        }
        if (target == null) {
            String name = getTargetComponentName().getEQName();
            // The substituted group has a name but no particles, so it matches only empty content.
            if (compiler.isAllowDanglingReferences() && !fatal) {
                compiler.warning("Unknown model group " + name + " (substituting empty group)", this);
                ModelGroupDefinition decl = new ModelGroupDefinition(getConfiguration(), this);
                decl.setModelGroupName(getTargetComponentName());
                target = decl;
            }
            else {
                throw new SchemaException("Unknown model group " + name, this);
            }
        }
    }


    /**
     * Check for pointless particle
     */

    @Override
    public boolean isPointless(ModelGroup container) throws MissingComponentException {
        // A reference is pointless only with occurrence exactly 1..1 and a pointless target group;
        // any other bounds change the content model.
        return getMinOccurs() == 1 &&
                getMaxOccurs() == 1 &&
                ((ModelGroup) getTarget()).isPointless(container);
    }


    /**
     * Get the type of the element particle with a given name within the referenced group
     *
     * @return the type, as determined by the referenced group
     */

    @Override
    public SchemaType getElementParticleType(int elementName) throws MissingComponentException {
        return getGroup().getElementParticleType(elementName);
    }

    @Override
    public int getElementParticleCardinality(int elementName) throws MissingComponentException {
        int card = getGroup().getElementParticleCardinality(elementName);
        // The group's cardinality for the element is scaled by this particle's own occurrence
        // range, so a repeated group widens every element inside it.
        return Cardinality.multiply(card, Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    @Override
    public boolean containsElementWildcard() throws MissingComponentException {
        return getGroup().containsElementWildcard();
    }

    @Override
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException {
        getGroup().gatherAllPermittedElements(result, ignoreWildcards);
    }

    @Override
    public void markVulnerableSubParticles() throws MissingComponentException {
        getGroup().markVulnerableSubParticles(getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED);
        // We're saying here that if the group has occurrence greater than 1, then all subparticles
        // are vulnerable. That's conservative, for example (X | Y)+ isn't vulnerable, and neither
        // is (X+ | Y)+. But it's too expensive to work out.
    }


    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result;
        switch(getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            // A particle met while it is still being validated returns false, which ends recursion
            // through a cyclic reference.
            case VALIDATING:
                return false;
            default:
                ModelGroup decl = (ModelGroup)PreparedSchema.validateReference(this, compiler, false);
                if (isResolved()) {
                    result = decl.validate(compiler);

                    // A group whose first particle refers to an xs:all group may not repeat; this
                    // is checked only when the group itself validated.
                    if (result && (getMaxOccurs() == UNBOUNDED || getMaxOccurs() > 1)) {
                        List<Particle> particles = decl.getParticles();
                        if (!particles.isEmpty()) {
                            Particle first = particles.get(0);
                            if (first instanceof ModelGroupParticle) {
                                if (first.getTerm() instanceof AllModelGroup) {
                                    compiler.error("A group defined using <xs:all> cannot occur more than once", this);
                                    result = false;
                                }
                            }
                        }
                    }
                    // Any repetition above 1 marks every subparticle of the group as vulnerable.
                    if (getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED) {
                        decl.markVulnerableSubParticles(true);
                    }

                    return result;
                } else {
                    setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
                    return false;
                }
        }
    }


    @Override
    public void compile(SchemaCompiler compiler) throws SchemaException {
        ((ModelGroup) getTarget()).compile(compiler);
    }

    /**
     * Get the model group that is referenced by this particle.
     *
     * @return the group
     * @throws MissingComponentException
     *          if the group cannot be determined
     */

    @Override
    public Term getTerm() throws MissingComponentException {
        return getGroup();
    }

    /**
     * This method traverses the particles in the group recursively gathering references
     * to components whose value has to be finalized in a pass subsequent to the compile()
     * phase. For example, a local element declaration needs to locate the actual element
     * declaration that it represents.
     *
     * @param compiler the schema compiler making use of this component
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        getGroup().elaborate(compiler);
    }


    @Override
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is the UNBOUNDED value and is written as "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs());
        // Named group definitions are written as a reference by id, while other groups are
        // serialized inline.
        if (getGroup() instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        } else {
            getGroup().serialize(serializer);
        }
        serializer.endElement();
    }
}
