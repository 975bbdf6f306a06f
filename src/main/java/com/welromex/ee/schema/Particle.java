package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle in a schema content model. The term of the particle is an element declaration,
 * a model group, or a wildcard. The particle has a minOccurs, which is never negative, and a
 * maxOccurs, which is either non-negative or the constant UNBOUNDED (-1) representing "unbounded".
 */

public abstract class Particle extends SimpleComponentReference implements UserSchemaComponent {

    /**
     * Both bounds default to 1, so a new particle means exactly one occurrence until set.
     */
    private int maxOccurs = 1;		// values can be >=0 or UNBOUNDED (-1)
    private int minOccurs = 1;		// values >= 0

    private boolean vulnerable = false;

    public static final int UNBOUNDED = -1;

    /**
     * Get the maximum number of times this particle is allowed to occur. The value is -1 for
     * unbounded (i.e., no limit on the number of occurrences)
     *
     */

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Get the minimum number of times this particle is allowed to occur.
     *
     */

    public final int getMinOccurs() {
        return minOccurs;
    }


    /**
     * Set the maximum number of times this particle is allowed to occur. The value is -1 for
     * unbounded (i.e., no limit on the number of occurrences)
     *
     */

    public final void setMaxOccurs(int maxOccurs) {
        // No range check is made here; callers must pass a value of zero or more, or UNBOUNDED.
        this.maxOccurs = maxOccurs;
    }

    /**
     * Set the minimum number of times this particle is allowed to occur.
     *
     */

    public final void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    /**
     * Get the term of this particle: a model group, element declaration, or wildcard
     * @return the term
     */

    public abstract Term getTerm() throws MissingComponentException;

    /**
     * Mark this particle as vulnerable or not vulnerable
     * @param vulnerable true if the particle is vulnerable
     */

    public final void setVulnerable(boolean vulnerable) {
        this.vulnerable = vulnerable;
    }

    /**
     * Find vulnerable subparticles. Particle itself does nothing.
     *
     * @throws MissingComponentException if a referenced component cannot be resolved
     */

    public void markVulnerableSubParticles() throws MissingComponentException {
    }

    /**
     * Determine whether a particle is "vulnerable". A vulnerable particle is one that might or might not be matched
     * against an event, depending on the outcome of matching a previous event.
     * @return true if this particle is vulnerable
     */

    public final boolean isVulnerable() {
        return vulnerable;
    }

    /**
     * Compute the particle cardinality
     * @param minOccurs the minOccurs value of the particle
     * @param maxOccurs the maxOccurs value of the particle
     * @return the particle cardinality (a very compact integer, encoding both upper and lower bounds)
     */

    public static int computeParticleCardinality(int minOccurs, int maxOccurs) {
        // Any maxOccurs above 1 counts as "many", so 2..5 and 2..unbounded both map to one or more
        // or zero or more.
        if (maxOccurs == UNBOUNDED || maxOccurs > 1) {
            if (minOccurs >= 1) {
                return StaticProperty.ALLOWS_ONE_OR_MORE;
            } else {
                return StaticProperty.ALLOWS_ZERO_OR_MORE;
            }
        } else if (maxOccurs == 1) {
            // With maxOccurs 1, any minOccurs other than 0 is treated as exactly one.
            if (minOccurs == 0) {
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
            } else {
                return StaticProperty.EXACTLY_ONE;
            }
        } else {
            // A maxOccurs of 0 gives cardinality 0: the particle can never occur.
            return 0;
        }
    }

    /**
     * Test whether this particle contains an element wildcard
     * @return true if this particle or any of its subparticles includes an element wildcard
     */

    public abstract boolean containsElementWildcard() throws MissingComponentException;


    /**
     * Add all elements that can appear in this particle to a given set.
     * @param result the set to which the elements are to be added
     * @param ignoreWildcards true if wildcards are to be ignored
     */

    public abstract void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException;

    /**
     * Get the number of instances of a given element name that can appear in this particle
     * @param elementName the element name of interest
     * @return the number of instances that can appear
     */

    public abstract int getElementParticleCardinality(int elementName) throws MissingComponentException;

    /**
     * Determine whether this particle is emptiable. That is, whether its minOccurs is zero,
     * or there is some path of zero length through its children.
     *
     * @return true if the particle is emptiable
     * @throws net.sf.saxon.type.MissingComponentException if the component cannot be resolved
     */

    public abstract boolean isEmptiable() throws MissingComponentException;

    /**
     * Get the type of the element particle with a given name within this particle
     *
     * @return the type of the element particle
     */

    public abstract SchemaType getElementParticleType(int elementNameCode) throws MissingComponentException;

    /**
     * Resolve all references to schema components within this component
     * @param compiler the schema compiler making use of this component
     * @return true if internal cross-references were matched up successfully
     * @throws SchemaException if the cross-references cannot be matched up, for example
     * if a reference to another component cannot be satisfied
     */
    @Override
    public abstract boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check component for schema validity
     * @throws SchemaException if the component does not satisfy the conditions for schema validity
     * @param compiler the schema compiler making use of this component
     * @return true if the component was successfully validated
     */
    @Override
    public abstract boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Compile this schema component into executable form (in preparation for compiling expressions
     * contained in the schema, and for performing validation).
     * @param  compiler the schema compiler making use of this component
     * @throws SchemaException if compile-time errors are detected in the schema component
     */

    public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    /**
     * Is this particle redundant - i.e. does it serve no useful purpose?
     * @param container the enclosing particle group
     * @return true if this particle is effectively a no-op and can safely be removed
     */

    public abstract boolean isPointless(ModelGroup container) throws MissingComponentException;

    /**
     * Serialize the particle to a SchemaModelSerializer
     * @param serializer used to build the serialized representation
     * @throws net.sf.saxon.trans.XPathException if an error occurs during serialization
     */

    public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException;

    @Override
    public Function getComponentAsFunction() {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue("Particle");
                    case "implementation":
                        return new ObjectValue<>(Particle.this);
                    case "min occurs":
                        return new Int64Value(Particle.this.getMinOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    case "max occurs":
                        // A negative maxOccurs is reported as the string "unbounded" rather than
                        // as a number.
                        if ( Particle.this.getMaxOccurs() < 0) {
                            return new StringValue("unbounded");
                        } else {
                        return new Int64Value(Particle.this.getMaxOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                        }
                    case"term":
                        return ((SchemaComponent)Particle.this.getTerm()).getComponentAsFunction();
                    default:
                        return EmptySequence.getInstance();

                }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
