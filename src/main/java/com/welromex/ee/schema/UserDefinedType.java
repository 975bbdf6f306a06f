package com.welromex.ee.schema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.om.DocumentKey;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * Abstract superclass for user-defined simple and complex types in a schema.
 */

public abstract class UserDefinedType
        extends SchemaStructure
        implements UserSchemaComponent, SchemaType {

    private TypeReference baseTypeReference;
    protected int finalProhibitions = 0;

    private StructuredQName containingDeclarationName;
    private boolean containingDeclarationIsElement = true;
    private int derivation = DERIVATION_RESTRICTION;
    /**
     * Stays -1 until setTypeName is called. -1 marks the type as anonymous.
     */
    private int fingerprint = -1;
    private StructuredQName qName = null;

    protected Set<UserComplexType> extendedTypes;

    /**
     * Return the local name of the type
     */

    public String getName() {
        // Needs a type name. Before setTypeName, qName is null and this throws
        // NullPointerException.
        return getTypeName().getLocalPart();
    }

    /**
     * Get the target namespace of the type
     */

    public String getTargetNamespace() {
        return getTypeName().getURI();
    }

    /**
     * Get the fingerprint of the name in the name pool, or -1 if none has been set
     */

    public int getFingerprint() {
        return fingerprint;
    }

    public StructuredQName getTypeName() {
        return qName;
    }

    /**
     * Return the qualified name of the type
     *
     * @return the qualified name
     */

    public StructuredQName getStructuredQName() {
        return qName;
    }

    public String getEQName() {
        return null;
    }

    /**
     * Say whether this is an anonymous type
     *
     * @return true if this is an anonymous type
     */

    public boolean isAnonymousType() {
        // With fingerprint -1 the namespace is never consulted, so this works even while the type
        // name is null.
        return fingerprint == -1 || getTargetNamespace().equals("http://ns.welromex.com/anonymous-type");
    }

    /**
     * Set the type name. This operation is used when building a simple type definition that corresponds to
     * a local xs:simpleType declaration within a complex type.
     * @param name the name of the type
     * @param fingerprint the fingerprint of the type name
     */

    public void setTypeName(StructuredQName name, int fingerprint) {
        qName = name;
        this.fingerprint = fingerprint;
    }

    /**
     * Get the base type reference (used during schema construction)
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the base type, or -1 if there is no base type reference
     */

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getTargetFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Returns the displayable name
     *
     * @return the display name
     */
    public String getDisplayName() {
        return getTypeName().getDisplayName();
    }

    /**
     * Test whether this is a complex type
     *
     * @return true unless this is a simple type
     */

    public final boolean isComplexType() {
        return !isSimpleType();
    }

    /**
     * Get the block value
     *
     * @return 0
     */

    public int getBlock() {
        return 0;
    }

    /**
     * Get the NamePool
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the base type: that is, the supertype from which this type is derived. If no
     * base type reference has been set, this is anySimpleType for a simple type and anyType otherwise.
     *
     * @return the base type
     */

    public SchemaType getBaseType() {
        // An unresolved reference surfaces as an unchecked IllegalStateException wrapping the
        // MissingComponentException.
        if (baseTypeReference == null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        }
        try {
            return (SchemaType) baseTypeReference.getTarget();
        } catch (MissingComponentException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setBaseTypeReference(TypeReference baseType) {
        baseTypeReference = baseType;
    }

    public int getDerivationMethod() {
        return derivation;
    }

    /**
     * finalProhibitions is a bit mask of the derivation codes. With restriction and extension
     * final (1|2 = 3), allowsDerivation(4) gives 3 & 4 = 0, so union is allowed, while
     * allowsDerivation(2) gives 2, so extension is refused.
     */
    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    /**
     * Any name other than these four is rejected, and derivation keeps its previous value.
     */
    public void setDerivationMethodName(String method) throws SchemaException {
        switch (method) {
            case "restriction":
                derivation = DERIVATION_RESTRICTION;
                break;
            case "union":
                derivation = DERIVATION_UNION;
                break;
            case "list":
                derivation = DERIVATION_LIST;
                break;
            case "extension":
                derivation = DERIVATION_EXTENSION;
                break;
            default:
                throw new SchemaException("Unknown derivation method: " + method);
        }
    }

    public void setDerivationMethod(int method) {
        derivation = method;
    }

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }

    /**
     * Check whether this type is validly derived from a given type.
     *
     * @param type    the alleged supertype
     * @param block   a bit-significant integer where bit settings indicate derivation types that are not allowed
     * @throws net.sf.saxon.type.SchemaException
     *          if the type is not validly derived from the specified type
     */

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        UserComplexType.checkTypeDerivation((ComplexType) this, type, block);
    }

    /**
     * Set the containing element or attribute declaration, for anonymous types
     *
     * @param declarationName   the name of the containing element or attribute declaration
     * @param isElement indicates whether this is an element declaration
     */

    public void setContainingDeclaration(StructuredQName declarationName, boolean isElement) {
        containingDeclarationName = declarationName;
        containingDeclarationIsElement = isElement;
    }

    /**
     * Produce a message describing this type, either by displaying the type name, or by quoting
     * the location in the schema source document.
     */

    public String getDescription() {
        int fp = getFingerprint();
        NamePool pool = getNamePool();
        // Short-circuit order matters: with fingerprint -1 the possibly null type name is not
        // touched.
        if (fp == -1 || getTypeName().hasURI("http://ns.welromex.com/anonymous-type")) {
            if (containingDeclarationName != null) {
                return ("of " + (containingDeclarationIsElement ? "element " : "attribute ") +
                        containingDeclarationName.getDisplayName());
            } else {
                String sysId = getSystemId();
                if (sysId == null) {
                    return pool.getEQName(fp);
                }
                // Only the last path segment is kept. System id "file:/a/b/types.xsd" at line 12
                // gives "at types.xsd#12".
                int lastSlash = sysId.lastIndexOf('/');
                String module = (lastSlash < 0 ? sysId : sysId.substring(lastSlash + 1));
                return "at " + module + '#' + getLineNumber();
            }
        } else {
            return getTypeName().getEQName();
        }
    }

    /**
     * Get a string representation suitable for use in an error message
     *
     * @return the kind of type followed by its description
     */

    public String toString() {
        return (isComplexType() ? "ComplexType " : "SimpleType ") + getDescription();
    }

    public StructuredQName getContainingDeclarationName() {
        return containingDeclarationName;
    }

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }


    /**
     * Between user-defined types, equal fingerprints are not enough: the declaring locations must
     * match too. Against any other kind of type only fingerprints are compared.
     */
    public boolean isSameType(SchemaType other) {
        if (this == other) {
            return true;
        }

        if (other instanceof UserDefinedType) {
            UserDefinedType so = (UserDefinedType) other;
            // types with the same fingerprint but declared in different schema file locations are not the same
            return getFingerprint() == other.getFingerprint() && hasSameLocation(so);
        }
        return getFingerprint() == other.getFingerprint();
    }

    /** Test whether two strings denote the same URI, either directly or after normalization
     * by {@link DocumentKey#normalizeURI}.
     * @param s1 the first URI
     * @param s2 the second URI
     * @return true if the URIs are the same; false if they differ or either is null
     */

    public static boolean isSameURI(String s1, String s2) {
        // Null on either side counts as different, even when both are null. Normalization runs
        // only after a plain equals fails.
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.equals(s2)) {
            return true;
        }
        s1 = DocumentKey.normalizeURI(s1);
        s2 = DocumentKey.normalizeURI(s2);
        return s1.equals(s2);
    }

    protected void registerExtensionType(UserComplexType derived) {
        // The set is created lazily. Until then getExtensionTypes returns an immutable empty set,
        // and afterwards the live set itself.
        if (extendedTypes == null) {
            extendedTypes = new HashSet<>(5);
        }
        extendedTypes.add(derived);
    }

    public Set<UserComplexType> getExtensionTypes() {
        if (extendedTypes == null) {
            return Collections.emptySet();
        } else {
            return extendedTypes;
        }
    }

    /**
     * Passing null restores the empty-set result of getExtensionTypes.
     */
    public void setExtendedTypes(Set<UserComplexType> types) {
        this.extendedTypes = types;
    }


}
