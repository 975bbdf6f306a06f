package com.welromex.functions.extfn;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.StringValue;

/**
 * Function set for the EXPath file namespace, providing file:base-dir
 */
public class EXPathFileFunctionSet extends BuiltInFunctionSet {

    /**
     * Created eagerly when the class loads and shared by all callers.
     */
    private static EXPathFileFunctionSet THE_INSTANCE = new EXPathFileFunctionSet();

    /**
     * Get the single instance of this function library
     *
     * @return the singleton instance
     */

    public static EXPathFileFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private EXPathFileFunctionSet() {
        init();
    }

    private void init() {
        // Registers base-dir with arity 0.
        register("base-dir", 0, BaseDir.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0);
    }

    /**
     * Get the namespace to which the functions are defined
     *
     * @return the EXPath file namespace
     */

    @Override
    public String getNamespace() {
        return "http://expath.org/ns/file";
    }

    /**
     * Get the conventional prefix for functions in this library. This is purely a default; the
     * prefix is not part of the definition of the function library. Returns "file" (which in most
     * instances is the correct conventional default)
     */

    @Override
    public String getConventionalPrefix() {
        return "file";
    }

    /**
     * Implementation of file:base-dir#0
     */

    public static class BaseDir extends SystemFunction {

        @Override
        public Expression makeFunctionCall(Expression... arguments) {
            // A relocatable package may be deployed under another base URI, so the value is
            // computed at run time. Otherwise it is folded into a literal at compile time.
            if (getRetainedStaticContext().getPackageData().isRelocatable()) {
                return super.makeFunctionCall(arguments);
            } else {
                try {
                    // The result is fixed when the call is compiled, because the static base URI
                    // cannot change after that.
                    return Literal.makeLiteral(makeResult(getStaticBaseUriString()));
                } catch (XPathException e) {
                    // A failure here becomes an ErrorExpression, so the error is raised only if
                    // the call is actually evaluated.
                    return new ErrorExpression(new XmlProcessingException(e));
                }
            }
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            return makeResult(getStaticBaseUriString());
        }

        private static ZeroOrOne<StringValue> makeResult(String baseURI) throws XPathException {
            // No static base URI means an empty result, not an error.
            if (baseURI == null) {
                return ZeroOrOne.empty();
            }
            String parent = EXPathFile._parent(baseURI);
            // A base URI with no parent directory also gives an empty result.
            if (parent == null) {
                return ZeroOrOne.empty();
            }
            return new ZeroOrOne<>(StringValue.makeStringValue(parent));
        }
    }


}
