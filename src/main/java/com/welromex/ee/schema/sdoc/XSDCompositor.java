/*
 * Builds the model group for an xs:sequence, xs:choice or xs:all element, together with the
 * particle that carries its occurrence bounds. prepareAttributes picks the kind of group from the
 * element name, creates the particle and checks minOccurs and maxOccurs. validate checks which
 * children may appear, and postValidate then adds the children's particles to the group in
 * document order. An enclosing complexType or compositor fetches the result through
 * getModelGroupParticle.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SequenceModelGroup;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaException;

/**
 * Class to represent any xsd:sequence, xsd:choice, or xsd:all element in the schema
 */

public class XSDCompositor extends SchemaElement {

    private ModelGroup modelGroup = null;  // the Saxon structure representing the model group
    /**
     * Wraps modelGroup and holds minOccurs and maxOccurs; both fields stay null if the element
     * name is not a compositor.
     */
    private ModelGroupParticle particle = null;

    /**
     * Constructor
     */

    public XSDCompositor() {
    }

    /**
     * Validate the validity of this element according to the rules for XML Schema
     */

    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeMap atts = attributes();
        String[] allowed = {"id", "maxOccurs", "minOccurs"};
        allowAttributes(atts, allowed);

        int fp = getFingerprint();
        switch (fp) {
            case StandardNames.XSD_ALL:
                modelGroup = new AllModelGroup();
                break;
            case StandardNames.XSD_SEQUENCE:
                modelGroup = new SequenceModelGroup();
                break;
            case StandardNames.XSD_CHOICE:
                modelGroup = new ChoiceModelGroup();
                break;
            default:
                error("Invalid compositor element name: " + Err.wrap(getLocalPart(), Err.ELEMENT) + "(fp = " + fp + ")");
                // Returning here leaves modelGroup and particle null and skips processId.
                return;
        }

        modelGroup.setLocator(this);
        modelGroup.setConfiguration(getSchema().getConfiguration());
        particle = new ModelGroupParticle(getSchema().getConfiguration(), this);
        particle.setTarget(modelGroup);

        // A compositor directly inside xs:group may not set occurrence bounds, so the parent is
        // checked before each attribute is parsed.
        NodeImpl parent = getParent();

        // Process minOccurs and maxOccurs attributes

        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null) {
            if (parent.getFingerprint() == StandardNames.XSD_GROUP) {
                error("Cannot specify 'maxOccurs' on a top-level '" + getLocalPart() + "' compositor within a named group");
            }
            // Parsed values replace the particle's defaults; when an attribute is absent its
            // default is kept.
            int max = processMaxOccurs(attValue);
            particle.setMaxOccurs(max);
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {
            if (parent.getFingerprint() == StandardNames.XSD_GROUP) {
                error("Cannot specify 'minOccurs' on a top-level '" + getLocalPart() + "' compositor within a named group");
            }
            int minOccurs = processMinOccurs(attValue);
            particle.setMinOccurs(minOccurs);
        }

        int maxOccurs = particle.getMaxOccurs();
        // For example, minOccurs=3 with maxOccurs=2 is rejected, but
        // minOccurs=3 with maxOccurs=unbounded is accepted.
        if (maxOccurs != Particle.UNBOUNDED && particle.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        if (modelGroup instanceof AllModelGroup) {
            int max = particle.getMaxOccurs();
            // XSD 1.0 requires xs:all to have maxOccurs exactly 1. XSD 1.1 also accepts 0, but
            // unbounded is rejected by the max < 0 test.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                if (max != 1) {
                    invalidAttributeValue(
                            "maxOccurs", max == Particle.UNBOUNDED ? "unbounded" : max + "", "Must be \"1\"");
                    return;
                }
            } else {
                if (max < 0 || max > 1) {
                    invalidAttributeValue(
                            "maxOccurs", max == Particle.UNBOUNDED ? "unbounded" : max + "", "Must be \"0\" or \"1\"");
                    return;
                }
            }
            // In both XSD versions, a minOccurs above 1 is rejected for xs:all.
            if (particle.getMinOccurs() > 1) {
                invalidAttributeValue("minOccurs", particle.getMinOccurs() + "", "Must be \"0\" or \"1\"");
                return;
            }
        }

        // Reached only when none of the checks above returned early.
        processId();
    }

    public ModelGroup getModelGroup() {
        return modelGroup;
    }

    public ModelGroupParticle getModelGroupParticle() {
        return particle;
    }

    /**
     * Validate the structure of this element
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundElement = false;
        boolean foundCompositor = false;
        boolean foundGroup = false;
        boolean foundAnnotation = false;
        // Only xs:any, xs:annotation, xs:element, xs:choice, xs:sequence and xs:group are
        // accepted, with extra limits inside xs:all.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XSD_ANY:
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == Configuration.XSD10) {
                        illegalElement(child);
                    }
                    break;
                case StandardNames.XSD_ANNOTATION:
                    // An annotation after any element, compositor or group reference is out of
                    // place, and a second annotation is a duplicate.
                    if (foundElement || foundCompositor || foundGroup) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case StandardNames.XSD_ELEMENT:
                    foundElement = true;
                    break;
                case StandardNames.XSD_CHOICE:
                case StandardNames.XSD_SEQUENCE:
                    // xs:all may never contain a nested choice or sequence, in either XSD version.
                    if (modelGroup instanceof AllModelGroup) {
                        illegalElement(child);
                    }
                    foundCompositor = true;
                    break;
                case StandardNames.XSD_GROUP:
                    // XSD 1.1 allows group references and wildcards inside xs:all; XSD 1.0 does
                    // not.
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == Configuration.XSD10) {
                        illegalElement(child);
                    }
                    foundGroup = true;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
     * Run additional validation checks when global fixup is invoked.
     *
     * @param compiler Schema compiler to handle local rules
     * @throws SchemaException if a validation error is found
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Each child's particle is appended to the group in document order; annotations fall to
        // the default case and add nothing.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XSD_ANY:
                    ElementWildcard wildcard = ((XSDAny) child).getElementWildcard();
                    modelGroup.addParticle(wildcard);
                    break;
                case StandardNames.XSD_ELEMENT:
                    ElementParticle element = ((XSDElement) child).getElementParticle();
                    // XSD 1.0 limits elements inside xs:all to occurrences of 0 or 1, and
                    // unbounded is tested separately from the greater-than-1 comparison.
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == Configuration.XSD10) {
                        if (element.getMinOccurs() > 1) {
                            error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
                        }
                        if (element.getMaxOccurs() > 1 || element.getMaxOccurs() == Particle.UNBOUNDED) {
                            error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
                        }
                    }
                    modelGroup.addParticle(element);
                    break;
                case StandardNames.XSD_ALL:
                    // gets caught by the next case
                case StandardNames.XSD_CHOICE:
                case StandardNames.XSD_SEQUENCE:
                    ModelGroupParticle p = ((XSDCompositor) child).getModelGroupParticle();
                    modelGroup.addParticle(p);
                    break;
                case StandardNames.XSD_GROUP:
                    // The local variable shadows the field, which is why the next line uses
                    // this.modelGroup.
                    ModelGroupParticle modelGroup = ((XSDGroup) child).getGroupReference();
                    this.modelGroup.addParticle(modelGroup);
                    break;
                default:
                    break;
            }
        }
    }


}
