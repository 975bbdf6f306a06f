// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

import java.util.List;
import java.util.Stack;

/**
 * Hooks through which the parser hands vendor syntax to an extension. This base class accepts
 * none of it.
 */
public class ParserExtension {

    public static class InlineFunctionDetails {
        public Stack<LocalBinding> outerVariables;
        public List<LocalBinding> outerVariablesUsed;
        public List<LocalBinding> implicitParams;
    }

    protected Stack<InlineFunctionDetails> inlineFunctionStack = new Stack<>();

    public ParserExtension() {
    }

    /** Returns null: no extended item types are recognised. */
    public ItemType parseExtendedItemType(XPathParser parser) throws XPathException {
        return null;
    }

    public void parseTypeAliasDeclaration(XQueryParser parser) throws XPathException {
        parser.grumble("Type alias declarations require syntax extensions");
    }

    public Expression parseTypePattern(XPathParser parser) throws XPathException {
        parser.grumble("Type patterns require syntax extensions");
        return null;
    }

    public Expression parseDotFunction(XPathParser parser) throws XPathException {
        parser.checkSyntaxExtensions("dot function");
        return null;
    }

    public Expression parseUnderscoreFunction(XPathParser parser) throws XPathException {
        parser.checkSyntaxExtensions("underscore function");
        return null;
    }

    public Expression bindNumericParameterReference(XPathParser parser) throws XPathException {
        parser.checkSyntaxExtensions("underscore function");
        return null;
    }

    public void handleExternalFunctionDeclaration(XQueryParser parser, XQueryFunction func) throws XPathException {
        parser.grumble("Calls on external functions are not supported", "XPST0017");
    }

    protected Expression parseForMemberExpression(XPathParser parser) throws XPathException {
        parser.checkSyntaxExtensions("'for member'");
        return null;
    }

    /** Building an inline function item (its closure over outer variables) is not in the stand-in. */
    protected Expression makeInlineFunctionValue(XPathParser p, AnnotationList annotations,
                                                 InlineFunctionDetails details, List<UserFunctionParameter> params,
                                                 SequenceType resultType, Expression body) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
