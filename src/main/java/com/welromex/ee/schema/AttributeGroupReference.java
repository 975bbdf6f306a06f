/*
 * Stands for one named use of a global attribute group and resolves that name to an
 * AttributeGroupDecl. tryToResolve looks the name up in the prepared schema, then in the
 * configuration's super schema. If dangling references are allowed, it substitutes an empty group
 * of the same name; otherwise it throws. getTarget and getAttributeWildcard throw
 * MissingComponentExceptionImpl until a target is set, so resolution must come first.
 * lookForCycles and AttributeGroupDecl.lookForCycles share one stack and call each other in turn,
 * with the reference pushed before the group it names.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * This class acts as a reference to a global attribute group definition
 */

public final class AttributeGroupReference extends SchemaStructure
        implements ComponentReference {

    private StructuredQName qName;
    private AttributeGroupDecl target;
    private boolean dangling = false;

    public AttributeGroupReference(EnterpriseConfiguration config, StructuredQName target) {
        setConfiguration(config);
        setTargetComponentName(target);
    }

    /**
     * Ask whether the reference has been fully resolved
     *
     * @return false if the target component of the reference has not yet been determined.
     */
    @Override
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Ask whether this reference is actually dangling; that is, the
     * target component cannot be found. This will only be true if the compiler is
     * set to allow dangling references
     *
     * @return true if the reference is dangling
     */
    @Override
    public boolean isDangling() {
        return dangling;
    }

    // symbol space code for attribute groups
    @Override
    public int getSymbolSpace() {
        return 805;
    }

    /**
     * Set the qName of the group to be referenced
     */

    public void setTargetComponentName(StructuredQName target) {
		qName = target;
    }

    @Override
    public StructuredQName getTargetComponentName() {
		return qName;
    }

    /**
     * A target already on the stack is a group still being walked higher up, so it adds no
     * wildcard. This ends the recursion for a cyclic reference.
     */
    protected AttributeWildcard getAttributeWildcard(SchemaCompiler compiler, Stack<AttributeGroupDecl> stack) {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        if(stack.contains(target)) {
            return null;
        }
        return target.getAttributeWildcard(compiler, stack);
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Only the existence of the referenced group is checked here. The group's own fixup is not
        // run from this method.
        AttributeGroupDecl decl = (AttributeGroupDecl) PreparedSchema.validateReference(this, compiler, false);
        if (decl == null) {
            setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
            return false;
        }
        lookForCycles(new Stack<SchemaComponent>(), compiler);
        setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * When fixup is still pending, its outcome is copied into both statuses. Otherwise only an
     * INVALID fixup status fails. Any other status, including VALIDATING, is reported as valid
     * without further work.
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == SchemaComponent.ValidationStatus.UNVALIDATED) {
            boolean b = fixup(compiler);
            if (b) {
                setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
                setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
                return true;
            } else {
                setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
                setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
                return false;
            }
        } else if (getFixupStatus() == SchemaComponent.ValidationStatus.INVALID) {
            setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
            return false;
        } else {
            setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
            return true;
        }
    }

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // Circular attribute group references are not treated as errors under XSD 1.1, so no walk
        // is done.
        if (compiler.getLanguageVersion() == Configuration.XSD11) {
            return;
        }
        try {
            // Finding this same reference on the stack means the chain of groups has come back
            // through it.
            if (references.contains(this)) {
                throw new SchemaException("The definition of attribute group " +
                        Err.wrap(getTargetComponentName().getDisplayName()) + " is circular");
            } else {
                StructuredQName fp = getTargetComponentName();
                if (fp == null) {
                    return;
                }
                // The group is looked up by name instead of through the target field, so this
                // check also works before tryToResolve has run. A name with no group ends the walk
                // without an error.
                AttributeGroupDecl group = compiler.getPreparedSchema().getAttributeGroup(fp);
                if (group != null) {
                    references.push(this);
                    group.lookForCycles(references, compiler);
                    references.pop();
                }
            }
        } catch (SchemaException err) {
			// Every reference on the failing path catches the exception as it propagates upward.
			// Each one replaces its own name with the invalid-name marker before rethrowing, so
			// later lookups by name no longer reach the circular group.
			setTargetComponentName(StandardNames.SQ_XS_INVALID_NAME);
			throw err;
        }
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        // A dangling reference keeps its empty substitute and is never looked up again. A target
        // found on an earlier call is also kept.
        if (!dangling) {
            PreparedSchema schema = compiler.getPreparedSchema();
            if (target == null) {
                target = schema.getAttributeGroup(getTargetComponentName());
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getAttributeGroup(getTargetComponentName());
            }
            if (target == null) {
                if (compiler.isAllowDanglingReferences()) {
                    compiler.warning("Unknown attribute group " + qName.getEQName() +
                            " (substituting an empty attribute group)", this);
                    dangling = true;
                    // The substitute group has no attribute uses and no wildcard. Later walks
                    // through this reference therefore add nothing.
                    target = new AttributeGroupDecl(compiler.getConfiguration());
                    target.setAttributeGroupName(qName);
                } else {
                    throw new SchemaException("Unknown type " + qName.getEQName(), this);
                }
            }
        }
    }

    @Override
    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    @Override
    public void elaborate(SchemaCompiler compiler) {}

}
