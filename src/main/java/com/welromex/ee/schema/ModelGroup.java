package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;

/**
 * Base class for the xs:sequence, xs:choice and xs:all compositors. It holds the raw particle list
 * and a lazily built simplified form of it.
 */
public abstract class ModelGroup extends SchemaStructure implements UserSchemaComponent, Term {

    /**
     * Particles are kept in declaration order, and order matters for sequence groups.
     */
    protected List<Particle> contentModel = new ArrayList<Particle>(20);
    /**
     * Stays null until it is first requested. After that it is cached and never rebuilt, even if
     * particles are added or replaced later.
     */
    protected List<Particle> simplifiedContentModel;

    /**
     * Get the acronym used to identify this kind of model group,
     * specifically "All" or "Choice" or "Sequence".
     *
     * @return the acronym for this group.
     */

    public abstract String getCompositorName();

    /**
     * Add a particle to the sequence of particles in this model group
     *
     * @param particle the particle to be added
     */
    public void addParticle(Particle particle) {
        if (particle == null) {
            return;
        }
        // A particle with minOccurs=0 and maxOccurs=0 can never match anything, so it is left out
        // of the content model entirely.
        if (particle.getMinOccurs() == 0 && particle.getMaxOccurs() == 0) {
            return;
        }
        contentModel.add(particle);
    }

    /**
     * Set the content model of this model group
     *
     * @param particles the list of particles that makes up this model group
     */

    public void setContentModel(List<Particle> particles) {
        // Replaces the list by reference without copying it, and does not clear any simplified
        // model already cached.
        contentModel = particles;
    }

    /**
     * Test whether this particle can match a sequence of no element nodes. true if this particle is satisfied
     * by a sequence of no element nodes. This is true if these exists a sub-particle of this particle that
     * can match the empty sequence. Note that isEmptiable of the contained particles cannot be used, because
     * the particle itself might have maxOccurs=0, which is not true of the contained groups.
     *
     * @return true if the particle is emptiable
     */
    public abstract boolean isEmptiable() throws MissingComponentException;

    /**
     * Test if this group is pointless, that is, whether it can be removed with no effect on the
     * effective content model.
     *
     * @param container the particle immediately containing this one, except that in the case where there is no
     *                  containing particle, the supplied value can be null
     * @return true if the simplified content model of the group is empty
     * @throws MissingComponentException if one of the definitions that the particle depends on has not yet been
     *                                   defined. If the MissingComponentException is thrown, the caller can ignore it and retry the operation later.
     */


