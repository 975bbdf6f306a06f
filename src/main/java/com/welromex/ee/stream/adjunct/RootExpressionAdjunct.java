package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * Streaming support for the root expression "/": the root of a streamed node is its document
 * node, which is an ancestor and so is still available: the expression is climbing and
 * motionless. It is evaluated against the fleeting context node without any watch.
 */
public class RootExpressionAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return rootOfPosture(contextInfo.getContextItemPosture(), reasons);
    }

    /**
     * The streamability of the root of a node whose posture is given
     *
     * @param posture the posture of the node
     * @param reasons reasons for non-streamability are added here, if not null
     * @return the posture and sweep of the root
     */
    static PostureAndSweep rootOfPosture(Posture posture, List<String> reasons) {
        // A grounded node has a grounded root, and a roaming node's root cannot be streamed. Every
        // other posture gives climbing, because the document node stays available as an ancestor.
        if (posture == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        } else if (posture == Posture.ROAMING) {
            if (reasons != null) {
                reasons.add("The root of a node with roaming posture cannot be streamed");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return PostureAndSweep.CLIMBING_AND_MOTIONLESS;
    }

    /**
     * As a selection in a stream, "/" matches the document node.
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // The pattern matches any document node in the stream.
        return new NodeTestPattern(NodeKindTest.DOCUMENT);
    }
}
