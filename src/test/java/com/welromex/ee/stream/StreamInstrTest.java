package com.welromex.ee.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class StreamInstrTest {

    private static void setContext(Expression exp, RetainedStaticContext rsc) {
        exp.setRetainedStaticContext(rsc);
        for (Operand o : exp.operands()) {
            setContext(o.getChildExpression(), rsc);
        }
    }

    @Test
    void streamedCountOfChildElements() throws XPathException {
        Configuration config = new Configuration();
        RetainedStaticContext rsc = new RetainedStaticContext(config, null, null, null, null, false);
        Expression path = new SlashExpression(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT),
                new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT));
        StreamInstr instr = new StreamInstr(Literal.makeLiteral(new StringValue("in.xml")),
                SystemFunction.makeCall("count", rsc, path), new ParseOptions());
        setContext(instr, rsc);
        // the analysis that checkStreamability makes once streaming is licensed
        Streamability.getStreamability(instr.getBody(),
                new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING), new ArrayList<>());

        Controller controller = new Controller(config);
        controller.setStandardURIResolver((href, base) -> new StreamSource(new StringReader("<r><a/>t<b><c/></b><a/></r>")));
        XPathContextMajor context = new XPathContextMajor(controller);
        SequenceCollector result = new SequenceCollector(controller.makePipelineConfiguration());
        instr.processLeavingTail(new ComplexContentOutputter(result), context);

        assertEquals("3", result.getFirstItem().getStringValue());
    }

    @Test
    void closingThePulledIteratorEndsThePush() throws Exception {
        CountDownLatch pushEnded = new CountDownLatch(1);
        PushToPull.Pusher pusher = (output, context) -> {
            try {
                for (int i = 0; i < 100; i++) {
                    output.append(new StringValue("item" + i));
                }
            } finally {
                pushEnded.countDown();
            }
        };
        SequenceIterator iter = new PushToPull(pusher, new XPathContextMajor(new Controller(new Configuration()))).getIterator();
        assertEquals("item0", iter.next().getStringValue());
        iter.close();
        assertTrue(pushEnded.await(10, TimeUnit.SECONDS));
    }
}
