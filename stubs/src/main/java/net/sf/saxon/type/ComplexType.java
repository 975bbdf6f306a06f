// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.z.IntHashSet;

public interface ComplexType extends SchemaType {

    int VARIETY_EMPTY = 0;
    int VARIETY_SIMPLE = 1;
    int VARIETY_ELEMENT_ONLY = 2;
    int VARIETY_MIXED = 3;

    int getVariety();

    boolean isAbstract();

    boolean isComplexContent();

    boolean isSimpleContent();

    boolean isAllContent();

    SimpleType getSimpleContentType() throws MissingComponentException;

    boolean isRestricted();

    boolean isEmptyContent();

    boolean isEmptiable() throws MissingComponentException;

    boolean isMixedContent();

    SchemaType getElementParticleType(int elementName, boolean considerExtensions) throws MissingComponentException;

    int getElementParticleCardinality(int elementName, boolean considerExtensions) throws MissingComponentException;

    SimpleType getAttributeUseType(StructuredQName attributeName) throws SchemaException;

    int getAttributeUseCardinality(StructuredQName attributeName) throws SchemaException;

    boolean allowsAttributes() throws MissingComponentException;

    void gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) throws SchemaException;

    void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException;

    SchemaType getDescendantElementType(int elementName) throws SchemaException;

    int getDescendantElementCardinality(int elementFingerprint) throws SchemaException;

    boolean containsElementWildcard() throws MissingComponentException;

    boolean hasAssertions();
}
