/*
 * Turns an xs:complexType element into a UserComplexType in three passes. prepareAttributes
 * creates the type, reads its attributes, and either names it or registers it as anonymous.
 * validate checks the order of the children against the state tables and sets the content variety.
 * postValidate resolves the base type, and for xs:redefine it renames the old type first.
 * assembleParticles then copies particles, attributes, assertions and open content from the
 * children into the type. The complexType field is created in prepareAttributes, so the later
 * passes rely on that pass having run first.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

/**
 * Class to represent an xsd:complexType element in the schema.
 */

public class XSDComplexType extends SchemaElement {

    /**
     * Null when the mixed attribute is absent, which lets validate tell an omitted mixed apart
     * from mixed="false" when comparing it with complexContent.
     */
    Boolean mixed;

    // Value of the XSD 1.1 defaultAttributesApply attribute
    boolean defaultAttributesApply = true;

    /**
     * Set in prepareAttributes when the parent is xs:redefine; postValidate then renames the old
     * type and rebases this one on it.
     */
    private boolean isRedefinition;
    
    /**
     * Created by prepareAttributes; getComplexType returns null before that pass has run.
     */
    private UserComplexType complexType = null;

    /**
     * Constructor
     */

    public XSDComplexType() {
    }

    /**
     * Validate the validity of this element according to the rules for XML Schema
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        // Created before any attribute is read, so every later step, including recovery from a bad
        // name, has a type to update.
        complexType = new UserComplexType(schema.getConfiguration(), this);
        complexType.setSchemaDocumentURI(getParent().getSystemId());
        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeMap atts = attributes();
        if (isTopLevel()) {
            // A top-level type must be named and may carry abstract, block and final; a local type
            // may only have id, mixed and defaultAttributesApply.
            String[] allowed = {"abstract", "block", "defaultAttributesApply", "final", "id", "mixed", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"defaultAttributesApply", "id", "mixed"};
            allowAttributes(atts, allowed);
        }

        // The Saxon debug feature: to enable display of this type's content model

        String debug = atts.getValue(NamespaceConstant.SAXON, "debug");
        // Only the trimmed values true or 1 turn debugging on; any other value is ignored without
        // an error.
        if (debug != null) {
            debug = Whitespace.trim(debug);
            if ("true".equals(debug) || "1".equals(debug)) {
                complexType.setSaxonDebug(true);
            }
        }

        processId();

        String attValue = Whitespace.trim(atts.getValue("", "name"));
        if (attValue != null) {
            StructuredQName typeName;
            try {
                // Names are resolved against the target namespace. On failure the type gets the
                // reserved invalid name and attValue becomes a per-object placeholder, so
                // processing continues with a usable name after the error is reported.
                typeName = getComponentName(attValue, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                typeName = StandardNames.SQ_XS_INVALID_NAME;
                attValue = "invalid-complex-type-definition-" + hashCode();
                error(err.getMessage());
            }
            int fp = getNamePool().allocateFingerprint(typeName.getURI(), typeName.getLocalPart());
            complexType.setTypeName(typeName, fp);
            // fingerprints up to 1023 belong to the built-in names
            if (!isRedefinition && schema.getSchemaType(complexType.getTypeName()) != null && fp > 1023) {
                // A clash is reported only outside xs:redefine, where reusing an existing name is
                // expected, and only for fingerprints above the built-in range.
                duplicate("type", attValue);
            }

        } else {
            // anonymous type
            NodeName nc = allocateAnonymousTypeCode();
            complexType.setTypeName(nc.getStructuredQName(), nc.getFingerprint());
            schema.addAnonymousType(complexType);
        }

        String mixedAtt = Whitespace.trim(atts.getValue("", "mixed"));
        if (mixedAtt != null) {
            // Stays null if absent, so a missing attribute remains distinguishable from an
            // explicit false.
            mixed = parseBooleanAttribute("mixed", mixedAtt);
        }

        attValue = atts.getValue("", "abstract");
        if (attValue != null) {
            boolean isAbstract = parseBooleanAttribute("abstract", attValue);
            complexType.setAbstract(isAbstract);
        }

        String blockVal = atts.getValue("", "block");
        if (blockVal == null) {
            // An absent block falls back to the schema's blockDefault; an explicit value may list
            // only extension and restriction.
            complexType.setBlock(getXSDSchema().getBlockDefault());
        } else {
            int f = parseFinalOrBlock("block", blockVal, SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION);
            complexType.setBlock(f);
        }

        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            // An absent final falls back to the schema's finalDefault, and an explicit value is
            // limited to extension and restriction in the same way as block.
            complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            // TODO: what if schema-level finalDefault contains "list"?
            int f = parseFinalOrBlock("final", finalVal, SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION);
            complexType.setFinalProhibitions(f);
        }

        String applyAtt = Whitespace.trim(atts.getValue("", "defaultAttributesApply"));
        if (applyAtt != null) {
            // Accepts the lexical forms of xs:boolean; any other value is reported, and the field
            // keeps its default of true.
            if (applyAtt.equals("true") || applyAtt.equals("1")) {
                defaultAttributesApply = true;
            } else if (applyAtt.equals("false") || applyAtt.equals("0")) {
                defaultAttributesApply = false;
            } else {
                invalidAttributeValue("defaultAttributesApply", applyAtt, "Must be true or false");
            }
        }
    }
    
    public UserComplexType getComplexType() {
        return complexType;
    }

    /**
     * Validate the structure of this element
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Checks the order of the children against the state tables below before anything else
        // inspects them.
        checkContentModel(stateTerms, stateTargets, false);
        boolean foundSimpleContent = false;
        boolean foundComplexContent = false;
        boolean thisMixed = (mixed != null && mixed);
        // The variety starts from this element's own mixed flag and is overwritten by a
        // simpleContent or complexContent child. For example, with mixed absent here and
        // mixed="true" on complexContent, eitherMixed is true and the variety is VARIETY_MIXED.
        complexType.setVariety(thisMixed ? ComplexType.VARIETY_MIXED : ComplexType.VARIETY_ELEMENT_ONLY);
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == StandardNames.XSD_SIMPLE_CONTENT) {
                foundSimpleContent = true;
                complexType.setVariety(ComplexType.VARIETY_SIMPLE);
                // Only XSD 1.1 rejects mixed='true' together with simpleContent; under 1.0 the
                // simple variety set above takes effect.
                if (thisMixed && compiler.getLanguageVersion() == Configuration.XSD11) {
                    error("The <complexType> must not specify mixed='true' when <simpleContent> is present");
                }
            } else if (fp == StandardNames.XSD_COMPLEX_CONTENT) {
                foundComplexContent = true;
                Boolean ccMixed = ((XSDComplexContent)child).getMixedAttribute();
                // Both flags must be present to conflict; a value given on only one side is
                // accepted.
                if (compiler.getLanguageVersion() == Configuration.XSD11 && mixed != null && ccMixed != null && !mixed.equals(ccMixed)) {
                    error("If mixed is specified on both <complexType> and <complexContent>, they must agree");
                }
                boolean eitherMixed = thisMixed || ccMixed != null && ccMixed;
                complexType.setVariety(eitherMixed ? ComplexType.VARIETY_MIXED : ComplexType.VARIETY_ELEMENT_ONLY);
            } else if (fp == StandardNames.XSD_ASSERT) {
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("Assertions require XSD 1.1 to be enabled");
                }
            } else if (fp == StandardNames.XSD_OPEN_CONTENT ) {
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("Open content requires XSD 1.1 to be enabled");
                }
            }
        }
        // A redefinition must name its own type as base, so it needs a derivation child to say so.
        if (isRedefinition && !foundSimpleContent && !foundComplexContent) {
            error("A redefined complex type must be derived by extension or restriction");
        }

    }

    /**
     * stateTerms[i] lists the child element names allowed in state i, and stateTargets[i] holds,
     * at the same position, the state each one moves to. In state 0, xs:annotation leads to state
     * 6, which lists the same names without annotation, so annotation may only come first.
     * simpleContent and complexContent lead to state 2, which has no terms, so nothing may follow
     * them.
     */
    private static final int[] state0terms = {StandardNames.XSD_CHOICE, StandardNames.XSD_SEQUENCE, StandardNames.XSD_ASSERT, StandardNames.XSD_OPEN_CONTENT, StandardNames.XSD_ANNOTATION, 
            StandardNames.XSD_ATTRIBUTE_GROUP, StandardNames.XSD_ANY_ATTRIBUTE, StandardNames.XSD_SIMPLE_CONTENT, StandardNames.XSD_ALL, StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_GROUP, StandardNames.XSD_COMPLEX_CONTENT};
    private static final int[] state0targets = {3, 3, 7, 5, 6, 1, 4, 2, 3, 1, 3, 2};
    private static final int[] state1terms = {StandardNames.XSD_ATTRIBUTE, StandardNames.XSD_ATTRIBUTE_GROUP, StandardNames.XSD_ANY_ATTRIBUTE, StandardNames.XSD_ASSERT};
    private static final int[] state1targets = {1, 1, 4, 7};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};
    /**
     * After a model group (state 3) only attributes, anyAttribute and assertions may follow.
     * anyAttribute moves to state 4, where only assertions remain, and state 7 accepts nothing but
     * further assertions.
     */
    private static final int[] state3terms = {StandardNames.XSD_ATTRIBUTE, StandardNames.XSD_ATTRIBUTE_GROUP, StandardNames.XSD_ANY_ATTRIBUTE, StandardNames.XSD_ASSERT};
    private static final int[] state3targets = {1, 1, 4, 7};
    private static final int[] state4terms = {StandardNames.XSD_ASSERT};
    private static final int[] state4targets = {7};
    /**
     * State 5 follows openContent: it allows a model group, attributes or assertions, but not a
     * second openContent, simpleContent or complexContent.
     */
    private static final int[] state5terms = {StandardNames.XSD_ATTRIBUTE, StandardNames.XSD_GROUP, StandardNames.XSD_CHOICE, StandardNames.XSD_ATTRIBUTE_GROUP, 
            StandardNames.XSD_ALL, StandardNames.XSD_ANY_ATTRIBUTE, StandardNames.XSD_SEQUENCE, StandardNames.XSD_ASSERT};
    //@formatter:off
    private static final int[] state5targets = {1, 3, 3, 1, 3, 4, 3, 7};
    private static final int[] state6terms = {StandardNames.XSD_CHOICE, StandardNames.XSD_SEQUENCE, StandardNames.XSD_ASSERT, StandardNames.XSD_OPEN_CONTENT, 
            StandardNames.XSD_ATTRIBUTE_GROUP, StandardNames.XSD_ANY_ATTRIBUTE, StandardNames.XSD_SIMPLE_CONTENT, StandardNames.XSD_ALL, 
            StandardNames.XSD_ATTRIBUTE, StandardNames.XSD_GROUP, StandardNames.XSD_COMPLEX_CONTENT};
    private static final int[] state6targets = {3, 3, 7, 5, 1, 4, 2, 3, 1, 3, 2};
    private static final int[] state7terms = {StandardNames.XSD_ASSERT};
    private static final int[] state7targets = {7};
    
    //@formatter:on

    private static final int[][] stateTerms = { state0terms, state1terms, state2terms,
            state3terms, state4terms, state5terms, state6terms, state7terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets,
            state3targets, state4targets, state5targets, state6targets, state7targets};

    /**
     * Every state is accepted as an end state, so any prefix of a permitted child sequence,
     * including no children at all, is complete.
     */
    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Run additional validation checks when global fixup is invoked.
     *
     * @param compiler Schema compiler
     * @throws SchemaException if a validation error is found
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (isRedefinition) {
            // The external schema is the one named by xs:redefine; the redefined schema receives
            // both the renamed old type and this one.
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // Checked before the base reference is replaced below: at this point the base must
            // still name this same type, as xs:redefine requires.
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }
            if (externalSchema == null) {
                // Returning here skips the renaming and also skips assembleParticles at the end of
                // the method.
                return;
            }
            UserDefinedType oldType = (UserDefinedType) externalSchema.getSchemaType(complexType.getTypeName());
            if (oldType == null) {
                error("Cannot redefine complex type " + Err.wrap(complexType.getName()) + " because it is not present in the redefined schema");
                return;
            }
            if (oldType instanceof SimpleType) {
                error("Cannot redefine a simple type " + Err.wrap(complexType.getName()) + "as a complex type");
            }
            if (!((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(oldType.getSchemaDocumentURI())) {
                compiler.warning("The redefined complex type was found, but not in the schema document referenced by the schemaLocation " +
                        "attribute of the containing <xs:redefine> element. This is not allowed by the XSD specification. However, " +
                        "Saxon does not currently enforce this rule.", this);
            }
            // Each redefinition sits one level above the type it replaces.
            complexType.setRedefinitionLevel(oldType.getRedefinitionLevel() + 1);

            // rename the old type so it can be referenced by the new one
            String uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(complexType.getFingerprint());
            // The old type is renamed in the target namespace to its local name plus '_' plus this
            // object's hash code; for example, T becomes T_ followed by that number. The new type
            // keeps the original name and still derives from the old definition through the new
            // fingerprint.
            String newLocalName = localName + '_' + complexType.hashCode();
            String prefix = complexType.getTypeName().getPrefix();
            int newFingerprint = pool.allocateFingerprint(uri, newLocalName);
            oldType.setTypeName(new StructuredQName(prefix, uri, newLocalName), newFingerprint);

            // Replaces the self-referencing base with a reference to the renamed old type.
            TypeReference baseType = new TypeReference(newFingerprint, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);

            // The old type is registered under its new name and this type under the original name.
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(complexType);

            // For simple content, also point the content type at the renamed old type
            if (complexType.isSimpleContent()) {
                TypeReference simpleTypeRef = complexType.getSimpleContentTypeReference();
                SimpleType simpleType = (SimpleType) simpleTypeRef.getTarget();
                // Only a SimpleTypeDefinition content type is rebased onto the renamed old type;
                // any other simple type is left as it is.
                if (simpleType instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)simpleType).setBaseTypeReference(baseType);
                    redefinedSchema.addType(simpleType);
                }
            }
        } else {
            if (complexType.getBaseTypeReference() == null) {
                // no base type given: default to xs:anyType
                TypeReference ref = new TypeReference(StandardNames.XS_ANY_TYPE, complexType.getConfiguration(), this);
                // The target is set directly because xs:anyType is built in and needs no later
                // resolution.
                ref.setTarget(AnyType.getInstance());
                complexType.setBaseTypeReference(ref);
            }
            // xs:anyType is the one type allowed to be its own base.
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint() && complexType.getFingerprint() != StandardNames.XS_ANY_TYPE) {
                error("A complex type must not be based on itself");
            }
        }
        // Reached for ordinary types and for redefinitions that did not return early above.
        assembleParticles();
    }

    private void assembleParticles() throws SchemaException {
        // openContentMode stays null unless an openContent or complexContent child supplies it.
        Wildcard openContentWildcard = null;
        String openContentMode = null;

        XSDSchema schemaDefiningDefaults;
        // Under xs:override the defaults come from the overridden document rather than from the
        // overriding one.
        if (getParent() instanceof XSDOverride) {
            SchemaDocument original = ((XSDOverride) getParent()).getOriginalSchemaDocument();
            // No original document is there when the xs:override failed; that is already reported.
            schemaDefiningDefaults = original == null ? getXSDSchema() : original.getXSDSchema();
        } else {
            schemaDefiningDefaults = getXSDSchema();
        }

        AttributeGroupReference defaultAttributes = schemaDefiningDefaults.getDefaultAttributeGroupReference();
        // The schema-wide default attribute group is added before any attributes from the
        // children, and only when defaultAttributesApply was not set to false.
        if (defaultAttributes != null && defaultAttributesApply) {
            complexType.addAttributeGroupReference(defaultAttributes);
        }

        // Children are visited in document order, and each one contributes to the matching part of
        // the type.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case StandardNames.XSD_OPEN_CONTENT:
                    ElementWildcard ew = ((XSDOpenContent) child).getElementWildcard();
                    // An openContent without a wildcard, for example with mode='none', leaves the
                    // wildcard null but still records its mode, and that mode suppresses the
                    // schema default below.
                    openContentWildcard = ew == null ? null : ew.getWildcard();
                    openContentMode = ((XSDOpenContent) child).getMode();
                    break;
                case StandardNames.XSD_GROUP:
                    ModelGroupParticle modelGroup = ((XSDGroup) child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;
                case StandardNames.XSD_ALL:
                case StandardNames.XSD_SEQUENCE:
                case StandardNames.XSD_CHOICE:
                    complexType.setParticle(((XSDCompositor) child).getModelGroupParticle());
                    break;
                case StandardNames.XSD_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case StandardNames.XSD_ASSERT:
                    complexType.addAssertion(((XSDAssert) child).getAssertion());
                    break;
                case StandardNames.XSD_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case StandardNames.XSD_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case StandardNames.XSD_ELEMENT:
                    ElementParticle element = ((XSDElement) child).getElementParticle();
                    complexType.setParticle(element);
                    break;
                case StandardNames.XSD_COMPLEX_CONTENT:
                    // For complexContent the wildcard and mode already on the type are read back,
                    // so they go through the same defaulting below.
                    openContentWildcard = complexType.getOpenContentWildcard();
                    openContentMode = complexType.getOpenContentModeString();
                    break;
                default:
                    break;

            }
        }

        // An explicit wildcard is applied with appliesToEmpty true. Otherwise the schema default
        // applies unless the mode is 'none'. For example, with no openContent child the mode is
        // null, so the default wildcard is used with the schema's own mode and appliesToEmpty.
        if (openContentWildcard != null) {
            complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
        } else if (schemaDefiningDefaults.getDefaultOpenContentWildcard() != null && !"none".equals(openContentMode)) {
            complexType.setOpenContentWildcard(schemaDefiningDefaults.getDefaultOpenContentWildcard(),
                    schemaDefiningDefaults.getDefaultOpenContentMode(), schemaDefiningDefaults.defaultOpenContentAppliesToEmpty());
        }
    }
}
