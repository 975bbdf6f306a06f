// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;

public class ValidationParams extends HashMap<StructuredQName, Sequence> {

    public static void setValidationParams(Map<StructuredQName, XPathVariable> declaredParams,
                                           ValidationParams actualParams, XPathDynamicContext context)
            throws XPathException {
        for (Map.Entry<StructuredQName, XPathVariable> e : declaredParams.entrySet()) {
            Sequence value = actualParams == null ? null : actualParams.get(e.getKey());
            if (value != null) {
                context.setVariable(e.getValue(), value);
            }
        }
    }
}
