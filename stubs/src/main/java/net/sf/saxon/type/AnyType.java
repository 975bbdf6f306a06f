// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashSet;

public final class AnyType implements ComplexType {

    private static final AnyType INSTANCE = new AnyType();

    static {
        BuiltInType.register(StandardNames.XS_ANY_TYPE, INSTANCE);
    }

    private AnyType() {
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public String getName() {
        return "anyType";
    }

    public String getTargetNamespace() {
        return NamespaceConstant.SCHEMA;
    }

    public int getFingerprint() {
        return StandardNames.XS_ANY_TYPE;
    }

    public String getDisplayName() {
        return "xs:anyType";
    }

    public StructuredQName getStructuredQName() {
        return new StructuredQName("xs", NamespaceConstant.SCHEMA, getName());
    }

    public String getEQName() {
        return "Q{" + NamespaceConstant.SCHEMA + "}" + getName();
    }

    public boolean isComplexType() {
        return true;
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isAnonymousType() {
        return false;
    }

    public int getBlock() {
        return 0;
    }

    public SchemaType getBaseType() {
        return null;
    }

    public int getDerivationMethod() {
        return 0;
    }

    public int getFinalProhibitions() {
        return 0;
    }

    public boolean allowsDerivation(int derivation) {
        return true;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        if (type != this) {
            throw new SchemaException("Cannot derive xs:anyType from another type");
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

    public boolean isIdType() {
        return false;
    }

    public boolean isIdRefType() {
        return false;
    }

    public int getVariety() {
        return VARIETY_MIXED;
    }

    public boolean isAbstract() {
        return false;
    }

    public boolean isComplexContent() {
        return true;
    }

    public boolean isSimpleContent() {
        return false;
    }

    public boolean isAllContent() {
        return false;
    }

    public SimpleType getSimpleContentType() {
        return null;
    }

    public boolean isRestricted() {
        return false;
    }

    public boolean isEmptyContent() {
        return false;
    }

    public boolean isEmptiable() {
        return true;
    }

    public boolean isMixedContent() {
        return true;
    }

    public SchemaType getElementParticleType(int elementName, boolean considerExtensions) {
        return this;
    }

    public int getElementParticleCardinality(int elementName, boolean considerExtensions) {
        return net.sf.saxon.expr.StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public SimpleType getAttributeUseType(StructuredQName attributeName) {
        return AnySimpleType.getInstance();
    }

    public int getAttributeUseCardinality(StructuredQName attributeName) {
        return net.sf.saxon.expr.StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public boolean allowsAttributes() {
        return true;
    }

    public void gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) {
        if (!ignoreWildcards) {
            children.add(-1);
        }
    }

    public void gatherAllPermittedDescendants(IntHashSet descendants) {
        descendants.add(-1);
    }

    public SchemaType getDescendantElementType(int elementName) {
        return this;
    }

    public int getDescendantElementCardinality(int elementFingerprint) {
        return net.sf.saxon.expr.StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public boolean containsElementWildcard() {
        return true;
    }

    public boolean hasAssertions() {
        return false;
    }

    public String toString() {
        return getDisplayName();
    }
}
