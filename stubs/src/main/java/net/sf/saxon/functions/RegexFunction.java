// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;

import java.util.ArrayList;

// A function taking a regular expression: the pattern is argument 1 and the flags, if any, the
// last of four arguments.
public abstract class RegexFunction extends SystemFunction {

    // False for functions where a regex that matches "" is an error (FORX0003).
    protected abstract boolean allowRegexMatchingEmptyString();

    protected RegularExpression getRegularExpression(Sequence[] args) throws XPathException {
        Item pattern = args[1].head();
        // Flags of a three-argument fn:matches are ignored here, but Saxon applies them.
        String flags = args.length > 3 && args[3].head() != null ? args[3].head().getStringValue() : "";
        RegularExpression re = getRetainedStaticContext().getConfiguration().compileRegularExpression(
                pattern == null ? "" : pattern.getStringValue(), flags, "XP31", new ArrayList<>());
        if (!allowRegexMatchingEmptyString() && re.matches("")) {
            throw new XPathException("The regular expression must not be one that matches a zero-length string", "FORX0003");
        }
        return re;
    }
}
