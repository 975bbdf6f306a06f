/*
 * Turns an xs:restriction inside xs:complexContent into settings on the containing complex type.
 * prepareAttributes marks that type as derived by restriction and sets its base type reference
 * from the base attribute, and validate checks the order of the children against the state tables.
 * postValidate then copies each child's particle, attribute uses, group references, wildcards and
 * assertions onto the type. If the containing type cannot be found, prepareAttributes stops early
 * and postValidate does nothing.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for an xs:restriction element within a complexContent element<br>
 */
public class XSDComplexContentRestriction extends SchemaElement {

    /**
     * The type of the enclosing complex type element; it is null if getContainingComplexType
     * failed.
     */
    private UserComplexType complexType = null;

    @Override
	public void prepareAttributes() throws SchemaException {
        try {
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            // The locator is set to this element so that the error points at the restriction.
            e.setLocator(this);
            error(e);
            return;
        }
        // The derivation is recorded before the attributes are checked, so it stands even if base
        // is missing or fails to resolve.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);
        AttributeMap atts = attributes();
        allowAttributes(atts, new String[]{"base", "id"});
        processId();
        String base = atts.getValue("", "base");
        // A missing base attribute is reported, and no base type reference is set.
        if (base != null) {
        	int baseFingerprint;
            try {
            	baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // These two particular fingerprints only draw a warning and are still accepted as the
            // base.
            if(baseFingerprint == 634
            || baseFingerprint == 633) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if(baseFingerprint == StandardNames.XS_ANY_ATOMIC_TYPE
            || baseFingerprint == StandardNames.XS_UNTYPED) {
            	// This is reported as an error, but the type reference below is still built and
            	// set.
            	error("Type " + base + " cannot be used as a base type");
            }
            TypeReference baseType = new TypeReference(
                    baseFingerprint, (EnterpriseConfiguration)getConfiguration(),
                    this);
            complexType.setBaseTypeReference(baseType);
        } else {
            missingAttribute("base");
        }
    }


    @Override
	public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // State tables for the content model, as fingerprints of schema element names
    /*@NotNull*/ private final static int[] state0terms = new int[]{
               StandardNames.XSD_CHOICE,
               StandardNames.XSD_SEQUENCE,
               StandardNames.XSD_ASSERT,
               StandardNames.XSD_OPEN_CONTENT,
               StandardNames.XSD_ANNOTATION,
               StandardNames.XSD_ATTRIBUTE_GROUP,
               StandardNames.XSD_ANY_ATTRIBUTE,
               StandardNames.XSD_ALL,
               StandardNames.XSD_ATTRIBUTE,
               StandardNames.XSD_GROUP
            };
    /**
     * Paired index by index with state0terms: a model group goes to state 2, assert to 6,
     * openContent to 4, annotation to 5, attribute or attributeGroup to 1, and anyAttribute to 3.
     */
    private final static int[] state0targets = new int[]{
               2, 2, 6, 4, 5, 1, 3, 2, 1, 2
            };
    /*@NotNull*/ private final static int[] state1terms = new int[]{
               StandardNames.XSD_ATTRIBUTE,
               StandardNames.XSD_ATTRIBUTE_GROUP,
               StandardNames.XSD_ANY_ATTRIBUTE,
               StandardNames.XSD_ASSERT,
            };
    /**
     * States 1 and 2 allow more attributes, then at most one anyAttribute (state 3), then
     * assertions; no model group may follow an attribute.
     */
    private final static int[] state1targets = new int[]{1, 1, 3, 6};
    /*@NotNull*/ private final static int[] state2terms = new int[]{
              StandardNames.XSD_ATTRIBUTE,
              StandardNames.XSD_ATTRIBUTE_GROUP,
              StandardNames.XSD_ANY_ATTRIBUTE,
              StandardNames.XSD_ASSERT,
           };
    private final static int[] state2targets = new int[]{1, 1, 3, 6};
    /*@NotNull*/ private final static int[] state3terms = new int[]{
               StandardNames.XSD_ASSERT,
            };
    /**
     * After anyAttribute, only assertions may appear.
     */
    private final static int[] state3targets = new int[]{6};
    /*@NotNull*/ private final static int[] state4terms = new int[]{
             StandardNames.XSD_GROUP,
             StandardNames.XSD_CHOICE,
             StandardNames.XSD_ALL,
             StandardNames.XSD_SEQUENCE,
          };
    /**
     * After openContent, only a model group is listed as the next child.
     */
    private final static int[] state4targets = new int[]{2, 2, 2, 2};
    /*@NotNull*/ private final static int[] state5terms = new int[]{
             StandardNames.XSD_CHOICE,
             StandardNames.XSD_SEQUENCE,
             StandardNames.XSD_ASSERT,
             StandardNames.XSD_OPEN_CONTENT,
             StandardNames.XSD_ATTRIBUTE_GROUP,
             StandardNames.XSD_ANY_ATTRIBUTE,
             StandardNames.XSD_ALL,
             StandardNames.XSD_ATTRIBUTE,
             StandardNames.XSD_GROUP
          };
    /**
     * State 5 follows an annotation and repeats state 0 without annotation, so at most one
     * annotation is allowed, and only as the first child.
     */
    private final static int[] state5targets = new int[]{
             2, 2, 6, 4, 1, 3, 2, 1, 2
          };

    /*@NotNull*/ private final static int[] state6terms = new int[]{
               StandardNames.XSD_ASSERT,
            };
    /**
     * State 6 loops on assert, so assertions must come last.
     */
    private final static int[] state6targets = new int[]{6};
    /*@NotNull*/ private final static int[][] stateTerms = new int[][]{
                state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms
            };
    /*@NotNull*/ private final static int[][] stateTargets = new int[][]{
                state0targets, state1targets, state2targets, state3targets, state4targets,
                state5targets, state6targets
            };

    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so any prefix of the allowed order is accepted, including no
        // children at all.
        return true;
    }

