// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

import java.util.ArrayList;
import java.util.List;

public class BuiltInListType implements ListType {

    /**
     * Only this list type exists here; the engine's class also defines xs:ENTITIES, xs:IDREFS and
     * xs:NMTOKENS.
     */
    public static final BuiltInListType ANY_URIS = new BuiltInListType(StandardNames.XS_ANY_URIS, "anyURIs", BuiltInAtomicType.ANY_URI);

    private final int fingerprint;
    private final String localName;
    private final BuiltInAtomicType itemType;

    private BuiltInListType(int fingerprint, String localName, BuiltInAtomicType itemType) {
        this.fingerprint = fingerprint;
        this.localName = localName;
        this.itemType = itemType;
        BuiltInType.register(fingerprint, this);
    }

    public SimpleType getItemType() {
        return itemType;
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

    public String getEQName() {
        return "Q{" + NamespaceConstant.SCHEMA + "}" + localName;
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
        return true;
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
        return AnySimpleType.getInstance();
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }

    public int getDerivationMethod() {
        return DERIVATION_LIST;
    }

    public int getFinalProhibitions() {
        return 0;
    }

    public boolean allowsDerivation(int derivation) {
        return true;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        if (type != this && type != AnySimpleType.getInstance() && type != AnyType.getInstance()) {
            throw new SchemaException("Type " + getDescription() + " is not validly derived from " + type.getDescription());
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

    /**
     * This stub always throws; the engine's class returns a function item for the component.
     */
    public Function getComponentAsFunction() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    /**
     * Does nothing in this stub; the engine's class checks that the expression can serve as
     * content of a simple type.
     */
    public void analyzeContentExpression(Expression expression, int kind) {
    }

    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        return getTypedValue(node.getStringValueCS(), node.getAllNamespaces(), node.getConfiguration().getConversionRules());
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        List<AtomicValue> list = new ArrayList<>();
        for (String token : Whitespace.trim(value).split("\\s+")) {
            if (!token.isEmpty()) {
                list.add(itemType.getTypedValue(token, resolver, rules));
            }
        }
        return new AtomicArray(list);
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        for (String token : Whitespace.trim(value).split("\\s+")) {
            if (!token.isEmpty()) {
                ValidationFailure f = itemType.validateContent(token, nsResolver, rules);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public boolean isNamespaceSensitive() {
        return itemType.isNamespaceSensitive();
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

    public String toString() {
        return getDisplayName();
    }
}
