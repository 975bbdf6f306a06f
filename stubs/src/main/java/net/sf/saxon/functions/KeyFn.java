// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;

// fn:key (XSLT).
public class KeyFn extends SystemFunction {

    private KeyManager keyManager;
    private KeyDefinitionSet staticKeySet;

    // Makes a call key(name, value, doc) bound to an already-known key definition.
    public static Expression internalKeyCall(KeyManager keyManager, KeyDefinitionSet keySet, String name,
                                             Expression value, Expression doc, RetainedStaticContext rsc) {
        KeyFn fn;
        try {
            fn = (KeyFn) XSLT30FunctionSet.getInstance().makeFunction("key", 3);
        } catch (XPathException e) {
            throw new IllegalStateException(e);
        }
        fn.keyManager = keyManager;
        fn.staticKeySet = keySet;
        fn.setRetainedStaticContext(rsc);
        Expression call = fn.makeFunctionCall(new StringLiteral(name), value, doc);
        call.setRetainedStaticContext(rsc);
        return call;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Throws in this stub, unlike Saxon, which returns the nodes matched by the named key.
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
