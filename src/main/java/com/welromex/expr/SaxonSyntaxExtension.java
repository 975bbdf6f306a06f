package com.welromex.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ParserExtension;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.TupleItemType;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.LocalUnionType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.value.SequenceType;

/**
 * Collects together the Welromex-specific syntax extensions implemented in the base Saxon interpreter.
 */
public class SaxonSyntaxExtension extends ParserExtension {

    /**
     * Parse the extended definition of an ItemType
     * @param parser the XPath or XQuery parser
     * @return the parsed ItemType
     * @throws XPathException if parsing fails
     */

    @Override
    public ItemType parseExtendedItemType(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        // Extended item types arrive as a NODEKIND token whose value is the keyword; any other
        // token gives null, meaning none of these extensions applies.
        if (tokenizer.currentToken == Token.NODEKIND && tokenizer.currentTokenValue.equals("type")) {
            parser.checkSyntaxExtensions("type alias");
            parser.nextToken();
            parser.expect(Token.NAME);
            // The alias name is parsed with an empty default namespace, matching how declarations
            // register it, so an unprefixed alias is in no namespace.
            StructuredQName typeAlias = parser.getQNameParser().parse(tokenizer.currentTokenValue, "");
            // Currently we only support named item types this way
            ItemType realType = parser.getStaticContext().resolveTypeAlias(typeAlias);
            // resolveTypeAlias gives null for a name that has no alias declared.
            if (realType == null) {
                parser.grumble("Named type(" + typeAlias.getDisplayName() + ") has not been defined");
            }
            parser.nextToken();
            parser.expect(Token.RPAR);
            parser.nextToken();
            return realType;
        } else if (tokenizer.currentToken == Token.NODEKIND && tokenizer.currentTokenValue.equals("tuple")) {
            return parseTupleType(parser);
        } else if (tokenizer.currentToken == Token.NODEKIND && tokenizer.currentTokenValue.equals("union")) {
            return parseUnionType(parser);
        } else {
            return null;
        }
    }

    /**
     * Parse a type pattern in a "case" branch of a typeswitch
     * @param parser the XPath or XQuery parser
     * @return the parsed pattern
     * @throws XPathException if parsing fails
     */

    @Override
    public Expression parseTypePattern(XPathParser parser) throws XPathException {
        ItemType type = parser.parseItemType();
        return new ItemTypePattern(type);
    }


    /**
     * Parse a tuple type: tuple(a as type, b, c, ...)
     * @param parser the XPath or XQuery parser
     * @return The item type representing the parsed tuple type
     * @throws XPathException if parsing fails
     */

    private ItemType parseTupleType(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        // Moves past "tuple(" so the current token is the first field name.
        parser.nextToken();
        List<String> fieldNames = new ArrayList<String>(6);
        List<SequenceType> fieldTypes = new ArrayList<SequenceType>(6);
        boolean extensible = false;
        while (true) {
            String name;
            if (tokenizer.currentToken == Token.NAME) {
                name = tokenizer.currentTokenValue;
                // Unquoted field names must be NCNames; a quoted string literal may hold any
                // string.
                if (!NameChecker.isValidNCName(name)) {
                    parser.grumble(Err.wrap(name) + " is not a valid NCName");
                }
            } else if (tokenizer.currentToken == Token.STRING_LITERAL) {
                name = tokenizer.currentTokenValue;
            } else {
                parser.grumble("Name of field in tuple must be either an NCName or a quoted string literal");
                // A placeholder name keeps fieldNames and fieldTypes the same length.
                name = "dummy";
            }
            if (fieldNames.contains(name)) {
                parser.grumble("Duplicate field name (" + name + ")");
                name = "dummy";
            }
            fieldNames.add(name);
            parser.nextToken();
            // A field without "as" allows any sequence.
            SequenceType arg = SequenceType.ANY_SEQUENCE;
            if (tokenizer.currentToken == Token.AS) {
                parser.nextToken();
                arg = parser.parseSequenceType();
            }
            fieldTypes.add(arg);
            if (tokenizer.currentToken == Token.RPAR) {
                break;
            } else if (tokenizer.currentToken == Token.COMMA) {
                parser.nextToken();
                // a trailing "*" makes the tuple type extensible
                if (tokenizer.currentToken == Token.STAR || tokenizer.currentToken == Token.MULT) {
                    extensible = true;
                    parser.nextToken();
                    // "*" must be the last entry; breaking leaves ")" current so the nextToken
                    // below consumes it.
                    parser.expect(Token.RPAR);
                    break;
                }
            } else {
                parser.grumble("Expected ',' or ')' after field in tuple type, found '" +
                                       Token.tokens[tokenizer.currentToken] + '\'');
            }
        }

        parser.nextToken();
        if (fieldNames.isEmpty()) {
            parser.grumble("Tuple type must contain at least one field");
            return null;
        }
        // For example tuple(a as xs:integer, b, *) gives names [a, b], types [xs:integer, item()*]
        // and extensible true.
        return new TupleItemType(fieldNames, fieldTypes, extensible);
    }

