package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.Function;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An attribute wildcard (xs:anyAttribute) of a complex type or an attribute group: it holds the
 * {@link Wildcard} that says which attribute names are accepted.
 */

public class AttributeWildcard extends SchemaStructure implements UserSchemaComponent {

    private Wildcard wildcard;

    public AttributeWildcard(EnterpriseConfiguration config) {
        setConfiguration(config);
        // A fresh wildcard is created and given the same configuration as this component.
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
    }

    /**
     * Create an attribute wildcard for an existing wildcard (typically one computed as the union or
     * intersection of other wildcards)
     * @param wildcard the wildcard
     */

    public AttributeWildcard(Wildcard wildcard) {
        // The configuration comes from the wildcard, so the wildcard must not be null.
        setConfiguration(wildcard.getConfiguration());
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The validity of this component is exactly that of its wildcard. The status is recorded
        // so later checks can read it.
        boolean ok = wildcard.validate(compiler);
        setValidationStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Serialize the attribute wildcard as a reference to its wildcard
     * @param serializer the schema model serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeWildcard");
        // Only a reference to the wildcard's id is written here, not the wildcard's own
        // properties.
        serializer.emitAttribute("ref", serializer.getId(wildcard, false));
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {
        // The component view is the wildcard's own, so both report the same properties.
        return wildcard.getComponentAsFunction();
    }
}
