package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A reference to a type definition (simple type definition or complex type definition)
 * This may have been created from a QName found in a source document, in which case
 * its target may be null after schema parsing, and will be set to the appropriate
 * type definition when the reference is resolved. References to built-in types are
 * resolved when they are constructed.
 */

public class TypeReference extends SchemaStructure implements ComponentReference {

    private StructuredQName qName;
    private int fingerprint;
    private boolean dangling;
    private /*@Nullable*/ SchemaType target;

    /**
     * Create a reference to a type
     * @param nameCode the nameCode of the QName of the type being referenced
     * @param config  Enterprise Configuration
     * @param loc the SourceLocator identifying the location of the referencing item in the schema document, for use in diagnostics
     */

    public TypeReference(int nameCode, EnterpriseConfiguration config, /*@Nullable*/ SourceLocator loc) {
        // The fingerprint is the name code with its prefix bits removed.
        fingerprint = nameCode & NamePool.FP_MASK;
        qName = config.getNamePool().getStructuredQName(nameCode);
        if (loc != null) {
            setLocator(loc);
        }
        // Name codes below 1024 are resolved at once to the built-in type; all others wait for
        // tryToResolve.
        if (fingerprint < 1024) {
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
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
     * Set the referenced target. When this method is called, it satisfies the request for the
     * reference to be resolved.
     *
     * @param type the type that is referenced
     */

    public void setTarget(SchemaType type) {
        target = type;
    }

    public int getTargetFingerprint() {
        return fingerprint;
    }

    @Override
    public StructuredQName getTargetComponentName() {
        return qName;
    }

    @Override
    public boolean isDangling() {
        return dangling;
    }

    @Override
    public int getSymbolSpace() {
        // This value is fixed, the same for every type reference.
        return 803;
    }

    public boolean isAnonymousType() {
        // Built-in fingerprints are excluded first. Only names in the anonymous-type namespace
        // count as anonymous.
        return getTargetFingerprint() > 1023 &&
               getTargetComponentName().hasURI("http://ns.welromex.com/anonymous-type");
    }

    @Override
    public SchemaComponent getTarget() {
        // Once a working type exists it replaces the definition, and is kept for later calls.
        // Until then the SimpleTypeDefinition itself is returned.
        if (target instanceof SimpleTypeDefinition) {
            UserSimpleType ust = ((SimpleTypeDefinition)target).getWorkingType();
            if (ust != null) {
                target = ust;
            }
        }
        return target;
    }

    @Override
    public void tryToResolve(/*@NotNull*/ SchemaCompiler compiler, boolean fatal) throws SchemaException {
        if (!dangling) {
            // Check in the module first
            if (target == null) {
                // The compiler's own schema is searched before the configuration's super schema.
                target = compiler.getPreparedSchema().getType(qName);
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getType(qName);
            }
            if (target == null) {
                // Only when dangling references are allowed and fatal is false is a warning
                // issued. xs:error is then substituted, so isResolved returns true. Otherwise an
                // error is reported and target stays null. Either way dangling is set, so later
                // calls do nothing.
                if (compiler.isAllowDanglingReferences() && !fatal) {
                    dangling = true;
                    compiler.warning("Unknown type " + qName.getEQName() + " (substituting xs:error)", this);
                    target = ErrorType.getInstance();
                } else {
                    dangling = true;
                    compiler.error("Unknown type " + qName.getEQName(), this);
                }
            }
        }
    }

}
