package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Represents the pattern facet: the lexical form of a value must match a regular expression.
 * Several pattern facets in the same derivation step are alternatives: they are merged into one
 * facet whose branches are tried in turn.
 */

public class PatternFacet extends Facet {

    private final Configuration config;
    /**
     * Each branch is the regex of one pattern facet, and several branches act as alternatives;
     * every change to the branches or the flags clears the compiled regex so it is rebuilt on next
     * use.
     */
    private final List<String> branches = new ArrayList<>(2);
    private String flags = "";
    private boolean doNotMerge = false;
    private RegularExpression regex;

    public PatternFacet(Configuration config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "pattern";
    }

    /**
     * Set the regular expression
     * @param value the regular expression as written in the schema
     */

    public void setValue(String value) {
        // This replaces any merged branches, so calling it after addBranch discards them.
        branches.clear();
        branches.add(value);
        regex = null;
    }

    /**
     * Get the regular expression. If the facet has several branches, they are combined as
     * alternatives.
     * @return the regular expression
     */

    @Override
    public String getValue() {
        // A single branch is returned unwrapped; with several, each is parenthesized so that an
        // alternation inside one branch cannot merge into the next: "a" and "b|c" give
        // "(a)|(b|c)".
        if (branches.size() == 1) {
            return branches.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String b : branches) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append('(').append(b).append(')');
        }
        return sb.toString();
    }

    /**
     * Add an alternative regular expression, coming from another pattern facet in the same
     * derivation step
     * @param pattern the alternative regular expression
     */

    public void addBranch(String pattern) {
        branches.add(pattern);
        regex = null;
    }

    /**
     * Set the regular expression flags (a Saxon extension: saxon:flags)
     * @param flags the flags, as for the XPath matches() function
     */

    public void setFlags(String flags) {
        this.flags = flags;
        regex = null;
    }

    public String getFlags() {
        return flags;
    }

    /**
     * Say that this facet is not to be merged with other pattern facets of the same type (as is
     * the case when the type is loaded from a schema model, where merging has already been done)
     * @param doNotMerge true if the facet is not to be merged
     */

    public void setDoNotMerge(boolean doNotMerge) {
        this.doNotMerge = doNotMerge;
    }

    public boolean isDoNotMerge() {
        return doNotMerge;
    }

    /**
     * Compile the regular expression
     * @param warnings a list to which any warnings are added; may be null
     * @throws SchemaException if the regular expression is invalid
     */

    public void compile(List<String> warnings) throws SchemaException {
        try {
            // Compiled with XSD 1.1 regex syntax from the combined value and the current flags.
            regex = config.compileRegularExpression(getValue(), flags, "XSD11", warnings);
        } catch (XPathException e) {
            throw new SchemaException("Invalid regular expression " + Err.wrap(getValue(), Err.VALUE) + ": " + e.getMessage());
        }
    }

    private RegularExpression getRegularExpression() {
        // Compiled lazily on first use; an invalid regex then surfaces as IllegalStateException,
        // because the test methods cannot throw SchemaException.
        if (regex == null) {
            try {
                compile(null);
            } catch (SchemaException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
        return regex;
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return getRegularExpression().matches(value.getStringValueCS());
    }

    @Override
    public boolean testListValue(AtomicSequence value) {
        // A list value is matched as a whole, by its string value, not item by item.
        return getRegularExpression().matches(value.getStringValueCS());
    }

    @Override
    public Function getFacetAsFunctionItem() {
        // The same property protocol as other facets, plus "flags"; an unknown name gives an empty
        // sequence.
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    return new StringValue(getValue());
                case "flags":
                    return new StringValue(flags);
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
