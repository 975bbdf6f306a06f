package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle whose term is an element wildcard (xs:any): it has occurrence limits, and it
 * holds the {@link Wildcard} that says which element names it accepts.
 */

public class ElementWildcard extends Particle {

    private Wildcard wildcard;

    public ElementWildcard(EnterpriseConfiguration config) {
        setConfiguration(config);
        // setWildcard also sets the particle's target. The configuration is set on the wildcard
        // afterwards.
        setWildcard(new Wildcard());
        wildcard.setConfiguration(config);
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
        // the wildcard is the target of the particle, so the particle is always resolved
        target = wildcard;
    }

    @Override
    public Term getTerm() {
        return wildcard;
    }

    @Override
    public boolean isEmptiable() {
        // Emptiability depends only on minOccurs.
        return getMinOccurs() == 0;
    }

    @Override
    public boolean isPointless(ModelGroup container) {
        return false;
    }

    @Override
    public boolean containsElementWildcard() {
        return true;
    }

    /**
     * Add the permitted elements to a set. A wildcard permits an open-ended set of elements, which
     * can only be represented by the value -1 in the set, unless wildcards are to be ignored.
     */

    @Override
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) {
        if (!ignoreWildcards) {
            // -1 stands for an open-ended set of names, so callers must check for -1 before
            // treating the set as a complete list.
            result.add(-1);
        }
    }

    /**
     * The type of an element matched by a wildcard is not known statically
     * @return null, indicating that the type is not determined by this particle
     */

    @Override
    public SchemaType getElementParticleType(int elementName) {
        return null;
    }

    @Override
    public int getElementParticleCardinality(int elementName) {
        // If the wildcard accepts the name, this particle's occurrence limits apply. Otherwise
        // this particle allows the name zero times.
        if (wildcard.matches(elementName, true, getConfiguration(), null)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        return StaticProperty.ALLOWS_ZERO;
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // There is no reference to resolve, so fixup always succeeds.
        setFixupStatus(ValidationStatus.VALIDATED);
        return true;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean ok = wildcard.validate(compiler);
        setValidationStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    @Override
    public void compile(SchemaCompiler compiler) {
        // nothing to compile
    }

    @Override
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs means unbounded, so -1 is written as "unbounded" and 3 is written
        // as "3".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs());
        serializer.emitAttribute("ref", serializer.getId(wildcard, false));
        serializer.endElement();
    }

    public String toString() {
        return "ElementWildcard " + wildcard;
    }
}
