// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.Base64;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

public abstract class StringConverter extends Converter {

    protected StringConverter() {
    }

    protected StringConverter(ConversionRules rules) {
        super(rules);
    }

    public abstract ConversionResult convertString(CharSequence input);

    public ValidationFailure validate(CharSequence input) {
        ConversionResult r = convertString(input);
        return r instanceof ValidationFailure ? (ValidationFailure) r : null;
    }

    @Override
    public ConversionResult convert(AtomicValue input) {
        return convertString(input.getStringValueCS());
    }

    public static class StringToBoolean extends StringConverter {
        public static final StringToBoolean INSTANCE = new StringToBoolean();

        public ConversionResult convertString(CharSequence input) {
            switch (Whitespace.trim(input)) {
                case "true":
                case "1":
                    return BooleanValue.TRUE;
                case "false":
                case "0":
                    return BooleanValue.FALSE;
                default:
                    return new ValidationFailure("Invalid boolean value '" + input + "'");
            }
        }
    }

    /**
     * Conversion to a user-defined type derived by restriction from xs:string.
     */
    public static class StringToStringSubtype extends StringConverter {
        private final AtomicType targetType;
        private final int whitespaceAction;

        public StringToStringSubtype(ConversionRules rules, AtomicType targetType) {
            super(rules);
            this.targetType = targetType;
            this.whitespaceAction = targetType.getWhitespaceAction();
        }

        public ConversionResult convertString(CharSequence input) {
            CharSequence cs = Whitespace.applyWhitespaceNormalization(whitespaceAction, input);
            try {
                cs = targetType.preprocess(cs);
            } catch (ValidationException err) {
                return new ValidationFailure(err.getMessage());
            }
            StringValue sv = new StringValue(cs);
            ValidationFailure f = targetType.validate(sv, cs, getConversionRules());
            return f == null ? sv.copyAsSubType(targetType) : f;
        }
    }

    /**
     * Conversion to a user-defined type derived from a built-in subtype of xs:string.
     */
    public static class StringToDerivedStringSubtype extends StringConverter {
        private final AtomicType targetType;
        private final StringConverter builtInValidator;
        private final int whitespaceAction;

        public StringToDerivedStringSubtype(ConversionRules rules, AtomicType targetType) {
            super(rules);
            this.targetType = targetType;
            this.whitespaceAction = targetType.getWhitespaceAction();
            this.builtInValidator = ((AtomicType) targetType.getBuiltInBaseType()).getStringConverter(rules);
        }

        public ConversionResult convertString(CharSequence input) {
            CharSequence cs = Whitespace.applyWhitespaceNormalization(whitespaceAction, input);
            ValidationFailure f = builtInValidator.validate(cs);
            if (f != null) {
                return f;
            }
            try {
                cs = targetType.preprocess(cs);
            } catch (ValidationException err) {
                return new ValidationFailure(err.getMessage());
            }
            StringValue sv = new StringValue(cs);
            f = targetType.validate(sv, cs, getConversionRules());
            return f == null ? sv.copyAsSubType(targetType) : f;
        }
    }

    /**
     * Conversion to a user-defined type derived from a type other than xs:string: first to
     * the primitive type, then down to the target.
     */
    public static class StringToNonStringDerivedType extends StringConverter {
        private StringConverter phaseOne;
        private final Converter.DownCastingConverter phaseTwo;

        public StringToNonStringDerivedType(StringConverter phaseOne, Converter.DownCastingConverter phaseTwo) {
            super(phaseOne.getConversionRules());
            this.phaseOne = phaseOne;
            this.phaseTwo = phaseTwo;
        }

        @Override
        public StringToNonStringDerivedType setNamespaceResolver(NamespaceResolver resolver) {
            return new StringToNonStringDerivedType((StringConverter) phaseOne.setNamespaceResolver(resolver), phaseTwo);
        }

        public ConversionResult convertString(CharSequence input) {
            CharSequence in = input;
            try {
                in = phaseTwo.getTargetType().preprocess(input);
            } catch (ValidationException err) {
                return new ValidationFailure(err.getMessage());
            }
            ConversionResult temp = phaseOne.convertString(in);
            if (temp instanceof ValidationFailure) {
                return temp;
            }
            return phaseTwo.convert((AtomicValue) temp, in);
        }
    }

