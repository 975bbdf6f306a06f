package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * Reference to a component of type AttributeDecl or ElementDecl
 */
public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    private StructuredQName targetComponentName = null;
    /**
     * -1 means not yet allocated; getTargetFingerprint fills it on first use.
     */
    private int targetFingerprint = -1;
    private boolean dangling = false;
    // true if this reference has been identified as a dangling reference
    protected SchemaComponent target;
    protected int symbolSpace;

    /**
     * Leaves the configuration and the target name unset; getTargetFingerprint needs both.
     */
    protected SimpleComponentReference() {
    }
    /**
     * Create a reference to a component
     *
     * @param symbolSpace     the symbol space of the component
     * @param targetComponent the name of the component being referenced
     * @param config Enterprise Configuration
     */

    public SimpleComponentReference(int symbolSpace, StructuredQName targetComponent, EnterpriseConfiguration config) {
        setConfiguration(config);
        this.symbolSpace = symbolSpace;
        setTargetComponentName(targetComponent);
    }

    /**
     * Ask whether the reference has been resolved
     *
     * @return true if the target component is known
     */

    @Override
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the name of the target component
     * @param qName The QName of the target component
     */

    public void setTargetComponentName(StructuredQName qName) {
        targetComponentName = qName;
    }

    /**
     * Get the name of the component being referenced
     * @return the structured QName identifying the component
     */

    @Override
    public StructuredQName getTargetComponentName() {
        return targetComponentName;
    }

    /**
     * Get the fingerprint corresponding to the name of the component being referenced.
     * The fingerprint is allocated in the name pool on first use.
     * @return the fingerprint of the name
     */

    public int getTargetFingerprint() {
        if (targetFingerprint == -1) {
            targetFingerprint = getConfiguration().getNamePool().allocateFingerprint(
                    targetComponentName.getURI(), targetComponentName.getLocalPart());
        }
        return targetFingerprint;
    }

    /**
     * Return the symbol space of this reference.
     * @return the symbolSpace as a numeric value
     */
    @Override
    public int getSymbolSpace() {
        return symbolSpace;
    }

    @Override
    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            // An unresolved reference throws rather than returning null.
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the referenced target.
     * @param type the referenced component
     */

    public void setTarget(SchemaComponent type) {
        target = type;
    }

    @Override
    public void tryToResolve(/*@NotNull*/ SchemaCompiler compiler, boolean fatal) throws SchemaException {
        // The compiler's own schema is searched first, then the configuration's super schema. If
        // neither has the target, the reference is marked dangling and no error is reported here,
        // whatever the value of fatal.
        if (!dangling) {
            // Check in the module first
            if (target == null) {
                tryToResolve(compiler.getPreparedSchema());
            }
            if (target == null) {
                tryToResolve(compiler.getConfiguration().getSuperSchema());
            }
            if (target == null) {
                // Once dangling, later calls skip the lookup entirely, even if the target has
                // since become available.
                dangling = true;
            }
        }
    }

    private void tryToResolve(PreparedSchema schema) {
        // Only the element and attribute symbol spaces are handled; any other value throws
        // IllegalStateException.
        switch (symbolSpace) {
        case 801: // element declarations
            // A failed lookup leaves target null, which the caller tests.
            target = schema.getElementDecl(getTargetComponentName());
            return;
        case 802: // attribute declarations
            target = schema.getAttributeDecl(getTargetComponentName());
            return;
        default:
            throw new IllegalStateException();
        }
    }

    @Override
    public boolean isDangling() {
        return dangling;
    }
}
