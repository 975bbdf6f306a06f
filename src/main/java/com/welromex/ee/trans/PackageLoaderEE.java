package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.trans.PackageLoaderPE;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * The PackageLoaderEE loads exported (SEF) packages under an EnterpriseConfiguration. In addition
 * to what the professional edition loads, it rebuilds the switch expressions that the enterprise
 * optimizer generates.
 */

public class PackageLoaderEE extends PackageLoaderPE {

    static {
        // A switch has the subject with role "value", one "case" element per key holding the key
        // (an atomic value) followed by its action, and the default action with role "default".
        eMap.put("switch", (ExpressionLoader) (loader, element) -> {
            SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
            String coll = element.getAttributeValue("", "coll");
            // With no coll attribute, keys are compared by Unicode codepoint.
            info.collation = coll == null ? CodepointCollator.getInstance() : loader.getConfiguration().getCollation(coll);
            info.commonlhs = loader.getExpressionWithRole(element, "value");
            info.defaultAction = loader.getExpressionWithRole(element, "default");
            // Only child elements named case in the export namespace are read as cases; any other
            // child is not read by this loop.
            NameTest caseTest = new NameTest(Type.ELEMENT, "http://ns.welromex.com/xslt/export", "case",
                                             loader.getConfiguration().getNamePool());
            for (NodeInfo caseElement : element.children(caseTest)) {
                Expression key = loader.getFirstChildExpression(caseElement);
                // A key must be a literal holding one atomic value. A computed key, or a literal
                // that is not atomic, fails the load.
                if (!(key instanceof Literal && ((Literal) key).getValue() instanceof AtomicValue)) {
                    throw new XPathException("The key of a switch case must be an atomic value");
                }
                // Values and actions are appended in pairs, so entry i of one belongs to entry i
                // of the other.
                info.values.add((AtomicValue) ((Literal) key).getValue());
                info.actions.add(loader.getSecondChildExpression(caseElement));
            }
            // Keys that cannot be indexed fail the load here, rather than building a switch
            // without an index.
            if (!info.makeIndex()) {
                throw new XPathException("The keys of a switch expression cannot be indexed");
            }
            return new SwitchExpression(info);
        });
    }

    public PackageLoaderEE(EnterpriseConfiguration config) {
        super(config);
    }
}