    /**
     * Parse the syntax extension union($type1, $type2, ...)
     *
     * @param parser the XPath or XQuery parser
     * @return an ItemType representing the union type
     * @throws XPathException if parsing fails
     */

    public ItemType parseUnionType(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        parser.nextToken();
        List<AtomicType> memberTypes = new ArrayList<AtomicType>(6);
        while (true) {
            parser.expect(Token.NAME);
            StructuredQName member = parser.getQNameParser().parse(
                    tokenizer.currentTokenValue, parser.getStaticContext().getDefaultElementNamespace());
            ItemType type = parser.getPlainType(member);
            if (type instanceof AtomicType) {
                memberTypes.add((AtomicType) type);
            } else if (type instanceof PlainType) {
                for (PlainType pt : ((UnionType) type).getPlainMemberTypes()) {
                    if (pt instanceof AtomicType) {
                        memberTypes.add((AtomicType) pt);
                    } else {
                        parser.grumble("Union type " + type + " has a non-atomic member type " + pt);
                    }
                }
            } else {
                parser.grumble("Type " + tokenizer.currentTokenValue + " exists, but is not atomic");
            }
            parser.nextToken();
            if (tokenizer.currentToken == Token.RPAR) {
                parser.nextToken();
                return new LocalUnionType(memberTypes);
            } else if (tokenizer.currentToken == Token.COMMA) {
                parser.nextToken();
                continue;
            }
            // The loop leaves only through the return above, once ")" closes the member list.
            parser.grumble("Expected ',' or ')' after member name in union type, found '" +
                                   Token.tokens[tokenizer.currentToken] + '\'');
        }
    }

    /**
     * Subclass of {@link ParserExtension.InlineFunctionDetails} to hold additional information for an underscore function
     * used as a partial function application.
     */

    public static class UnderscoreFunctionDetails extends ParserExtension.InlineFunctionDetails {
        // List of dummy parameters corresponding to the numbered parameter references of the inline function
        List<UserFunctionParameter> numberedParams = new ArrayList<UserFunctionParameter>();
    }


    /**
     * Parse a ".()" expression appearing where a primary expression is expected
     * @param parser the XPath or XQuery parser
     * @return an expression representing the parsed construct
     * @throws XPathException if parsing fails
     */

    @Override
    public Expression parseDotFunction(XPathParser parser) throws XPathException {
        parser.checkSyntaxExtensions("dot function");
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;

        InlineFunctionDetails details = new InlineFunctionDetails();
        // The range variables visible outside are saved so the body can capture them as outer
        // variables; they are restored after parsing.
        details.outerVariables = new Stack<LocalBinding>();
        for (LocalBinding lb : parser.getRangeVariables()) {
            details.outerVariables.push(lb);
        }
        details.outerVariablesUsed = new ArrayList<LocalBinding>(4);
        details.implicitParams = new ArrayList<LocalBinding>(4);

        inlineFunctionStack.push(details);
        // The body is parsed with an empty range-variable stack, so outer references are resolved
        // through the details pushed on inlineFunctionStack.
        parser.setRangeVariables(new Stack<LocalBinding>());

        parser.nextToken();

        List<UserFunctionParameter> params = new ArrayList<UserFunctionParameter>(1);
        SequenceType resultType = SequenceType.ANY_SEQUENCE;
        // The single parameter is named saxon:dot, lives in slot 0 and accepts exactly one item.
        StructuredQName argQName = new StructuredQName("saxon", NamespaceConstant.SAXON, "dot");
        UserFunctionParameter arg = new UserFunctionParameter();
        arg.setRequiredType(SequenceType.SINGLE_ITEM);
        arg.setVariableQName(argQName);
        arg.setSlotNumber(0);
        params.add(arg);

        Expression body = parser.parseExpression();

        parser.expect(Token.RCURLY);
        tokenizer.lookAhead();
        parser.nextToken();
        body.setRetainedStaticContext(parser.getStaticContext().makeRetainedStaticContext());

        LocalVariableReference ref = new LocalVariableReference(arg);
        // Wrapping the body in a for-each over the argument makes the argument the context item
        // inside the body.
        body = new ForEach(ref, body);


        Expression result = makeInlineFunctionValue(parser, AnnotationList.EMPTY, details, params, resultType, body);


        parser.setLocation(result, offset);
        // Restores the outer scope and pops the details, undoing the setup in reverse order.
        parser.setRangeVariables(details.outerVariables);
        inlineFunctionStack.pop();
        return result;
    }


