package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element representing an xs:union operation within the definition of a simpletype.
 */
public class XSDUnion extends SchemaElement {
    private SimpleTypeDefinition typeDefinition;
    private boolean foundMemberTypes = false;

    /**
     * Validate the attributes on an element node.
     *
     * @throws SchemaException if invalid attributes are found
     */

    public void prepareAttributes() throws SchemaException {

        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("union");

        AttributeMap atts = attributes();
        String[] allowed = {"id", "memberTypes"};
        allowAttributes(atts, allowed);

        processId();

        String memberTypes = atts.getValue("", "memberTypes");
        if (memberTypes != null) {
            StringTokenizer tokens = new StringTokenizer(memberTypes, " \t\n\r");
            while (tokens.hasMoreTokens()) {
                String memberName = tokens.nextToken();
                // This is set before the name is resolved, so an unresolvable name still counts as
                // a member type in the check in validate. An attribute that holds only whitespace
                // leaves it false.
                foundMemberTypes = true;
                int fingerprint;
                try {
                    fingerprint = getFingerprint(memberName, USE_DEFAULT_NS);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    // A name that cannot be resolved is reported and not added as a member.
                    continue;
                }
                // As for list item types, some names draw only a warning, others are rejected;
                // the member reference is recorded in either case.
                if (fingerprint == 634 || fingerprint == 633) {
                    warning("Type " + memberName + " is recognized by Saxon but is not interoperable");
                } else if (fingerprint == StandardNames.XS_ANY_SIMPLE_TYPE || fingerprint == StandardNames.XS_UNTYPED_ATOMIC || fingerprint == StandardNames.XS_UNTYPED) {
                    error("Type " + memberName + " cannot be used as a member type");
                }
                typeDefinition.addMemberType(
                        new TypeReference(fingerprint, (EnterpriseConfiguration) getConfiguration(), this));
            }
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XSD_ANNOTATION:
                    // The annotation must precede every anonymous member type and may appear only
                    // once.
                    if (foundSimpleType) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;

                case StandardNames.XS_SIMPLE_TYPE:
                    // any number of anonymous member types may follow the memberTypes
                    foundSimpleType = true;
                    break;

                default:
                    illegalElement(child);
            }
        }
        // A union needs at least one member, either named in memberTypes or given as an anonymous
        // type.
        if (!foundMemberTypes && !foundSimpleType) {
            error("A <union> element must either have a non-empty @memberTypes attribute or a <simpleType> child");
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // The anonymous member types follow those named in memberTypes, in document order
        for (NodeInfo child : children()) {
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                SimpleTypeDefinition memberType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                // The reference is located at the anonymous type and points straight at it, so no
                // lookup by name is needed.
                TypeReference typeRef = new TypeReference(memberType.getFingerprint(), (EnterpriseConfiguration) getConfiguration(), (XSDSimpleType) child);
                typeRef.setTarget(memberType);
                typeDefinition.addMemberType(typeRef);
            }
        }
    }
}
