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

public final class Untyped implements ComplexType {

    public static final Untyped INSTANCE = new Untyped();

    static {
        BuiltInType.register(StandardNames.XS_UNTYPED, INSTANCE);
    }

    private Untyped() {
    }

    public static Untyped getInstance() {
        return INSTANCE;
    }

    public String getName() {
        return "untyped";
    }

    public String getTargetNamespace() {
        return NamespaceConstant.SCHEMA;
    }

    public int getFingerprint() {
        return StandardNames.XS_UNTYPED;
    }

    public String getDisplayName() {
        return "xs:untyped";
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
        return AnyType.getInstance();
    }

    public int getDerivationMethod() {
        return DERIVATION_RESTRICTION;
    }

    public int getFinalProhibitions() {
        return 0;
    }

    public boolean allowsDerivation(int derivation) {
        return false;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        if (type != this && type != AnyType.getInstance()) {
            throw new SchemaException("xs:untyped is not derived from " + type.getDescription());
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
        return true;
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
        return BuiltInAtomicType.UNTYPED_ATOMIC;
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
