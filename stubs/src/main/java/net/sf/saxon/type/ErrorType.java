// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * The type that has no instances: it matches no item and no node.
 */
public final class ErrorType extends NodeTest implements SimpleType, UnionType {

    private static final ErrorType INSTANCE = new ErrorType();

    static {
        BuiltInType.register(StandardNames.XS_ERROR, INSTANCE);
    }

    private ErrorType() {
    }

    public static ErrorType getInstance() {
        return INSTANCE;
    }

    public String getName() {
        return "error";
    }

    public String getTargetNamespace() {
        return NamespaceConstant.SCHEMA;
    }

    public int getFingerprint() {
        return StandardNames.XS_ERROR;
    }

    public String getDisplayName() {
        return "xs:error";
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
        return true;
    }

    public boolean isBuiltInType() {
        return true;
    }

    public int getBlock() {
        return 0;
    }

    public SchemaType getBaseType() {
        return AnySimpleType.getInstance();
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }

    public int getDerivationMethod() {
        return DERIVATION_UNION;
    }

    public int getFinalProhibitions() {
        return 0;
    }

    public boolean allowsDerivation(int derivation) {
        return true;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        if (type != this && type != AnySimpleType.getInstance() && type != AnyType.getInstance()) {
            throw new SchemaException("xs:error is not derived from " + type.getDescription());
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

    public AtomicSequence atomize(NodeInfo node) throws ValidationException {
        throw new ValidationException("No value is valid against xs:error");
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        throw new ValidationException("No value is valid against xs:error");
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        return new ValidationFailure("No value is valid against xs:error");
    }

    public Iterable<PlainType> getPlainMemberTypes() {
        return java.util.Collections.emptyList();
    }

    public SequenceType getResultTypeOfCast() {
        return SequenceType.OPTIONAL_ITEM;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public int getWhitespaceAction() {
        return Whitespace.COLLAPSE;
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

    @Override
    public boolean test(NodeInfo node) {
        return false;
    }

    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        return false;
    }

    @Override
    public ItemType getPrimitiveItemType() {
        return this;
    }

    @Override
    public int getPrimitiveType() {
        return StandardNames.XS_ERROR;
    }

    @Override
    public UType getUType() {
        return UType.VOID;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