    /**
     * Parse an underscore function (partial function application)
     * @param parser the XPath or XQuery parser
     * @return an expression representing the parsed construct
     * @throws XPathException if parsing fails
     */

    @Override
    public Expression parseUnderscoreFunction(XPathParser parser) throws XPathException {
        parser.checkSyntaxExtensions("underscore function");
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;

        UnderscoreFunctionDetails details = new UnderscoreFunctionDetails();
        details.outerVariables = new Stack<LocalBinding>();
        for (LocalBinding lb : parser.getRangeVariables()) {
            details.outerVariables.push(lb);
        }
        details.outerVariablesUsed = new ArrayList<LocalBinding>(4);
        details.implicitParams = new ArrayList<LocalBinding>(4);

        inlineFunctionStack.push(details);
        parser.setRangeVariables(new Stack<LocalBinding>());

        parser.nextToken();
        SequenceType resultType = SequenceType.ANY_SEQUENCE;

        Expression body = parser.parseExpression();

        parser.expect(Token.RCURLY);
        tokenizer.lookAhead();
        parser.nextToken();
        body.setRetainedStaticContext(parser.getStaticContext().makeRetainedStaticContext());

        // The parameter list is known only once the body is parsed, because each numbered
        // reference in the body extends numberedParams; arity is the highest number referenced.
        List<UserFunctionParameter> params = details.numberedParams;

        Expression result = makeInlineFunctionValue(parser, AnnotationList.EMPTY, details, params, resultType, body);


        parser.setLocation(result, offset);
        parser.setRangeVariables(details.outerVariables);
        inlineFunctionStack.pop();
        return result;
    }



    /**
     * Bind a reference to a numeric parameter inside an underscore function
     * @param parser the XPath or XQuery parser
     * @return an expression representing the parsed construct
     * @throws XPathException if parsing fails
     */

    @Override
    public Expression bindNumericParameterReference(XPathParser parser) throws XPathException {
        parser.checkSyntaxExtensions("underscore function");
        Tokenizer tokenizer = parser.getTokenizer();
        int n = -1;
        try {
            n = Integer.parseInt(tokenizer.currentTokenValue);
        } catch (NumberFormatException err) {
            parser.grumble("Numeric parameter reference must be an integer");
        }
        // n stays -1 when the value is not an integer, so this check catches that case too.
        if (n <= 0) {
            parser.grumble("Numeric parameter reference must be a positive integer");
        }

        // Only the innermost inline function counts; a numbered reference inside a nested ordinary
        // inline function is rejected.
        if (inlineFunctionStack.isEmpty() || !(inlineFunctionStack.peek() instanceof UnderscoreFunctionDetails)) {
            parser.grumble("Numeric parameter reference must be contained directly in an underscore function");
        }

        UnderscoreFunctionDetails fn = (UnderscoreFunctionDetails)inlineFunctionStack.peek();
        if (n > fn.numberedParams.size()) {
            // create additional parameters
            for (int k=fn.numberedParams.size(); k<n; k++) {
                UserFunctionParameter arg = new UserFunctionParameter();
                arg.setRequiredType(SequenceType.ANY_SEQUENCE);
                StructuredQName argQName = new StructuredQName(
                        "_", "http://ns.welromex.com/anonymous-type", "_" + (k + 1));
                arg.setVariableQName(argQName);
                arg.setSlotNumber(k);
                fn.numberedParams.add(arg);
            }
        }

        parser.nextToken();
        // Numbering is 1-based while the list is 0-based.
        return new LocalVariableReference(fn.numberedParams.get(n-1));

    }



