// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;

public interface Function extends Item {

    int getArity();

    Sequence call(XPathContext context, Sequence[] args) throws XPathException;

    default StructuredQName getFunctionName() {
        return null;
    }

    /**
     * Throws in this stub; in Saxon every function item reports its item type.
     */
    default FunctionItemType getFunctionItemType() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    default AnnotationList getAnnotations() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    default AtomicSequence atomize() throws XPathException {
        throw new XPathException("Cannot atomize a function item", "FOTY0013");
    }

    @Override
    default String getStringValue() {
        throw new UnsupportedOperationException("A function item has no string value");
    }

    @Override
    default CharSequence getStringValueCS() {
        return getStringValue();
    }
}
