package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Collection;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashSet;

/**
 * This class represents an Element Particle within a ComplexTypeDecl, which is an Element Declaration
 * together with local cardinality information.
 */

public class ElementParticle extends Particle {

    /**
     * Create an ElementParticle
     * @param config the Configuration
     * @param locator the location of the element particle in the source document (for diagnostics)
     */

    public ElementParticle(EnterpriseConfiguration config, SourceLocator locator) {
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);
        // Selects the symbol space used to resolve the element reference by name.
        symbolSpace = 801;
    }

    public ElementParticle copy() {
        // The copy has no locator and shares its target declaration with the original rather than
        // copying it.
        ElementParticle p = new ElementParticle(getConfiguration(), null);
        p.setTargetComponentName(getTargetComponentName());
        p.setReference((ElementDecl)target);
        p.setMinOccurs(getMinOccurs());
        p.setMaxOccurs(getMaxOccurs());
        return p;
    }

    /**
     * Get the display name (for error messages) associated with the object
     *
     * @return the display name
     */

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }

    /**
     * Get the namespace URI associated with the object
     *
     * @return the namespace URI
     */

    public String getNamespaceURI() {
        return getTargetComponentName().getURI();
    }

    /**
     * Get the local name associated with the object
     *
     * @return the appropriate local name
     */

    public String getName() {
        return getTargetComponentName().getLocalPart();
    }

    /**
     * Get the ElementDecl at the root of this element particle
     *
     * @return the ElementDecl object
     * @throws net.sf.saxon.type.MissingComponentException in the case of a global reference
     *                                                     to a component that is missing
     */

    public ElementDecl getDeclaration() throws MissingComponentException {
        return (ElementDecl) getTarget();
    }

    /**
     * Set the particle and target completely in one go
     * @param declaration set the declaration
     */

    public void setReference(ElementDecl declaration) {
        setTargetComponentName(declaration.getComponentName());
        setTarget(declaration);
    }

    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    public boolean isPointless(ModelGroup container) {
        // An element particle is never reported as pointless, so callers never remove it.
        return false;
    }

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // Only resolves the reference; cycle checking does not go through the element declaration
        // from here.
        tryToResolve(compiler, false);
    }


    /**
     * Resolve the reference to the element declaration and fix up that declaration.
     *
     * @param compiler the schema compiler
     * @return true if the reference was resolved and the declaration was fixed up successfully
     * @throws net.sf.saxon.type.SchemaException if a reference cannot be resolved
     */
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // The VALIDATING mark stops recursion when a declaration's content leads back to this
        // particle; a second call skips the body and reports success.
        if (getFixupStatus() == SchemaComponent.ValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaComponent.ValidationStatus.VALIDATING);
            ElementDecl decl = (ElementDecl) PreparedSchema.validateReference(this, compiler, false);
            if (decl == null) {
                setFixupStatus(SchemaComponent.ValidationStatus.INVALID);
                return false;
            }
            result = decl.fixup(compiler);
        }
        setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return result;
    }

    /**
     * Validate an element particle that corresponds to this term and check for schema errors
     *
     * @param compiler Compile-time data structure for static error reporting
     * @return true if the particle is valid (or is currently being validated); false if it is
     *         invalid or its reference cannot be resolved
     * @throws net.sf.saxon.type.SchemaException if the schema contains a reference to an undeclared global element
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A particle already being validated reports true, so recursive content models end the
        // recursion rather than looping.
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
            case INCOMPLETE:
                return false;
            case VALIDATING:
                return true;
        }
        if (!isResolved()) {
            tryToResolve(compiler, false);
            if (!isResolved()) {
                setValidationStatus(SchemaComponent.ValidationStatus.INCOMPLETE);
                return false;
            }
        }
        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATING);
        boolean result = getDeclaration().validate(compiler);
        setValidationStatus(result ? SchemaComponent.ValidationStatus.VALIDATED : SchemaComponent.ValidationStatus.INVALID);
        return result;
    }

    /**
     * Compile time validation
     * @param compiler compile time data structure for static error reporting
     * @throws net.sf.saxon.type.SchemaException if validation fails, for example
     * because of a constraint violation
     */
    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Only particles that validated successfully have their complex type compiled.
        if (getValidationStatus() != SchemaComponent.ValidationStatus.VALIDATED) {
            return;
        }
        SchemaType type = ((ElementDecl) getTarget()).getType();
        if (type instanceof UserComplexType) {
            UserComplexType complexType = (UserComplexType) type;
            complexType.compile(compiler);
        }
    }


    /**
     * Return the actual Term to which this particle points
     */
    public Term getTerm() throws MissingComponentException {
        return getDeclaration();
    }

    /**
     * Return the type of an element particle in the content model whose element
     * name matches the supplied name code.
     *
     * @param elementFingerprint the element name (name code) being matched
     * @return the type of the particle containing this name, if found; otherwise null.
     */

    public SchemaType getElementParticleType(int elementFingerprint) {
        try {
            ElementDecl decl = (ElementDecl) getTarget();
            // A match can be the declared element itself or any member of its substitution group.
            if (elementFingerprint == getTargetFingerprint()) {
                return decl.getType();
            }
            Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
            for (ElementDecl mem : subsGroup) {
                if (mem.getFingerprint() == elementFingerprint) {
                    return mem.getType();
                }
            }
            return null;
        } catch (MissingComponentException e) {
            // A missing component is rethrown as an unchecked exception, because this method
            // declares no checked exceptions.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Return the cardinality of an element particle in the content model whose element
     * name matches the supplied name code.
     *
     * @param elementFingerprint the element name being matched
     * @return the cardinality of the particle containing this name; or ZERO if no matching
     *         particle is found
     */

    public int getElementParticleCardinality(int elementFingerprint) throws MissingComponentException {
        if (elementFingerprint == getTargetFingerprint()) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        ElementDecl decl = (ElementDecl) getTarget();
        Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
        for (ElementDecl mem : subsGroup) {
            if (mem.getFingerprint() == elementFingerprint) {
                // A substitution group member gets the particle's own minOccurs and maxOccurs.
                return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        return StaticProperty.ALLOWS_ZERO;
    }


    /**
     * Ask whether the particle contains any element wildcards.
     *
     * @return false, since an element particle never contains element wildcards
     */
    @Override
    public boolean containsElementWildcard() {
        return false;
    }


    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws MissingComponentException {
        ElementDecl decl = (ElementDecl) getTarget();
        result.add(decl.getFingerprint());
        Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
        for (ElementDecl mem : subsGroup) {
            result.add(mem.getFingerprint());
        }
    }

    public String toString() {
        return "ElementParticle " + getName();
    }

    @Override
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs","" + getMinOccurs());
        // A negative maxOccurs stands for unbounded.
        serializer.emitAttribute("maxOccurs",getMaxOccurs() < 0 ? "unbounded" : "" + (getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();
    }

}
