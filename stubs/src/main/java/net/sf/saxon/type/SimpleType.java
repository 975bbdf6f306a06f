// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;

public interface SimpleType extends SchemaType {

    boolean isListType();

    boolean isUnionType();

    boolean isBuiltInType();

    SchemaType getBuiltInBaseType();

    AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException;

    ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules);

    boolean isNamespaceSensitive();

    int getWhitespaceAction();

    CharSequence preprocess(CharSequence input) throws ValidationException;

    CharSequence postprocess(CharSequence input) throws ValidationException;
}
