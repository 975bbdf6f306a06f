package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A key reference whose target is resolved lazily: it starts with only the target's name, and the
 * constraint object is looked up by name during schema compilation.
 */
public class KeyRef extends IdentityConstraint implements ComponentReference {

    private StructuredQName targetQName;
    private IdentityConstraint target;
    /**
     * Set once a lookup has failed in both the prepared schema and the super-schema. It is never
     * cleared, so later calls to tryToResolve do not search again.
     */
    private boolean dangling = false;


    /**
     * Empty constructor
     */
    public KeyRef() {
    }


    /**
     * The target is stored by name only. It is resolved later, because the referenced key may be
     * declared after this keyref.
     */
    public KeyRef(EnterpriseConfiguration config, StructuredQName refer) {
        setConfiguration(config);
        setTargetComponentName(refer);
    }

    public String getConstraintCategory() {
        return "keyref";
    }

    public StructuredQName getTargetComponentName() {
        return targetQName;
    }

    public void setTargetComponentName(StructuredQName target) {
        this.targetQName = target;
    }

    /**
     * Sets the target directly without a lookup and without changing the dangling flag.
     */
    public void setTargetKey(IdentityConstraint key) {
    	this.target = key;
    }

    /**
     * Attempt to resolve the reference, if this has not already been found to be dangling.
     * The identity constraint is looked up first in the prepared schema, then in the super-schema;
     * if it is found in neither, the reference is marked as dangling.
     *
     * @param compiler    the schema compiler
     * @param topLevel    not used by this implementation
     */
    public void tryToResolve(SchemaCompiler compiler, boolean topLevel) {
        // A reference already known to be missing is not searched for again, so the first failed
        // lookup is final.
        if (dangling) {
            return;
        }
        target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
        if (target == null) {
            // look in super-schema
            target = compiler.getConfiguration().getSuperSchema().getIdentityConstraint(getTargetComponentName());
        }
        // The target is null only when neither the prepared schema nor the super-schema knows the
        // name.
        if (target == null) {
            dangling = true;
        }
    }

    /**
     * Ask whether this component has been resolved. In the case of a component that
     * makes forward reference to other components (a ComponentReference), this method indicates
     * whether or not the component has been successfully located. In the case of any other component,
     * it always returns true.
     */
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Ask whether this component has been resolved to a missing component. In the case of a component that
     * makes forward reference to other components (a ComponentReference), this method indicates
     * whether a method has been called to resolve the reference, but the corresponding component does not
     * exist. In the case of any other component, the result is always false.
     */
    public boolean isDangling() {
        return dangling;
    }

    /**
     * Get the referenced component, provided that it has been successfully resolved.
     * throws MissingComponentException
     *                                  if the target of the ComponentReference has not been found
     */
    public SchemaComponent getTarget() throws MissingComponentException {
        // This check is based on the resolved object, not on the dangling flag. An unresolved but
        // not yet dangling reference also throws here.
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * The value identifies the key-reference symbol space for name lookups. Keyrefs share it with
     * no other component kind unless the same code is used elsewhere.
     */
    public int getSymbolSpace() {
        // symbol space code for key references
        return 807;
    }

    /**
     * Fix up the schema component: in this case, check that the reference identifies a key or unique
     * constraint, and fix up that constraint
     *
     * @param compiler the Schema Compiler
     * @throws SchemaException          if any failure occurs
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // The VALIDATING state is set before recursing, so a cycle back into this keyref skips the
        // body instead of looping. Already fixed-up components fall straight through to VALIDATED.
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);
            IdentityConstraint key = (IdentityConstraint)PreparedSchema.validateReference(
                    this, compiler, false);
            if (key == null) {
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }
            // A keyref must point at a key or unique constraint. The target is cleared so that
            // isResolved reports false for this invalid reference.
            if (key instanceof KeyRef) {
                compiler.error("The key reference " +
                        Err.wrap(getTargetComponentName().getDisplayName()) +
                        " refers to a key reference, not to a key or unique constraint",
                        this);
                target = null;
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }
            // The referenced key is fixed up as well, so its fields are ready before they are
            // compared in validate.
            key.fixup(compiler);
        }
        // This is reached both after a successful first fixup and on repeat calls, including calls
        // made while the status is still VALIDATING or INVALID. A component that earlier failed
        // can therefore become VALIDATED on a second call.
        setFixupStatus(ValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Check the schema component for conformance with the contraints of the Schema specification
     *
     * @param compiler the Schema Compiler
     * @throws SchemaException         if error conditions occur during validation
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = super.validate(compiler);
        // Resolution is attempted here as well as in fixup, so validate does not depend on fixup
        // having run first.
        tryToResolve(compiler, false);
        if (target == null) {
            compiler.error("Identity constraint " +
                    Err.wrap(getTargetComponentName().getDisplayName()) +
                    " is referenced, but has not been declared", this);
            result = false;
        } else if (target instanceof KeyRef) {
            compiler.error("The key reference " +
                    Err.wrap(getTargetComponentName().getDisplayName()) +
                    " refers to a key reference, not to a key or unique constraint",
                    this);
            result = false;
        } else if (getFields().size() != target.getFields().size()) {
            compiler.error("The key reference " +
                    Err.wrap(getTargetComponentName().getDisplayName()) +
                    " has a different number of fields from the " +
                    "identity constraint that it references", this);
            result = false;
        }
        return result;
    }


}
