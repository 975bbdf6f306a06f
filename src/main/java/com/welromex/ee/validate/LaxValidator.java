package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * LaxValidator validates the content of an element laxly: the element is annotated as xs:anyType,
 * and each child element or attribute for which a global declaration (or, for an element, an
 * xsi:type) is available is validated against it; the others are accepted, their own content
 * being validated laxly in turn.
 */

public class LaxValidator extends ContentValidator {

    public LaxValidator(Receiver next) {
        super(next);
        // The element that this validator serves is annotated xs:anyType, and startElement in the
        // parent reads this annotation.
        setAnnotation(AnyType.getInstance());
    }

    /**
     * Get the schema type against which the content is validated, which is xs:anyType
     */

    @Override
    public SchemaType getSchemaType() {
        return AnyType.getInstance();
    }

    @Override
    protected ContentValidator getChildValidator() {
        // This is the validator chosen by startElement for the child that is currently starting.
        return childValidator;
    }

    /**
     * Validate each attribute that has a global declaration; others are kept as they are
     */

    @Override
    public AttributeMap validateAttributes(AttributeMap atts, List<NamespaceBinding> additionalNamespaces)
            throws XPathException {
        // The result is built up from empty and every attribute is put into it, valid or not.
        // Undeclared and invalid attributes are therefore kept, not dropped.
        AttributeMap result = EmptyAttributeMap.getInstance();
        for (AttributeInfo att : atts) {
            AttributeDecl decl = (AttributeDecl) getConfiguration()
                    .getAttributeDeclaration(att.getNodeName().getStructuredQName());
            if (decl != null) {
                SimpleType type = decl.getSimpleType();
                ValidationFailure err = type.validateContent(
                        att.getValue(), getNamespaceResolver(), getConfiguration().getConversionRules());
                if (err != null) {
                    // An invalid attribute is reported and then kept just as it arrived, with its
                    // original annotation.
                    err.setConstraintReference(1, "cvc-assess-attr", "1");
                    reportValidationError(err, false, att.getLocation());
                } else {
                    // A valid attribute is rebuilt with the declared simple type as its
                    // annotation. Its name, value, location and properties are unchanged.
                    att = new AttributeInfo(att.getNodeName(), type, att.getValue(), att.getLocation(), att.getProperties());
                }
            }
            result = result.put(att);
        }
        return result;
    }

    /**
     * At the start of a child element, choose the validator for its content: a strict one if there
     * is a global declaration or an xsi:type, a lax one otherwise
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        StructuredQName qName = elemName.getStructuredQName();
        ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(elemName.obtainFingerprint(getNamePool()));
        // An xsi:type in the validation context is enough for strict validation even with no
        // global declaration. In that case decl is null.
        if (decl != null || getValidationContext().getXSIType() != null) {
            makeChildValidator(decl, qName, location, 0);
        } else {
            // The new lax validator shares the next receiver and the validation context, so lax
            // validation recurses to any depth.
            childValidator = new LaxValidator(getNextReceiver());
            childValidator.setValidationContext(getValidationContext());
        }
        childValidator.setContainingElement(qName, location);
        // The incoming type is replaced by the annotation the child validator chose, so the start
        // tag carries the outcome of this choice.
        super.startElement(elemName, childValidator.getAnnotation(), attributes, namespaces, location, properties);
    }
}
