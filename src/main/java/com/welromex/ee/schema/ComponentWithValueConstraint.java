package com.welromex.ee.schema;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.EmptySequence;

/**
 * An interface implemented by objects that can have a value constraint
 */
public interface ComponentWithValueConstraint {

    /**
     * Get the value constraint information
     * @return the value constraint information (fixed or default values)
     */

    public ValueConstraint getValueConstraint();

    /**
     * Set the value constraint information
     * @param vc the value constraint information (fixed or default values)
     */
    public void setValueConstraint(ValueConstraint vc);

    /**
     * Get the value constraint, if it is a fixed value constraint
     *
     * @return the value constraint, if it is a fixed value constraint, otherwise null
     */

    public default ValueConstraint getFixedValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        // A null constraint and a constraint of the other variety both give null, so callers
        // cannot tell these two cases apart.
        if (vc == null || vc.getVariety() != ValueConstraint.Variety.FIXED) {
            return null;
        } else {
            return vc;
        }
    }

    /**
     * Get the value constraint, if it is a default value constraint
     *
     * @return the value constraint, if it is a default value constraint, otherwise null
     */

    public default ValueConstraint getDefaultValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        if (vc == null || vc.getVariety() != ValueConstraint.Variety.DEFAULT) {
            return null;
        } else {
            return vc;
        }
    }

    /**
     * Return the value constraint definition (if it exists) as a function item
     *
     * @param att The ComponentWithValueConstraint containing the value constraint
     * @return a Function representing the value constraint, if the value constraint exists. Otherwise an empty sequence.
     */

    public default Sequence getValueConstraintAsFunction(ComponentWithValueConstraint att) {
        // Reads this object's own constraint; the att argument is not consulted.
        if (getValueConstraint() != null) {
            return getValueConstraint().asFunction();
        } else {
            return EmptySequence.getInstance();
        }
    }

    /**
     * Get the lexical form of the fixed value, if there is one
     *
     * @return the fixed value if there is one, otherwise null
     */

    default public String getFixedValueLexicalForm(){
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the fixed value as an AtomicSequence.
     *
     * @return the fixed value, if there is one, otherwise null
     */

    public default AtomicSequence getFixedValue() {
        // Returns the typed value, which may be absent until makeTypedValue has run during
        // validation.
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the lexical form of the default value, if there is one.
     *
     * @return the default value, if there is one, otherwise null
     */

    public default String getDefaultValueLexicalForm() {
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the default value as an AtomicSequence, if there is one.
     * @return the default value, if there is one, otherwise null
     */

    public default AtomicSequence getDefaultValue() {
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the namespace resolver to be used on the fixed or default value
     *
     * @return the NamespaceResolver to be used for converting lexical values to internal form.
     */

    public NamespaceResolver getNamespaceResolver();


}