    public boolean isPointless(ModelGroup container) throws MissingComponentException {
        // A group whose simplified model is empty matches nothing and can be dropped. For example,
        // a sequence containing only empty groups qualifies. The container argument is not used
        // here.
        if (getSimplifiedContentModel().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Get the particles in this group
     *
     * @return the content model particles in this group
     */

    public List<Particle> getParticles() {
        return contentModel;
    }

    /**
     * Get the number of top-level particles within the content model of this model group
     *
     * @return the number of particles within the model group.
     */
    public int getContentModelSize() {
        return contentModel.size();
    }

    /**
     * Checks the raw particle list, not the simplified one, so a group made only of empty
     * subgroups is not reported as empty.
     */
    public boolean isEmpty() {
        return getParticles().isEmpty();
    }

    /**
     * Determine whether this model group directly contains a sub-model group that is an &lt;xs:all>. Not valid
     * in XSD 1.0
     *
     * @param simplified set to true to output the simplified content model
     * @return true if this model group contains an xs:all group
     * @throws MissingComponentException if the content model includes a group reference that cannot be resolved
     */

    public boolean containsAll(boolean simplified) throws MissingComponentException {
        Iterator<Particle> iter;
        if (simplified) {
            List<Particle> model = getSimplifiedContentModel();
            iter = model.iterator();
        } else {
            iter = contentModel.iterator();
        }
        while (iter.hasNext()) {
            Particle p = iter.next();
            // Only nested groups are searched. A group does not count itself, so an all group
            // returns true only if an all group sits somewhere inside it.
            if (p instanceof ModelGroupParticle) {
                if (((ModelGroupParticle)p).getGroup().containsAll(simplified)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the content model of this model group in simplified form, with pointless particles (and any
     * groups no longer containing any particles) removed, and with all groups nested directly in an
     * all group merged into it.
     *
     * @return the content model in simplified form
     * @throws MissingComponentException if something goes wrong
     */

    public List<Particle> getSimplifiedContentModel() throws MissingComponentException {
        // The first call fixes the result. Any nested group it references must be resolvable at
        // that point, or MissingComponentException is thrown before the cache is filled.
        if (simplifiedContentModel == null) {
            List<Particle> model = new ArrayList<Particle>(contentModel.size());
            for (Particle p : contentModel) {
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mgd = ((ModelGroupParticle)p).getGroup();
                    // A pointless nested group is replaced by its own simplified particles, which
                    // flattens it into this group.
                    if (p.isPointless(this)) {
                        model.addAll(mgd.getSimplifiedContentModel());
                    } else if (this instanceof AllModelGroup && mgd instanceof AllModelGroup) {
                        model.addAll(mgd.getSimplifiedContentModel());
                    } else {
                        model.add(p);
                    }
                } else {
                    model.add(p);
                }
            }
            simplifiedContentModel = model;
        }
        return simplifiedContentModel;
    }

    /**
     * Identify those sub-particles that are directly subject to (a) non-deterministic repetition
     * of a particle matching the empty sequence (b) non-deterministic iteration of the group, with
     * iteration 2 being able to start from a different point in the content model than iteration 1.
     * Note the model group should have already been simplified using getSimplifiedContentModel(),
     * that is to say, each sub-particle should be distinct. The information
     * is written into the particle.
     *
     * @param isRepeatable indicates whether the particle is directly involved in repetition of the model group.
     * @throws net.sf.saxon.type.MissingComponentException
     *             if a component that this component depends
     *             on has not yet been defined
     */

    public void markVulnerableSubParticles(boolean isRepeatable) throws MissingComponentException {

        if (isRepeatable) {
            // An optional sub-particle is one that has minOccurs=0 or can match nothing.
            int numberOfOptionalSubParticles = 0;
            for (Particle p : contentModel) {
                if (p.getMinOccurs() == 0 || p.isEmptiable()) {
                    numberOfOptionalSubParticles++;
                }
            }

            // When every sub-particle is optional, any of them could start a later iteration of
            // the repeated group, so all of them are marked.
            if (numberOfOptionalSubParticles == contentModel.size()) {
                for (Particle p : contentModel) {
                    p.setVulnerable(true);
                }
            } else if (numberOfOptionalSubParticles == contentModel.size()-1) {
                for (Particle p : contentModel) {
                    if (p.getMinOccurs() == 0 || p.isEmptiable()) {
                        // skip this one
                    } else {
                        p.setVulnerable(true);
                    }
                }
            }
        }

        // The recursion runs whether or not this group repeats. Each nested particle applies its
        // own repeatability when it calls back in.
        for (Particle p : contentModel) {
            if (p instanceof ModelGroupParticle) {
                p.markVulnerableSubParticles();
            }
        }
    }

    /**
     * Look for cycles in the references from the content model to model groups or elements, as described
     * in Section 3.8.6.3 of the XSD specification.
     * Internal method invoked via fixup()
     *
     * @param references the recursion stack of all the Particles from which references have been followed. Initially empty,
     *                   this is amended on each recursive call to contain all the Particles on the path from the root.
     * @param compiler   the Schema Compiler
     * @throws SchemaException       if any failure occurs
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // This group stays on the stack while its particles are visited, so a particle that leads
        // back to it can detect the cycle. The pop restores the stack for the caller's siblings.
        references.push(this);
        for (Particle p : getParticles()) {
            p.lookForCycles(references, compiler);
        }
        references.pop();
    }

    /**
     * Check the schema component for conformance with the contraints of the Schema specification
     *
     * @param compiler the Schema Compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if error conditions occur during validation
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        for (Particle p : getParticles()) {
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle ref = (ModelGroupParticle)p;
                // Group references are resolved on demand here. An unresolved reference stops
                // validation immediately with INCOMPLETE rather than INVALID.
                ref.tryToResolve(compiler, false);
                if (ref.isResolved()) {
                    // The non-short-circuiting &= keeps validating the remaining particles after a
                    // failure, so all errors get reported.
                    result &= ref.getGroup().validate(compiler);
                } else {
                    String err = "Group " + ref.getTargetComponentName().getDisplayName() +
                            " is referenced, but has not been declared";
                    compiler.error(err, this);
                    setValidationStatus(ValidationStatus.INCOMPLETE);
                    return false;
                }
            } else {
                result &= p.validate(compiler);
            }
        }

        if (!result) {
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }

        // Constraint 'Element Declarations Consistent'
        IntHashMap<ElementDecl> elements = new IntHashMap<ElementDecl>(20);
        // Consistency is checked only after every particle has validated successfully.
        result &= checkElements(elements, compiler);
        if (!result) {
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        return true;
    }

    /**
     * Check the schema component for conformance with the constraint
     * 'Element Declarations Consistent'
     *
     * @param map A map containing the elements within the substitution
     *            group that are in the model group.
     * @throws SchemaException if error conditions occur during validation
     */
    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        Set<ElementWildcard> wildcards = new HashSet<ElementWildcard>();
        for (Particle p : getParticles()) {
            if (p instanceof ModelGroupParticle) {
                // Nested groups write into the same map, so elements that share a name across
                // group boundaries are compared with each other.
                boolean b = ((ModelGroupParticle)p).getGroup().checkElements(map, compiler);
                if (!b) {
                    return false;
                }
            } else if (p instanceof ElementWildcard) {
                wildcards.add((ElementWildcard)p);
            } else if (p instanceof ElementParticle) {
                if (!p.isResolved()) {
                    String err = "Unresolved reference to element " +
                            Err.wrap(p.getTargetComponentName().getDisplayName(), Err.ELEMENT);
                    compiler.error(err, this);
                    return false;
                }
                ElementDecl e = ((ElementParticle)p).getDeclaration();
                // Elements are keyed by fingerprint, so two declarations with the same expanded
                // name collide here.
                int key = e.getFingerprint();
                ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, e);
                } else {
                    // The first declaration seen for a name is kept. Each later one must have an
                    // equal type and the same type table as that first declaration.
                    if (!e.getType().equals(prev.getType())) {
                        String err = "Two elements in the content model have the same name " +
                                Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                " but different types. This violates the constraint " +
                                "'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    } else if (!e.hasSameTypeTable(prev)) {
                        String err = "Two elements in the content model have the same name " +
                                Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                " but different type alternatives. This violates the constraint " +
                                "'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    }
                }
            }
        }

        Iterator<ElementDecl> iterM = map.valueIterator();
        while (iterM.hasNext()) {
            ElementDecl e = iterM.next();
            if (e.isGlobal()) {
                // Each member of a global element's substitution group may also appear under the
                // same name as a separate local declaration. This compares the member's type with
                // that local declaration.
                for (ElementDecl member : e.getSubstitutionGroupMembers()) {
                    ElementDecl local = map.get(member.getFingerprint());
                    if (local != null) {
                        // When the member is the same declaration object, there is no conflict to
                        // check.
                        if (local != member) {
                            if (!member.getType().isSameType(local.getType())) {
                                String err = "An element " +
                                        Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                        " appears in the content model both as a local element " +
                                        "and also as a member of the substitution group of element " +
                                        Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                        ", and the two element declarations have different types. " +
                                        "This violates the constraint " +
                                        "'Element Declarations Consistent'.";
                                compiler.error(err, this);
                                setValidationStatus(ValidationStatus.INVALID);
                                return false;
                            } else if (!member.hasSameTypeTable(local)) {
                                String err = "An element " +
                                        Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                        " appears in the content model both as a local element " +
                                        "and also as a member of the substitution group of element " +
                                        Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                        ", and the two element declarations have different " +
                                        "type alternatives. This violates the constraint " +
                                        "'Element Declarations Consistent'.";
                                compiler.error(err, this);
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // the wildcard check applies only to XSD versions other than 1.0
        if (wildcards.isEmpty() || compiler.getConfiguration().getXsdVersion() == Configuration.XSD10) {
            return true;
        }
        iterM = map.valueIterator();
        while (iterM.hasNext()) {
            ElementDecl local = iterM.next();
            if (!local.isGlobal()) {
                ElementDecl global = compiler.getPreparedSchema().getElementDecl(local.getComponentName());
                if (global != null) {
                    for (ElementWildcard wild : wildcards) {
                        Wildcard card = wild.getWildcard();
                        // Only strict and lax wildcards take part. A skip wildcard never assigns a
                        // type, so it cannot cause a conflict.
                        if (!card.getProcessContents().equals("skip") &&
                                card.matches(global.getComponentName(), true, getConfiguration(), null)) {
                            if (!local.hasSameTypeTable(global)) {
                                String err = "A local element " +
                                        Err.wrap(local.getDisplayName(), Err.ELEMENT) +
                                        " appears in the content model that has the same name " +
                                        "as a global element declaration that could match a strict " +
                                        "or lax wildcard in the content model. The table of type " +
                                        "alternatives differs between the local element declaration " +
                                        "and the global element declaration, which violates the " +
                                        "Element Declarations Consistent constraint.";
                                compiler.error(err, this);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Get the type of an element particle within this content model, assuming that it occurs only
     * once
     *
     * @param nameCode the name of the element whose type is required
     */

    public SchemaType getElementParticleType(int nameCode) throws MissingComponentException {
        // The first particle that reports a type wins, which is why this assumes the element
        // occurs only once.
        for (Particle p : getParticles()) {
            SchemaType t = p.getElementParticleType(nameCode);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Determine the cardinality of a named element within the content model, taking into account
     * the role of the group compositor. If this model group is a sequence, the cardinalities of the
     * occurrences of the element within the particles are summed; otherwise their union is taken.
     *
     * @param nameCode the name of the element whose cardinality is required
     * @return {@link net.sf.saxon.expr.StaticProperty#EMPTY} if the element does not occur, otherwise
     *         one of the values {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ZERO_OR_ONE},
     *         {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ONE_OR_MORE},
     *         {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ZERO_OR_MORE},
     *         {@link net.sf.saxon.expr.StaticProperty#EXACTLY_ONE}.
     * @throws net.sf.saxon.type.MissingComponentException if a component that this component depends
     *                                   on has not yet been defined
     */
    public int getElementParticleCardinality(int nameCode) throws MissingComponentException {
        int card = StaticProperty.EMPTY;
        for (Particle p : getParticles()) {
            int t = p.getElementParticleCardinality(nameCode);
            if (t != StaticProperty.EMPTY) {
                // In a sequence, occurrences add together: an element that appears once in each of
                // two particles becomes one-or-more. In a choice or all group they are combined by
                // union.
                if (this instanceof SequenceModelGroup) {
                    card = Cardinality.sum(card, t);
                } else {
                    card = Cardinality.union(card, t);
                }
            }
        }
        return card;
    }


    /**
     * Determine whether the content model of this particle contains a wildcard particle. <br>
     *
     * @return true if the model group contains a wildcard particle
     */

    public boolean containsElementWildcard() throws MissingComponentException {
        for (Particle p : getParticles()) {
            if (p.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gather all the element names that this particle will accept into the supplied set.
     *
     * @param result           the set in which the result is to be accumulated
     * @param ignoreWildcards  whether wildcards in the content model are to be ignored
     * @throws net.sf.saxon.type.SchemaException in the event of an invalid schema.
     */
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        for (Particle p : getParticles()) {
            p.gatherAllPermittedElements(result, ignoreWildcards);
        }
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        for (Particle p : getParticles()) {
            p.compile(compiler);
        }

    }

    /**
     * Fix up the schema component: in this case, do the fixup of the content of the model group
     * @param compiler the Schema Compiler
     * @return true if the component has been successfully fixed up
     * @throws SchemaException if any failure occurs
     * @throws net.sf.saxon.type.MissingComponentException
     *          if some component required by this component cannot be located
     *          (this should not happen unless there has been a severe error during the resolution phase)
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // The VALIDATING state is set before the particles are fixed up, so re-entering this group
        // through a recursive reference does nothing. The cycle check runs once, after the
        // particles are fixed up.
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);
            for (Particle p : contentModel) {
                p.fixup(compiler);
            }
            lookForCycles(new Stack(), compiler);
        }
        // Always reports success. Failures are signalled only through exceptions or errors raised
        // by the particles.
        setFixupStatus(ValidationStatus.VALIDATED);
        return true;
    }



    public Term getTerm() {
        return this;
    }

    /**
     * Serialize the content of this particle
     *
     * @param out the SchemaModelSerializer used to render the particle
     * @throws XPathException if a dynamic error occurs in serialization
     * @throws net.sf.saxon.type.MissingComponentException
     *                        if a component required by something in this component cannot
     *                        be found
     */
    public void serialize(SchemaModelSerializer out) throws XPathException, MissingComponentException {
        String compositor = getCompositorName();
        out.startElement(compositor);
        for (Particle p : getParticles()) {
            p.serializeParticle(out);
        }
        out.endElement();
    }

    /**
     * Get the model group (compositor) in the form of a function
     *
     * @return the Function with arity(1) that can be called with arguments "class", "implementation",
     * "compositor" and "particles"
     */
    @Override
    public Function getComponentAsFunction() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue("Model Group");
                    case "implementation":
                        return new ObjectValue(ModelGroup.this);
                    case "compositor":
                        return new StringValue(ModelGroup.this.getCompositorName());
                    case "particles":
                        // Each particle is exposed as its own function item, in content-model
                        // order.
                        List<Function> particles = new ArrayList<Function>();
                        for (Particle p : ModelGroup.this.getParticles()) {
                            particles.add(p.getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(particles);
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
