/*
 * Replaces each regex match in the input string with the string returned by a function item called
 * on the matched text. The flags argument is optional, and a regex that can match the empty string
 * is rejected.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.RegexFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class ReplaceWith extends RegexFunction {

    @Override
    protected boolean allowRegexMatchingEmptyString() {
        return false;
    }

    @Override
    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue arg0 = (StringValue)arguments[0].head();
        // An empty input sequence is treated as the empty string.
        CharSequence input = (arg0==null ? "" : arg0.getStringValueCS());
        // With three arguments, a fourth empty flags string is appended, so getRegularExpression
        // always finds the flags position filled.
        if(arguments.length == 3) {
            // supply an empty flags argument
            Sequence[] extra = new Sequence[4];
            System.arraycopy(arguments, 0, extra, 0, 3);
            extra[3] = new StringValue("");
            arguments = extra;
        }
        Function arg2 = (Function)arguments[2].head();
        // Each match is passed as a single string argument, and only the first item of the
        // function's result is used as the replacement.
        java.util.function.Function<CharSequence,CharSequence> fn = in -> {
            try {
                Sequence result = arg2.call(context, new Sequence[]{new StringValue(in)});
                return result.head().getStringValueCS();
            } catch (XPathException e) {
                throw new AssertionError(e);
            }
        };
        // The regex is compiled from the possibly padded array, so this step must come after the
        // flags are filled in.
        RegularExpression re = getRegularExpression(arguments);
        CharSequence res = re.replaceWith(input, fn);
        return StringValue.makeStringValue(res);
    }
}
