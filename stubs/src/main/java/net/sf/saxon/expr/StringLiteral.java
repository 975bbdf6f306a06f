// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.value.StringValue;

// A literal whose value is a single string.
public class StringLiteral extends Literal {

    public StringLiteral(String value) {
        super(new StringValue(value));
    }

    public String getStringValue() {
        return ((StringValue) getValue()).getStringValue();
    }
}
