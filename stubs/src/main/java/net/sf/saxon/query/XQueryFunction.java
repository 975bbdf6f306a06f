// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

import java.util.ArrayList;
import java.util.List;

// A function declared in a query module (before it is compiled to a UserFunction).
public class XQueryFunction {

    private StructuredQName functionName;
    private final List<UserFunctionParameter> arguments = new ArrayList<>();
    private SequenceType resultType;

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public int getNumberOfArguments() {
        return arguments.size();
    }

    public SequenceType[] getArgumentTypes() {
        SequenceType[] types = new SequenceType[arguments.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = arguments.get(i).getRequiredType();
        }
        return types;
    }

    public SequenceType getResultType() {
        return resultType;
    }

}
