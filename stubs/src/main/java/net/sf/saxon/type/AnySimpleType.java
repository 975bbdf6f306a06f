// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

public final class AnySimpleType implements SimpleType {

    private static final AnySimpleType INSTANCE = new AnySimpleType();

    static {
        BuiltInType.register(StandardNames.XS_ANY_SIMPLE_TYPE, INSTANCE);
    }

    private AnySimpleType() {
    }

    public static AnySimpleType getInstance() {
        return INSTANCE;
    }

    public String getName() {
        return "anySimpleType";
    }

    public String getTargetNamespace() {
        return NamespaceConstant.SCHEMA;
    }

    public int getFingerprint() {
        return StandardNames.XS_ANY_SIMPLE_TYPE;
    }

    public String getDisplayName() {
        return "xs:anySimpleType";
    }

    public StructuredQName getStructuredQName() {
        return new StructuredQName("xs", NamespaceConstant.SCHEMA, getName());
    }

    public String getEQName() {
        return "Q{" + NamespaceConstant.SCHEMA + "}" + getName();
    }

    public boolean isComplexType() {
        return false;
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isAtomicType() {
        return false;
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

    public int getBlock() {
        return 0;
    }

    public SchemaType getBaseType() {
        return AnyType.getInstance();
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
        if (type != this && type != AnyType.getInstance()) {
            throw new SchemaException("Cannot derive xs:anySimpleType from another type");
        }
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

    public AtomicSequence atomize(NodeInfo node) {
        return new UntypedAtomicValue(node.getStringValueCS());
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        return new UntypedAtomicValue(value);
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        return null;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public int getWhitespaceAction() {
        return Whitespace.PRESERVE;
    }

    public CharSequence preprocess(CharSequence input) {
        return input;
    }

    public CharSequence postprocess(CharSequence input) {
        return input;
    }

    public boolean isIdType() {
        return false;
    }

    public boolean isIdRefType() {
        return false;
    }

    public String toString() {
        return getDisplayName();
    }
}
