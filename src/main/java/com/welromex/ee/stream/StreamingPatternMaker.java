package com.welromex.ee.stream;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;

/**
 * Converts a streamable selection expression (such as a path made of downward axis steps) into
 * the pattern that a watch uses to recognise the selected nodes as the streamed input goes past.
 */
public class StreamingPatternMaker {

    /**
     * Make a streaming pattern from an expression
     *
     * @param exp               the selection expression
     * @param config            the configuration
     * @param reasonsForFailure a list to which the reason is added if no pattern can be made; may
     *                          be null
     * @return the pattern, matching the nodes that the expression selects relative to the anchor
     * node, or null if the expression cannot be expressed as a pattern
     */
    public static Pattern makeStreamingPattern(Expression exp, Configuration config, List<String> reasonsForFailure) {
        // A null pattern means the expression has no pattern form.
        Pattern pattern = Streamability.toStreamingPattern(exp, config);
        // The reason is recorded only when the caller supplies a list. Callers that pass null must
        // test the result for null themselves.
        if (pattern == null && reasonsForFailure != null) {
            reasonsForFailure.add("The expression {" + exp.toShortString() + "} cannot be converted to a streaming pattern");
        }
        return pattern;
    }
}
