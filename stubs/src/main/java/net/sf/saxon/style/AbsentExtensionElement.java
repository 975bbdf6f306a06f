// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

// An element in an extension namespace for which no implementation is available: it is an
// error only if it is instantiated (its fallback children are not compiled in the stand-in).
public class AbsentExtensionElement extends StyleElement {

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        throw new XPathException("Unknown extension instruction " + getDisplayName(), "XTDE1450");
    }
}
