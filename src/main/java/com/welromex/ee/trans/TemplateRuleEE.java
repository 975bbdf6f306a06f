package com.welromex.ee.trans;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import java.util.List;

import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.pattern.AnyNodeTest;

/**
 * The compiled form of a template rule under an EnterpriseConfiguration. Besides the body, it can
 * say whether the body is in fact streamable and hold the inverted form of the body that is
 * evaluated as a streamed document is read.
 */

public class TemplateRuleEE extends TemplateRule {

    private ComponentInversion inversion;

    public TemplateRuleEE() {
    }

    /**
     * Test whether the body of the template satisfies the streamability rules: with a streamed
     * node as the context item (striding posture), the body must be grounded and must not be
     * free-ranging
     *
     * @param reasons a list to which the reasons why the template is not streamable are added
     * @return true if the template is streamable
     */

    public boolean isActuallyStreamable(List<String> reasons) {
        // The context item is any node, never absent, and striding: the posture that a streamable
        // template rule receives.
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(AnyNodeTest.getInstance(), false, Posture.STRIDING);
        PostureAndSweep ps = Streamability.getStreamability(getBody(), info, reasons);
        // Reasons from getStreamability stay in the list. The checks stop at the first failure, so
        // at most one reason is added here.
        if (ps.getPosture() != Posture.GROUNDED) {
            reasons.add("The result of the template rule is not grounded (its posture is " + ps.getPosture() + ")");
            return false;
        }
        if (ps.getSweep() == Sweep.FREE_RANGING) {
            reasons.add("The body of the template rule is free-ranging");
            return false;
        }
        return true;
    }

    /**
     * Get the inverted form of the body, making it on first use
     *
     * @return the inversion of the template body
     */

    public synchronized ComponentInversion getInversion() {
        // The method is synchronized, so concurrent first calls build only one inversion. It is
        // built from the body at the first call, and later changes to the body are not reflected.
        if (inversion == null) {
            inversion = new ComponentInversion(getBody(), getStackFrameMap());
        }
        return inversion;
    }
}
