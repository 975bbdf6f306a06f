package com.welromex.expr;

import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * XQuery parser extension adding type alias declarations and the XQuery 3.1 list of reserved
 * namespaces.
 */
public class XQueryParserExtensionPE extends SaxonSyntaxExtension {

    /**
     * Check if use of a given namespace is reserved in the XQuery language.
     *
     * @param uri a namespace URI
     * @return true if uri is a reserved namespace URI.
     */

    protected boolean isReservedInQuery(String uri) {
        return NamespaceConstant.isReservedInQuery31(uri);
    }

    /**
     * Parse a type alias declaration (Saxon syntax extension)
     * declare type a = b
     *
     * @param parser the XPath or XQuery parser
     */

    @Override
    public void parseTypeAliasDeclaration(XQueryParser parser) throws XPathException {
        parser.nextToken();
        parser.expect(Token.NAME);
        // The alias name uses an empty default namespace, as type(...) references do when they are
        // resolved.
        StructuredQName typeName = parser.makeStructuredQName(parser.getTokenizer().currentTokenValue, "");
        parser.nextToken();
        parser.expect(Token.EQUALS);
        parser.nextToken();
        ItemType typeDef = parser.parseItemType();
        // The alias is registered only when this declaration is reached, in the alias manager
        // obtained from the package data.
        parser.getStaticContext().getPackageData().obtainTypeAliasManager().registerTypeAlias(typeName, typeDef);
    }

}
