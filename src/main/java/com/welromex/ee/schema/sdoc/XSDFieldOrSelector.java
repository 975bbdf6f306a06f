/*
 * Turns an xs:field or xs:selector element into the compiled object that an identity constraint
 * uses. prepareAttributes resolves the XPath default namespace and parses the xpath attribute into
 * both an expression and a selection pattern. It stores them, with location and namespace context,
 * in an IdentityField or an IdentitySelector. The enclosing constraint element later reads the
 * result through getIdentityField or getIdentitySelector, so prepareAttributes must run first;
 * before that both getters return null.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.FieldOrSelector;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.stream.StreamingPatternMaker;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * xs:field or xs:selector in Schema
 */

public class XSDFieldOrSelector extends AnnotationParent {

    /**
     * Holds an IdentityField when the local name is field and an IdentitySelector otherwise; null
     * until prepareAttributes has run.
     */
    private FieldOrSelector fieldOrSelector = null;

    /**
     * Constructor
     */

    XSDFieldOrSelector() {
    }

    /**
     * Perform attribute validation
     */

    public void prepareAttributes() throws SchemaException {

        boolean isField = getLocalPart().equals("field");
        AttributeMap atts = attributes();
        Expression exp;
        Pattern selector;

        // Scan the attributes

        // id   ID   #IMPLIED
        // xpath    cexp    #REQUIRED
        // xpathDefaultNamespace    ( ##defaultNamespace |
        //  ##targetNamespace | ##local | anyURI )        #IMPLIED

        String[] allowed = {"id", "xpath", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // The element's own xpathDefaultNamespace overrides the schema-level default. The three
        // special tokens are mapped to URIs below, and any other value is kept as a literal
        // namespace URI. No value at all means no namespace, the empty string.
        String defaultNS = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNS == null) {
            defaultNS = getXSDSchema().getXPathDefaultNamespace();
        }
        if (defaultNS != null) {
            switch (defaultNS) {

                case "##defaultNamespace":
                    defaultNS = getURIForPrefix("", true);
                    break;
                case "##targetNamespace":
                    defaultNS = getXSDSchema().getTargetNamespace();
                    break;
                case "##local":
                    defaultNS = "";
                    break;
            }
        } else {
            defaultNS = "";
        }

        String xpath = atts.getValue("", "xpath");
        // After a missing xpath is reported, "." is parsed instead so that the rest of the method
        // can still build a usable object.
        if (xpath == null) {
            missingAttribute("xpath");
            xpath = ".";
        }

        SchemaElement.XPathStaticContext env =
                new SchemaElement.XPathStaticContext(getConfiguration());

        env.setDefaultElementNamespace(defaultNS);

        try {
            XPathParser parser = new XPathParser();
            // The full XPath parse runs first in both branches, so syntax errors surface here as
            // an XPathException.
            exp = parser.parse(xpath, 0, 0, env);

            boolean allowExtensions = getXSDSchema().getAllowedExtensions().contains("id-xpath-syntax");
            // With the id-xpath-syntax extension, any expression that can be turned into a
            // streaming pattern is accepted, and the first reason it cannot be is raised as the
            // error. Otherwise the restricted selector/field grammar is used, and its optimized
            // expression replaces the full parse result.
            if (allowExtensions) {
                List<String> reasonsForFailure = new ArrayList<String>();
                selector = StreamingPatternMaker.makeStreamingPattern(exp, getConfiguration(), reasonsForFailure);
                if (!reasonsForFailure.isEmpty()) {
                    throw new XPathException(reasonsForFailure.get(0));
                }
            } else {
                SelectionParser selectionParser = new SelectionParser();
                selector = selectionParser.parseSelector(xpath, env, isField);
                exp = selectionParser.getOptimizedExpression();
            }

            selector.setLocation(env.getContainingLocation());
            selector.setRetainedStaticContext(env.makeRetainedStaticContext());

        } catch (XPathException err) {
            // On any parse failure the error is reported and placeholders are substituted: a
            // node-test pattern over ErrorType and an empty-sequence expression. The field or
            // selector object below is therefore still built.
            error(err.getMessage());
            selector = new NodeTestPattern(ErrorType.getInstance());
            exp = Literal.makeEmptySequence();
        }

        processId();

        if (isField) {

            // saxon:order is read only for fields. Leaving it out keeps ascending true, and an
            // unrecognized value reports an error but also leaves ascending true.
            String order = Whitespace.trim(getAttributeValue("http://saxon.sf.net/", "order"));
            boolean ascending = true;
            if (order != null) {
                switch (order) {
                    case "ascending":
                        // it's the default
                        break;
                    case "descending":
                        ascending = false;
                        break;
                    default:
                        error("xs:field/@saxon:order must be 'ascending' or 'descending'");
                        break;
                }
            }
            
            fieldOrSelector = new IdentityField(xpath);
            fieldOrSelector.setLocator(this);
            fieldOrSelector.setSelection(selector);
            fieldOrSelector.setSelectExpression(exp);
            fieldOrSelector.setNamespaceContext(makeNamespaceContext());
            fieldOrSelector.setXPathDefaultNamespace(defaultNS);
            ((IdentityField) fieldOrSelector).setAscending(ascending);

        } else {
            fieldOrSelector = new IdentitySelector(xpath);
            fieldOrSelector.setLocator(this);
            fieldOrSelector.setSelection(selector);
            fieldOrSelector.setSelectExpression(exp);
            fieldOrSelector.setNamespaceContext(makeNamespaceContext());
            fieldOrSelector.setXPathDefaultNamespace(defaultNS);
        }
    }

    /**
     * Get the corresponding identityField object
     *
     * @return the IdentityField object
     */

    IdentityField getIdentityField() {
        // Returns null when this element built a selector, or when prepareAttributes has not yet
        // run.
        if (fieldOrSelector instanceof IdentityField) {
            return (IdentityField) fieldOrSelector;
        } else {
            return null;
        }
    }

    /**
     * Get the corresponding identitySelector object
     *
     * @return the IdentitySelector object
     */

    IdentitySelector getIdentitySelector() {
        if (fieldOrSelector instanceof IdentitySelector) {
            return (IdentitySelector) fieldOrSelector;
        } else {
            return null;
        }
    }

}
