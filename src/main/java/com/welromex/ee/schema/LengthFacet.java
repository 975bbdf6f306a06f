package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
 * Represents the length facet: the length of a value (in characters, octets, or list items,
 * according to its type) must be equal to the value of the facet.
 */

public class LengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "length";
    }

    @Override
    public boolean testLength(int actualLength) {
        // Exact match only: a length-5 facet accepts 5 and rejects both 4 and 6.
        return actualLength == requiredLength;
    }

    /**
     * Check that the facet is a valid restriction of the length facets of the base type: the
     * value must be consistent with the base type's length, minLength and maxLength, and may not
     * differ from a fixed length facet of the base type.
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // Built-in base types are not checked here.
        if (!(base instanceof UserSimpleType)) {
            return;
        }
        UserSimpleType baseType = (UserSimpleType) base;
        Facet f = baseType.getFacet(LengthFacet.class);
        // The fixed check runs first, so changing a fixed length is reported as that rather than
        // as a plain inconsistency.
        if (f != null && f.isFixed() && ((LengthFacet) f).requiredLength != requiredLength) {
            throw new SchemaException("The length facet of the base type " + base.getDescription() + " is fixed, so it cannot be changed");
        }
        f = baseType.getFacet(LengthFacet.class);
        if (f != null && !(f.testLength(requiredLength))) {
            throw new SchemaException("The value of the length facet (" + requiredLength + ") is inconsistent with the " +
                                      f.getName() + " facet of the base type " + base.getDescription());
        }
        // Each base facet tests this facet's value as if it were the length of a value: a base
        // minLength of 3 rejects length 2, and a base maxLength of 10 rejects length 12.
        f = baseType.getFacet(MinLengthFacet.class);
        if (f != null && !(f.testLength(requiredLength))) {
            throw new SchemaException("The value of the length facet (" + requiredLength + ") is inconsistent with the " +
                                      f.getName() + " facet of the base type " + base.getDescription());
        }
        f = baseType.getFacet(MaxLengthFacet.class);
        if (f != null && !(f.testLength(requiredLength))) {
            throw new SchemaException("The value of the length facet (" + requiredLength + ") is inconsistent with the " +
                                      f.getName() + " facet of the base type " + base.getDescription());
        }
    }
}
