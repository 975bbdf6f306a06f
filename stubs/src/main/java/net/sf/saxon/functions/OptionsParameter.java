// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// The declared options of an options-map argument: names, required types, defaults.
public class OptionsParameter {

    private final Map<String, SequenceType> allowedOptions = new LinkedHashMap<>();
    private final Map<String, Sequence> defaultValues = new HashMap<>();
    private final Set<String> requiredOptions = new HashSet<>();
    private String errorCodeForAbsentValue = "SXJE9999";
    private boolean allowCastFromString = false;

    public void addAllowedOption(String name, SequenceType type) {
        allowedOptions.put(name, type);
    }

    public void addAllowedOption(String name, SequenceType type, Sequence defaultValue) {
        allowedOptions.put(name, type);
        defaultValues.put(name, defaultValue);
    }

    public void addRequiredOption(String name, SequenceType type) {
        allowedOptions.put(name, type);
        requiredOptions.add(name);
    }

    public void setErrorCodeForAbsentValue(String code) {
        errorCodeForAbsentValue = code;
    }

    // Says whether a string may be given for an option of another atomic type (the cast itself
    // is not done in the stand-in).
    public void setAllowCastFromString(boolean allow) {
        allowCastFromString = allow;
    }

    // The value of each declared option: the supplied one, else its default; a missing required
    // option is an error. Values are not type-checked in the stand-in.
    public Map<String, Sequence> processSuppliedOptions(MapItem supplied, XPathContext context) throws XPathException {
        Map<String, Sequence> result = new HashMap<>();
        for (String name : allowedOptions.keySet()) {
            Sequence value = supplied == null ? null : supplied.get(new StringValue(name));
            if (value != null) {
                result.put(name, value.materialize());
            } else if (requiredOptions.contains(name)) {
                throw new XPathException("No value supplied for required option: " + name, errorCodeForAbsentValue);
            } else if (defaultValues.containsKey(name)) {
                result.put(name, defaultValues.get(name));
            }
        }
        return result;
    }
}
