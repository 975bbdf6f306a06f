// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public interface SchemaType extends SchemaComponent {

    int DERIVATION_RESTRICTION = 1;
    int DERIVATION_EXTENSION = 2;
    int DERIVATION_UNION = 4;
    int DERIVATION_LIST = 8;
    int DERIVATION_SUBSTITUTION = 16;

    String getName();

    String getTargetNamespace();

    int getFingerprint();

    String getDisplayName();

    StructuredQName getStructuredQName();

    String getEQName();

    boolean isComplexType();

    boolean isSimpleType();

    boolean isAtomicType();

    boolean isAnonymousType();

    int getBlock();

    SchemaType getBaseType();

    /**
     * This type if it is named, otherwise the nearest named type among its base types.
     */
    default SchemaType getNearestNamedType() {
        SchemaType type = this;
        while (type.isAnonymousType()) {
            type = type.getBaseType();
        }
        return type;
    }

    int getDerivationMethod();

    int getFinalProhibitions();

    boolean allowsDerivation(int derivation);

    void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException;

    boolean isSameType(SchemaType other);

    String getDescription();

    void analyzeContentExpression(Expression expression, int kind) throws XPathException;

    AtomicSequence atomize(NodeInfo node) throws XPathException;

    boolean isIdType() throws MissingComponentException;

    boolean isIdRefType() throws MissingComponentException;
}
