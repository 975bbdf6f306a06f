// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.om.NotationSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * The rules used when converting between atomic types.
 */
public class ConversionRules {

    private StringToDouble stringToDouble = StringToDouble.getInstance();
    private NotationSet notationSet;

    public ConversionRules() {
    }

    public StringToDouble getStringToDoubleConverter() {
        return stringToDouble;
    }

    /**
     * Set the notations that are accepted as values of xs:NOTATION.
     */
    public void setNotationSet(NotationSet notations) {
        this.notationSet = notations;
    }

    public ConversionRules copy() {
        ConversionRules r = new ConversionRules();
        copyTo(r);
        return r;
    }

    /**
     * Copy these rules into another ConversionRules object.
     */
    public void copyTo(ConversionRules target) {
        target.stringToDouble = stringToDouble;
        target.notationSet = notationSet;
    }

    /**
     * Get a converter from a source type to a target type (the plain cast of the target type).
     */
    public Converter getConverter(AtomicType source, final AtomicType target) {
        // Ignores the source type and never gives null; the engine's class gives null where that
        // cast is not allowed.
        return new Converter(this) {
            @Override
            public ConversionResult convert(AtomicValue input) {
                try {
                    return Converter.convert(input, target, getConversionRules());
                } catch (XPathException e) {
                    ValidationFailure f = new ValidationFailure(e.getMessage());
                    f.setErrorCode("FORG0001");
                    return f;
                }
            }
        };
    }
}
