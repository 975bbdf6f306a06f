// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

public class BuiltInAtomicType implements AtomicType {

    /**
     * These patterns test characters by Unicode category. XML name characters such as U+00B7 or
     * U+203F therefore fail here, so a value like "a·b" is rejected although Saxon, which checks
     * the XML name rules, accepts it.
     */
    private static final Pattern NCNAME_PATTERN = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.\\-\\p{M}]*");
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\p{L}_:][\\p{L}\\p{N}_.:\\-\\p{M}]*");

    private final int fingerprint;
    private final String localName;
    private final BuiltInAtomicType base;
    private final BuiltInAtomicType primitive;
    private final UType uType;
    private final boolean ordered;

    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType(StandardNames.XS_ANY_ATOMIC_TYPE, "anyAtomicType", null, false, UType.ANY_ATOMIC, false);
    public static final BuiltInAtomicType STRING = prim(StandardNames.XS_STRING, "string", UType.STRING, true);
    public static final BuiltInAtomicType BOOLEAN = prim(StandardNames.XS_BOOLEAN, "boolean", UType.BOOLEAN, true);
    public static final BuiltInAtomicType DECIMAL = prim(StandardNames.XS_DECIMAL, "decimal", UType.DECIMAL, true);
    public static final BuiltInAtomicType FLOAT = prim(StandardNames.XS_FLOAT, "float", UType.FLOAT, true);
    public static final BuiltInAtomicType DOUBLE = prim(StandardNames.XS_DOUBLE, "double", UType.DOUBLE, true);
    public static final BuiltInAtomicType DURATION = prim(StandardNames.XS_DURATION, "duration", UType.DURATION, false);
    public static final BuiltInAtomicType DATE_TIME = prim(StandardNames.XS_DATE_TIME, "dateTime", UType.DATE_TIME, true);
    public static final BuiltInAtomicType TIME = prim(StandardNames.XS_TIME, "time", UType.TIME, true);
    public static final BuiltInAtomicType DATE = prim(StandardNames.XS_DATE, "date", UType.DATE, true);
    public static final BuiltInAtomicType HEX_BINARY = prim(StandardNames.XS_HEX_BINARY, "hexBinary", UType.HEX_BINARY, true);
    public static final BuiltInAtomicType BASE64_BINARY = prim(StandardNames.XS_BASE64_BINARY, "base64Binary", UType.BASE64_BINARY, true);
    public static final BuiltInAtomicType ANY_URI = prim(StandardNames.XS_ANY_URI, "anyURI", UType.ANY_URI, true);
    public static final BuiltInAtomicType QNAME = prim(StandardNames.XS_QNAME, "QName", UType.QNAME, false);
    public static final BuiltInAtomicType NOTATION = prim(StandardNames.XS_NOTATION, "NOTATION", UType.NOTATION, false);
    public static final BuiltInAtomicType UNTYPED_ATOMIC = prim(StandardNames.XS_UNTYPED_ATOMIC, "untypedAtomic", UType.UNTYPED_ATOMIC, true);

    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType(StandardNames.XS_INTEGER, "integer", DECIMAL, true, UType.DECIMAL, true);
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER = derived(StandardNames.XS_NON_NEGATIVE_INTEGER, "nonNegativeInteger", INTEGER);
    public static final BuiltInAtomicType POSITIVE_INTEGER = derived(StandardNames.XS_POSITIVE_INTEGER, "positiveInteger", NON_NEGATIVE_INTEGER);
    public static final BuiltInAtomicType NORMALIZED_STRING = derived(StandardNames.XS_NORMALIZED_STRING, "normalizedString", STRING);
    public static final BuiltInAtomicType TOKEN = derived(StandardNames.XS_TOKEN, "token", NORMALIZED_STRING);
    public static final BuiltInAtomicType NAME_TYPE = derived(StandardNames.XS_NAME, "Name", TOKEN);
    public static final BuiltInAtomicType NCNAME = derived(StandardNames.XS_NCNAME, "NCName", NAME_TYPE);
    public static final BuiltInAtomicType ID = derived(StandardNames.XS_ID, "ID", NCNAME);
    public static final BuiltInAtomicType IDREF = derived(StandardNames.XS_IDREF, "IDREF", NCNAME);
    public static final BuiltInAtomicType ENTITY = derived(StandardNames.XS_ENTITY, "ENTITY", NCNAME);

    private static BuiltInAtomicType prim(int fp, String name, UType u, boolean ordered) {
        return new BuiltInAtomicType(fp, name, ANY_ATOMIC, true, u, ordered);
    }

    private static BuiltInAtomicType derived(int fp, String name, BuiltInAtomicType base) {
        return new BuiltInAtomicType(fp, name, base, false, base.uType, base.ordered);
    }

    private BuiltInAtomicType(int fingerprint, String localName, BuiltInAtomicType base, boolean isPrimitive,
                              UType uType, boolean ordered) {
        this.fingerprint = fingerprint;
        this.localName = localName;
        this.base = base;
        this.primitive = isPrimitive || base == null ? this : base.primitive;
        this.uType = uType;
        this.ordered = ordered;
        BuiltInType.register(fingerprint, this);
    }

    public String getName() {
        return localName;
    }

    public String getTargetNamespace() {
        return NamespaceConstant.SCHEMA;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public String getDisplayName() {
        return "xs:" + localName;
    }

    public StructuredQName getStructuredQName() {
        return new StructuredQName("xs", NamespaceConstant.SCHEMA, localName);
    }

    public StructuredQName getTypeName() {
        return getStructuredQName();
    }

    public String getEQName() {
        return "Q{" + NamespaceConstant.SCHEMA + "}" + localName;
    }

    public boolean isComplexType() {
        return false;
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isAnonymousType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isBuiltInType() {
        return true;
    }

    public boolean isPlainType() {
        return true;
    }

    public boolean isAbstract() {
        return this == ANY_ATOMIC || this == NOTATION;
    }

    public boolean isPrimitiveType() {
        return primitive == this && this != ANY_ATOMIC;
    }

    public boolean isOrdered(boolean optimistic) {
        return ordered || (optimistic && this == DURATION);
    }

    public boolean isNamespaceSensitive() {
        return primitive == QNAME || primitive == NOTATION;
    }

    public boolean isIdType() {
        return this == ID;
    }

    public boolean isIdRefType() {
        return this == IDREF;
    }

    public int getBlock() {
        return 0;
    }

    public SchemaType getBaseType() {
        return base == null ? AnySimpleType.getInstance() : base;
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }

    public int getDerivationMethod() {
        return DERIVATION_RESTRICTION;
    }

    public int getFinalProhibitions() {
        return 0;
    }

    public boolean allowsDerivation(int derivation) {
        return true;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        SchemaType t = this;
        while (t != null) {
            if (t == type) {
                return;
            }
            t = t.getBaseType();
        }
        throw new SchemaException("Type " + getDescription() + " is not validly derived from " + type.getDescription());
    }

    public boolean isSameType(SchemaType other) {
        return other == this;
    }

    public String getDescription() {
        return getDisplayName();
    }

    public ValidationStatus getValidationStatus() {
        return ValidationStatus.VALIDATED;
    }

    public int getRedefinitionLevel() {
        return 0;
    }

    public Function getComponentAsFunction() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public void analyzeContentExpression(Expression expression, int kind) {
    }

    /**
     * Check statically that an expression can deliver content for the given simple type: the
     * stand-in makes no such check.
     */
    public static void analyzeContentExpression(SimpleType simpleType, Expression expression, int kind) {
    }

    public SequenceType oneOrMore() {
        return SequenceType.makeSequenceType(this, StaticProperty.ALLOWS_ONE_OR_MORE);
    }

    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        return getTypedValue(node.getStringValueCS(), node.getAllNamespaces(), node.getConfiguration().getConversionRules());
    }

    public int getWhitespaceAction() {
        if (primitive == STRING) {
            if (this == STRING) {
                return Whitespace.PRESERVE;
            }
            if (this == NORMALIZED_STRING) {
                return Whitespace.REPLACE;
            }
        }
        return Whitespace.COLLAPSE;
    }

    public CharSequence preprocess(CharSequence input) {
        return input;
    }

    public CharSequence postprocess(CharSequence input) {
        return input;
    }

    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof AtomicValue && Type.isSubType(((AtomicValue) item).getItemType(), this);
    }

    public AtomicType getPrimitiveItemType() {
        return primitive;
    }

    public int getPrimitiveType() {
        return primitive.fingerprint;
    }

    public UType getUType() {
        return uType;
    }

    public AtomicType getAtomizedItemType() {
        return this;
    }

    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    public Set<? extends PlainType> getPlainMemberTypes() {
        return Collections.singleton(this);
    }

    public StringConverter getStringConverter(ConversionRules rules) {
        return new StringConverter.StringToBuiltIn(this, rules);
    }

    public AtomicValue getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        StringConverter converter = getStringConverter(rules);
        if (isNamespaceSensitive()) {
            converter = (StringConverter) converter.setNamespaceResolver(resolver);
        }
        return converter.convertString(value).asAtomic();
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        StringConverter converter = getStringConverter(rules);
        if (isNamespaceSensitive()) {
            converter = (StringConverter) converter.setNamespaceResolver(nsResolver);
        }
        ConversionResult result = converter.convertString(value);
        return result instanceof ValidationFailure ? (ValidationFailure) result : null;
    }

    /**
     * Check the constraints that a derived built-in type adds to its primitive type.
     */
    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules) {
        for (BuiltInAtomicType t = this; t != null && t != primitive; t = t.base) {
            String failure = t.checkOwnConstraint(primValue);
            if (failure != null) {
                return new ValidationFailure("Value " + primValue.getStringValue() + " is not a valid " + getDisplayName() + ": " + failure);
            }
        }
        return null;
    }

    private String checkOwnConstraint(AtomicValue v) {
        String s = v.getStringValue();
        if (this == NON_NEGATIVE_INTEGER) {
            return ((NumericValue) v).signum() < 0 ? "value is negative" : null;
        } else if (this == POSITIVE_INTEGER) {
            return ((NumericValue) v).signum() <= 0 ? "value is not positive" : null;
        } else if (this == NORMALIZED_STRING) {
            return s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0 || s.indexOf('\t') >= 0 ? "contains tab or newline" : null;
        } else if (this == TOKEN) {
            return s.contains("  ") || s.startsWith(" ") || s.endsWith(" ") ? "is not collapsed" : null;
        } else if (this == NAME_TYPE) {
            return NAME_PATTERN.matcher(s).matches() ? null : "is not a valid Name";
        } else if (this == NCNAME) {
            return NCNAME_PATTERN.matcher(s).matches() ? null : "is not a valid NCName";
        }
        return null;
    }

    /**
     * This gives "A" plus the local name, for example "Astring", whereas Saxon's codes are short
     * letter sequences such as "AS".
     */
    public String getBasicAlphaCode() {
        return "A" + localName;
    }

    public String toExportString() {
        return getEQName();
    }

    public String toString() {
        return getDisplayName();
    }
}