    /**
     * In XQuery, check an external function declaration against the function of the same name
     * and arity that is available in the static context
     * 
     * @param parser the XPath or XQuery parser
     * @param func the declaration of the function being read
     * @throws XPathException if the function is not available, or if its declared types do not
     * match those of the actual function
     */
    @Override
    public void handleExternalFunctionDeclaration(XQueryParser parser, XQueryFunction func) throws XPathException {
        QueryModule queryModule = (QueryModule)parser.getStaticContext();
        SymbolicName.F fName = new SymbolicName.F(func.getFunctionName(), func.getNumberOfArguments());
        // Availability is tested by name and arity, so the declared arity must match the actual
        // function.
        if (!queryModule.getFunctionLibrary().isAvailable(fName)) {
            parser.grumble("External function " + fName + " is not available", "XPST0017");
        }
        Function ext = queryModule.getFunctionLibrary().getFunctionItem(fName, queryModule);
        if (ext == null) {
            parser.grumble("External function " + fName + " is not available", "XPST0017");
        } else {
            TypeHierarchy typeHierarchy = queryModule.getConfiguration().getTypeHierarchy();

            // Types must be identical under isSameType, not merely compatible subtypes.
            if (!ext.getFunctionItemType().getResultType().isSameType(func.getResultType(), typeHierarchy)) {
                parser.grumble("The declared return type of the external function (" +
                                       ext.getFunctionItemType().getResultType() +
                                       ") does not match the return type of the actual function (" + func.getResultType());
            }
            // The actual function's arity equals the declared one because the lookup used that
            // arity.
            for (int i=0; i<ext.getArity(); i++) {
                if (!ext.getFunctionItemType().getArgumentTypes()[i].isSameType(func.getArgumentTypes()[i], typeHierarchy)) {
                    parser.grumble("The declared type of argument " + i + " of the external function (" +
                                           ext.getFunctionItemType().getArgumentTypes()[i] +
                                           ") does not match the argument type of the actual function (" +
                                           func.getArgumentTypes()[i]);
                }
            }
        }
    }

    /**
     * Parses "for member $x in E, $y in F return R" into a chain of clauses, each clause's action
     * being the next clause and the last one's action being the return expression.
     */
    @Override
    protected Expression parseForMemberExpression(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        parser.checkSyntaxExtensions("'for member'");
        int clauses = 0;
        int operator = tokenizer.currentToken;
        ForMemberExpression first = null;
        ForMemberExpression previous = null;
        do {
            int offset = tokenizer.currentTokenStartOffset;
            parser.nextToken();  // swallow the "for member" or the comma
            parser.expect(Token.DOLLAR);
            parser.nextToken();
            parser.expect(Token.NAME);
            String var = tokenizer.currentTokenValue;
            clauses++;

            ForMemberExpression clause = new ForMemberExpression();
            parser.setLocation(clause, offset);
            clause.setVariableQName(parser.makeStructuredQName(var, ""));
            parser.nextToken();
            parser.expect(Token.IN); // check for 'in'
            parser.nextToken();

            clause.setSequence(parser.parseExprSingle());

            // Each variable is declared before the next clause is parsed, so later sequences and
            // the return expression can refer to it.
            parser.declareRangeVariable(clause);

            if (previous != null) {
                previous.setAction(clause);
            } else {
                first = clause;
            }
            previous = clause;
        } while (tokenizer.currentToken == Token.COMMA);

        parser.expect(Token.RETURN);
        parser.nextToken();
        Expression action = parser.parseExprSingle();

        previous.setAction(action);


        // One undeclare per declared clause restores the range-variable stack to its state on
        // entry.
        for (int i = 0; i < clauses; i++) {
            parser.undeclareRangeVariable();
        }
        return parser.makeTracer(first, first.getVariableQName());
    }

}