    /**
     * Get the derived complex type defined by this xs:restriction element
     *
     * @return the derived UserComplexType
     */

    public ComplexType getComplexType() {
        return complexType;
    }

    @Override
	public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // There is nothing to fill when the containing type was not found in prepareAttributes.
        if (complexType == null) {
            return;
        }
        for (NodeInfo child : children()) {
        	int childFingerprint = child.getFingerprint();
        	
        	// Children are matched by fingerprint; annotation has no case here and is ignored.
        	switch(childFingerprint) {
	        	case StandardNames.XSD_ALL:
	        	case StandardNames.XSD_CHOICE:
	        	case StandardNames.XSD_SEQUENCE:
	                // all, choice, sequence and group each set the particle, and the tables allow
	                // only one of them, so none overwrites another.
	                complexType.setParticle(((XSDCompositor) child).getModelGroupParticle());
	                break;
	        	case StandardNames.XSD_ANY_ATTRIBUTE:
	                AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
	                complexType.setAnyAttribute(wildcard);
	                break;
	        	case StandardNames.XSD_ASSERT:
	        		Assertion assertion = ((XSDAssert)child).getAssertion();
	        		complexType.addAssertion(assertion);
	        		break;                
	        	case StandardNames.XSD_ATTRIBUTE:
	                AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
	                complexType.addAttributeUse(attrDecl);
	                break;
	        	case StandardNames.XSD_OPEN_CONTENT:
	        		ElementWildcard ew = ((XSDOpenContent)child).getElementWildcard();
	        		// An openContent without an element wildcard passes a null wildcard together
	        		// with its mode.
	        		Wildcard openContentWildcard = ew == null ? null : ew.getWildcard();
	        		String openContentMode = ((XSDOpenContent)child).getMode();
	        		complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
	        		break;
	        	case StandardNames.XSD_ATTRIBUTE_GROUP:
	                AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
	                // The child is a nested, non-top-level xs:attributeGroup, so its reference is
	                // added, and that reference may be null if its ref did not resolve.
	                complexType.addAttributeGroupReference(attrGroupRef);
	                break;
	        	case StandardNames.XSD_GROUP:
	        		ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
	                complexType.setParticle(modelGroup);
	                break;
        	}
        }
    }

}
