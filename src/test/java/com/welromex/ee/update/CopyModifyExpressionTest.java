package com.welromex.ee.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class CopyModifyExpressionTest {

    private final Configuration config = new Configuration();

    /**
     * A linked tree is built because update primitives work on mutable nodes.
     */
    private NodeInfo parse(String xml) throws XPathException {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(new PipelineConfiguration(config));
        Sender.send(new StreamSource(new StringReader(xml)), builder, new ParseOptions());
        return builder.getCurrentRoot();
    }

    /**
     * Builds a path of child steps. With no names it returns null.
     */
    private Expression path(String... names) {
        Expression e = null;
        for (String name : names) {
            Expression step = new AxisExpression(AxisInfo.CHILD, new NameTest(Type.ELEMENT, "", name, config.getNamePool()));
            e = e == null ? step : new SlashExpression(e, step);
        }
        return e;
    }

    private static String names(NodeInfo doc) {
        StringBuilder sb = new StringBuilder();
        // Takes the first child of the document node, so the document must have an element child.
        for (NodeInfo n : doc.iterateAxis(AxisInfo.CHILD, x -> true).next().children(x -> true)) {
            sb.append(n.getDisplayName()).append('=').append(n.getStringValue()).append(';');
        }
        return sb.toString();
    }

    @Test
    void modifyUpdatesACopyAndLeavesTheOriginal() throws XPathException {
        NodeInfo doc = parse("<doc><a>old</a><b/><c/></doc>");
        NodeInfo extra = parse("<d/>").iterateAxis(AxisInfo.CHILD, n -> true).next();
        // All four updates go into one pending list and are applied together. Every path starts
        // from the copied document.
        Expression action = new Block(new Expression[]{
                new ReplaceValueExpression(path("doc", "a"), Literal.makeLiteral(new StringValue("new"))),
                new RenameExpression(path("doc", "b"), Literal.makeLiteral(new StringValue("bb")), null, ""),
                new InsertExpression(Literal.makeLiteral(extra), path("doc"), 117, 3, true, true),
                new DeleteExpression(path("doc", "c"))});
        // the tree that the modify instruction compiles to
        CopyOf copy = new CopyOf(Literal.makeLiteral(doc), true, 4, null, false);
        // Marks the copy as the target of the updates, so the action changes the copy and not doc.
        copy.setCopyForUpdate(true);
        // The for-each binds the copy as the context item for the modify action.
        ForEach modify = new ForEach(copy, new CopyModifyExpression(action, new ContextItemExpression(), 4));

        NodeInfo result = (NodeInfo) modify.iterate(new XPathContextMajor(new Controller(config))).next();
        // a gets its new value, b is renamed to bb, c is deleted and d is inserted last.
        assertEquals("a=new;bb=;d=;", names(result));
        // The original document must be unchanged.
        assertEquals("a=old;b=;c=;", names(doc));
    }
}
