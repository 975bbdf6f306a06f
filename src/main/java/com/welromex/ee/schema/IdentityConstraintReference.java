package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * A reference from an element declaration to an identity constraint (xs:key, xs:keyref or
 * xs:unique), either defined inline in the element declaration or (in XSD 1.1) referenced by
 * name using the ref attribute.
 */

public class IdentityConstraintReference extends SimpleComponentReference {

    private int expectedKind;

    /**
     * Create an unresolved reference, whose target is supplied later using {@link #setTarget}
     * (used when loading a schema model)
     */

    public IdentityConstraintReference() {
        // 807 is the code that SymbolSpace names "identity constraint"; this constructor sets it
        // directly because it does not call the super constructor that takes it.
        symbolSpace = 807;
    }

    /**
     * Create a reference to an identity constraint
     * @param name the name of the identity constraint
     * @param expectedKind the fingerprint of the element (xs:key, xs:keyref, or xs:unique) that
     * makes the reference, identifying the kind of constraint expected
     * @param config the configuration
     * @param locator the location of the reference
     */

    public IdentityConstraintReference(StructuredQName name, int expectedKind, EnterpriseConfiguration config, SourceLocator locator) {
        super(807, name, config);
        this.expectedKind = expectedKind;
        setLocator(locator);
    }

    /**
     * Get the kind of constraint that the reference expects to find
     * @return the fingerprint of xs:key, xs:keyref or xs:unique
     */

    public int getExpectedKindOfConstraint() {
        return expectedKind;
    }

    /**
     * A name already held is kept; only a reference built without a name, such as one loaded from
     * a schema model, takes its name from the target.
     */
    public void setTarget(IdentityConstraint target) {
        this.target = target;
        if (getTargetComponentName() == null) {
            setTargetComponentName(target.getConstraintName());
        }
    }

    @Override
    public IdentityConstraint getTarget() throws MissingComponentException {
        return (IdentityConstraint) super.getTarget();
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        // The schema being compiled is searched first, then the configuration's super schema; a
        // target that is already set is never replaced.
        if (target == null) {
            target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
        }
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getIdentityConstraint(getTargetComponentName());
        }
        // When not fatal, an unresolved target stays null, so resolution can be tried again later.
        if (target == null && fatal) {
            throw new SchemaException("Identity constraint " + getTargetComponentName().getDisplayName() + " is not declared");
        }
    }
}
