package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;

/**
 * The node test schema-element(E): it matches an element whose name is that of the declaration E
 * or of a member of its substitution group, whose type annotation is the type of that declaration
 * or is derived from it, and which is nilled only if that declaration is nillable.
 */

public class SchemaElementTest extends NodeTest {

    private final ElementDecl declaration;

    public SchemaElementTest(ElementDecl declaration) {
        this.declaration = declaration;
    }

    public ElementDecl getElementDeclaration() {
        return declaration;
    }

    /**
     * Get the declaration, among the members of the substitution group, that has a given name
     *
     * @param fingerprint the fingerprint of the element name
     * @return the declaration, or null if no member has this name
     */

    private ElementDecl getMember(int fingerprint) {
        // The head declaration is tried before the substitution group members. A name that matches
        // none of them gives null, so test fails.
        if (declaration.getFingerprint() == fingerprint) {
            return declaration;
        }
        for (ElementDecl member : declaration.getSubstitutionGroupMembers()) {
            if (member.getFingerprint() == fingerprint) {
                return member;
            }
        }
        return null;
    }

    @Override
    public boolean test(NodeInfo node) {
        if (node.getNodeKind() != Type.ELEMENT) {
            return false;
        }
        ElementDecl member = getMember(node.getFingerprint());
        // Whether nilling is allowed depends on the member whose name the element has, not on the
        // head declaration.
        if (member == null || (node.isNilled() && !member.isNillable())) {
            return false;
        }
        SchemaType type = node.getSchemaType();
        SchemaType required = member.getType();
        // A missing annotation never matches. An identical type matches without the derivation
        // check.
        if (type == null || type.isSameType(required)) {
            return type != null;
        }
        try {
            // A failed derivation is signalled by a SchemaException, which is caught below and
            // means no match.
            type.checkTypeDerivationIsOK(required, 0);
            return true;
        } catch (SchemaException e) {
            return false;
        }
    }

    @Override
    public int getPrimitiveType() {
        return Type.ELEMENT;
    }

    @Override
    public UType getUType() {
        return UType.ELEMENT;
    }

    @Override
    public SchemaType getContentType() {
        return declaration.getType();
    }

    @Override
    public boolean isNillable() {
        // This answers for the head declaration only. A member of the substitution group may
        // differ; see isNillable(int).
        return declaration.isNillable();
    }

    /**
     * Ask whether an element of a given name that matches this test may be nilled
     *
     * @param fingerprint the fingerprint of the element name
     * @return true if the name is that of a nillable declaration in the substitution group
     */

    public boolean isNillable(int fingerprint) {
        ElementDecl member = getMember(fingerprint);
        return member != null && member.isNillable();
    }

    @Override
    public String toString() {
        return "schema-element(" + declaration.getComponentName().getDisplayName() + ")";
    }
}
