/*
 * Holds the explicitTimezone setting as one of three Optionality states, parsed from schema text
 * by setValue and rendered back as the same keyword by getValue. checkFacetRestriction stops a
 * derived type from changing a fixed setting or loosening a required or prohibited one in a
 * user-defined atomic base. testAtomicValue checks whether a calendar value's timezone presence
 * matches the setting. getFacetAsFunctionItem exposes the facet's properties through a
 * one-argument function keyed by property name.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class representing the explicitTimezone facet in a simple type
 */

public class ExplicitTimezoneFacet extends Facet {
    /**
     * Stays null until setValue succeeds; getValue, testAtomicValue and the restriction checks all
     * read it, so setValue must be called first.
     */
    private Optionality facetValue;

    @Override
    public String getName() {
        return "explicitTimezone";
    }

    @Override
    public String getValue() {
        // Only REQUIRED and OPTIONAL are tested, so every other state renders as "prohibited"; the
        // three strings match what setValue accepts, so the value round-trips.
        switch (facetValue) {
            case REQUIRED:
                return "required";
            case OPTIONAL:
                return "optional";
            default:
                return "prohibited";
        }

    }

    public void setValue(String value) throws SchemaException {
        // Matching is exact and case-sensitive: "Required" falls to the default branch and throws,
        // leaving any earlier facetValue unchanged.
        switch (value) {
            case "required":
                facetValue = Optionality.REQUIRED;
                break;
            case "optional":
                facetValue = Optionality.OPTIONAL;
                break;
            case "prohibited":
                facetValue = Optionality.PROHIBITED;
                break;
            default:
                throw new SchemaException("Value of explicitTimezone facet must be required, optional, or prohibited");
        }
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        if (base instanceof UserAtomicType) {
            UserAtomicType ubase = (UserAtomicType)base;
            // Only a user-defined atomic base can carry an explicitTimezone facet to compare
            // against; if it has none, any setting is accepted.
            ExplicitTimezoneFacet baseFacet = (ExplicitTimezoneFacet)ubase.getFacet(ExplicitTimezoneFacet.class);
            if (baseFacet != null) {
                // A fixed base facet forbids every change, even to a stricter setting.
                if (baseFacet.isFixed() && facetValue != baseFacet.facetValue) {
                    throw new SchemaException("The explicitTimezone facet is fixed in the base type and cannot be varied");
                }
                if (baseFacet.facetValue == Optionality.PROHIBITED && facetValue != Optionality.PROHIBITED) {
                    throw new SchemaException("The explicitTimezone is prohibited in the base type so it must be " +
                                                      "prohibited in the derived type");
                }
                if (baseFacet.facetValue == Optionality.REQUIRED && facetValue != Optionality.REQUIRED) {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be " +
                                                      "required in the derived type");
                }
            }
        } else if (base.getFingerprint() == 565 &&
                facetValue != Optionality.REQUIRED) {
            // built-in base type whose timezone is always required
            throw new SchemaException("The explicitTimezone is required in the base type so it must be " +
                                              "required in the derived type");
        }
    }

    /**
     * Test whether a typed value conforms to this facet
     *
     * @param value the value to test against the facet
     * @return true if the value conforms to the facet
     */
    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // An optional facet accepts any value, including values that are not calendar values.
        if (facetValue == Optionality.OPTIONAL) {
            return true;
        }
        if (value instanceof CalendarValue) {
            // Compares two booleans: whether a timezone is required and whether the value has one.
            // Required with a timezone gives true == true, so it passes; prohibited with a
            // timezone gives false == true, so it fails.
            return facetValue == Optionality.REQUIRED == ((CalendarValue) value).hasTimezone();
        }
        // Under required or prohibited, a value that is not a calendar value never passes.
        return false;
    }

    @Override
    public Function getFacetAsFunctionItem() {
        Callable callable = (context, arguments) -> {
            // Only the first item of the argument is read as the property key; an unknown key
            // gives an empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                default: return EmptySequence.getInstance();
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    return new StringValue(getValue());
                case "fixed":
                    return BooleanValue.get(isFixed());
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

   }