    /**
     * Conversion from a string to a built-in atomic type: the lexical form is parsed into
     * the primitive value, which is then checked against the derived type's constraints.
     */
    static final class StringToBuiltIn extends StringConverter {
        private final BuiltInAtomicType target;
        private NamespaceResolver resolver;

        StringToBuiltIn(BuiltInAtomicType target, ConversionRules rules) {
            super(rules);
            this.target = target;
        }

        @Override
        public Converter setNamespaceResolver(NamespaceResolver resolver) {
            StringToBuiltIn c = new StringToBuiltIn(target, getConversionRules());
            c.resolver = resolver;
            return c;
        }

        @Override
        public boolean isAlwaysSuccessful() {
            BuiltInAtomicType p = (BuiltInAtomicType) target.getPrimitiveItemType();
            return target == p && (p == BuiltInAtomicType.STRING || p == BuiltInAtomicType.UNTYPED_ATOMIC);
        }

        public ConversionResult convertString(CharSequence input) {
            BuiltInAtomicType prim = (BuiltInAtomicType) target.getPrimitiveItemType();
            CharSequence cs = Whitespace.applyWhitespaceNormalization(target.getWhitespaceAction(), input);
            String s = cs.toString();
            AtomicValue v;
            try {
                if (prim == BuiltInAtomicType.STRING) {
                    v = new StringValue(s);
                } else if (prim == BuiltInAtomicType.UNTYPED_ATOMIC) {
                    v = new UntypedAtomicValue(s);
                } else if (prim == BuiltInAtomicType.BOOLEAN) {
                    return StringToBoolean.INSTANCE.convertString(s);
                } else if (prim == BuiltInAtomicType.INTEGER) {
                    ConversionResult r = IntegerValue.stringToInteger(s);
                    if (r instanceof ValidationFailure) {
                        return r;
                    }
                    v = (AtomicValue) r;
                } else if (prim == BuiltInAtomicType.DECIMAL) {
                    v = BigDecimalValue.makeDecimalValue(s, true).asAtomic();
                } else if (prim == BuiltInAtomicType.DOUBLE) {
                    v = new DoubleValue(StringToDouble.getInstance().stringToNumber(s));
                } else if (prim == BuiltInAtomicType.FLOAT) {
                    v = new FloatValue((float) StringToDouble.getInstance().stringToNumber(s));
                } else if (prim == BuiltInAtomicType.ANY_URI) {
                    v = new AnyURIValue(s);
                } else if (prim == BuiltInAtomicType.HEX_BINARY) {
                    v = new HexBinaryValue(s);
                } else if (prim == BuiltInAtomicType.BASE64_BINARY) {
                    // The MIME decoder skips characters outside the base64 alphabet, so some input
                    // that Saxon rejects as invalid converts here.
                    v = new Base64BinaryValue(Base64.getMimeDecoder().decode(s));
                } else if (prim == BuiltInAtomicType.DATE_TIME) {
                    v = DateTimeValue.makeDateTimeValue(s);
                } else if (prim == BuiltInAtomicType.DATE) {
                    v = DateValue.makeDateValue(s);
                } else if (prim == BuiltInAtomicType.TIME) {
                    v = TimeValue.makeTimeValue(s);
                } else if (prim == BuiltInAtomicType.DURATION) {
                    v = DurationValue.makeDuration(s);
                } else if (prim == BuiltInAtomicType.QNAME || prim == BuiltInAtomicType.NOTATION) {
                    String[] parts = NameChecker.getQNameParts(s);
                    String uri = resolver == null ? null : resolver.getURIForPrefix(parts[0], true);
                    if (uri == null) {
                        return new ValidationFailure("Namespace prefix '" + parts[0] + "' has not been declared");
                    }
                    v = prim == BuiltInAtomicType.QNAME
                            ? new QNameValue(parts[0], uri, parts[1])
                            : new NotationValue(parts[0], uri, parts[1]);
                } else {
                    // Every primitive type not listed above gives a failure here, while Saxon
                    // converts to all built-in atomic types.
                    return new ValidationFailure("Conversion to " + target.getDisplayName() + " is not in the stand-in");
                }
            } catch (Exception e) {
                return new ValidationFailure("Invalid " + target.getDisplayName() + " value '" + s + "': " + e.getMessage());
            }
            if (target == prim) {
                return v;
            }
            ValidationFailure f = target.validate(v, s, getConversionRules());
            return f == null ? v.copyAsSubType(target) : f;
        }
    }
}
