package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:extension element within xs:complexContent. Its content model is the same as that of
 * xs:restriction within xs:complexContent (an optional open content and model group, followed by
 * attribute declarations and assertions); the difference is that the type is derived by extension,
 * and the base attribute is required.
 */

public class XSDComplexContentExtension extends XSDComplexContentRestriction {

    @Override
    public void prepareAttributes() throws SchemaException {
        // This call comes first so that the derivation settings below take precedence over any
        // that the superclass records.
        super.prepareAttributes();
        requireAttribute(attributes(), "base");
        UserComplexType type = (UserComplexType) getComplexType();
        // With no complex type available, only the attribute checks take effect.
        if (type != null) {
            type.setDerivationMethodName("extension");
            type.setRestriction(false);
        }
    }
}
