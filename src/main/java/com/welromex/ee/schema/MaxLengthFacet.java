package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
 * Represents the maxLength facet: the length of a value (in characters, octets, or list items,
 * according to its type) must be at most the value of the facet.
 */

public class MaxLengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "maxLength";
    }

    @Override
    public boolean testLength(int actualLength) {
        // Inclusive: with maxLength 3, a length of 3 passes and a length of 4 fails.
        return actualLength <= requiredLength;
    }

    /**
     * Check that the facet is a valid restriction of the length facets of the base type: the
     * value must be consistent with the base type's length, minLength and maxLength, and may not
     * differ from a fixed maxLength facet of the base type.
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        if (!(base instanceof UserSimpleType)) {
            return;
        }
        UserSimpleType baseType = (UserSimpleType) base;
        Facet f = baseType.getFacet(MaxLengthFacet.class);
        // The fixed check runs first, so changing a fixed maxLength is reported as that rather
        // than as a plain inconsistency.
        if (f != null && f.isFixed() && ((MaxLengthFacet) f).requiredLength != requiredLength) {
            throw new SchemaException("The maxLength facet of the base type " + base.getDescription() + " is fixed, so it cannot be changed");
        }
        // The base maxLength tests the new value, so the maximum can only shrink: a base of 10
        // allows 8 but rejects 12.
        f = baseType.getFacet(MaxLengthFacet.class);
        if (f != null && !(f.testLength(requiredLength))) {
            throw new SchemaException("The value of the maxLength facet (" + requiredLength + ") is inconsistent with the " +
                                      f.getName() + " facet of the base type " + base.getDescription());
        }
        f = baseType.getFacet(MinLengthFacet.class);
        if (f != null && !(f.testLength(requiredLength))) {
            throw new SchemaException("The value of the maxLength facet (" + requiredLength + ") is inconsistent with the " +
                                      f.getName() + " facet of the base type " + base.getDescription());
        }
        f = baseType.getFacet(LengthFacet.class);
        // Against a base length, the new maximum must be at least that length: a base length of 5
        // allows maxLength 5 or 7 but rejects 4.
        if (f != null && !(requiredLength >= ((LengthFacet) f).requiredLength)) {
            throw new SchemaException("The value of the maxLength facet (" + requiredLength + ") is inconsistent with the " +
                                      f.getName() + " facet of the base type " + base.getDescription());
        }
    }
}
