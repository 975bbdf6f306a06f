// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

public abstract class Converter {

    private ConversionRules conversionRules;

    protected Converter() {
    }

    protected Converter(ConversionRules rules) {
        this.conversionRules = rules;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    public abstract ConversionResult convert(AtomicValue input);

    public boolean isAlwaysSuccessful() {
        return false;
    }

    public Converter setNamespaceResolver(NamespaceResolver resolver) {
        return this;
    }

    /**
     * Convert a value to a given atomic type, throwing an error if it fails.
     */
    public static AtomicValue convert(AtomicValue value, AtomicType targetType, ConversionRules rules)
            throws XPathException {
        ConversionResult result = new Casting(targetType, rules).convert(value);
        return result.asAtomic();
    }

    /**
     * The plain cast from any atomic value to a given atomic type: a numeric value goes
     * to another numeric type through its number, any other value through its lexical form.
     */
    static final class Casting extends Converter {
        private final AtomicType target;

        Casting(AtomicType target, ConversionRules rules) {
            super(rules);
            this.target = target;
        }

        public ConversionResult convert(AtomicValue input) {
            if (Type.isSubType(input.getItemType(), target)) {
                return input;
            }
            AtomicType prim = target.getPrimitiveItemType();
            AtomicValue primValue = null;
            if (input instanceof NumericValue) {
                NumericValue n = (NumericValue) input;
                try {
                    if (prim == BuiltInAtomicType.DOUBLE) {
                        primValue = new DoubleValue(n.getDoubleValue());
                    } else if (prim == BuiltInAtomicType.FLOAT) {
                        primValue = new FloatValue(n.getFloatValue());
                    } else if (prim == BuiltInAtomicType.INTEGER) {
                        if (n.isNaN() || Double.isInfinite(n.getDoubleValue())) {
                            return new ValidationFailure("Cannot convert " + n.getStringValue() + " to an integer");
                        }
                        primValue = IntegerValue.makeIntegerValue(n.getDecimalValue().toBigInteger());
                    } else if (prim == BuiltInAtomicType.DECIMAL) {
                        if (n.isNaN() || Double.isInfinite(n.getDoubleValue())) {
                            return new ValidationFailure("Cannot convert " + n.getStringValue() + " to a decimal");
                        }
                        primValue = new BigDecimalValue(n.getDecimalValue());
                    }
                } catch (XPathException e) {
                    return new ValidationFailure(e.getMessage());
                }
            }
            // Any other source or target goes through the lexical form. So a boolean to a number,
            // and most numbers to a boolean, fail here, while XPath casting gives 1 or 0, and true
            // unless the number is zero or NaN.
            if (primValue == null) {
                return target.getStringConverter(getConversionRules()).convertString(input.getStringValueCS());
            }
            if (prim == target) {
                return primValue;
            }
            return new DownCastingConverter(target, getConversionRules()).convert(primValue);
        }
    }

    public static class DownCastingConverter extends Converter {
        private final AtomicType newType;

        public DownCastingConverter(AtomicType annotation, ConversionRules rules) {
            super(rules);
            this.newType = annotation;
        }

        public AtomicType getTargetType() {
            return newType;
        }

        public ConversionResult convert(AtomicValue input) {
            return convert(input, input.getCanonicalLexicalRepresentation());
        }

        public ConversionResult convert(AtomicValue input, CharSequence lexicalForm) {
            ValidationFailure f = validate(input, lexicalForm);
            if (f == null) {
                return input.copyAsSubType(newType);
            }
            return f;
        }

        public ValidationFailure validate(AtomicValue input, CharSequence lexicalForm) {
            return newType.validate(input, lexicalForm, getConversionRules());
        }
    }
}
