// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.EvaluationMode;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/** A way of evaluating an expression to a value (eagerly, lazily, ...). */
public abstract class Evaluator {

    /** Evaluates the expression in full, straight away. */
    public static final Evaluator EAGER_SEQUENCE = new Evaluator() {
        @Override
        public Sequence evaluate(Expression expr, XPathContext context) throws XPathException {
            return expr.iterate(context).materialize();
        }

        @Override
        public EvaluationMode getEvaluationMode() {
            return EvaluationMode.ITERATE_AND_MATERIALIZE;
        }
    };

    public abstract Sequence evaluate(Expression expr, XPathContext context) throws XPathException;

    public abstract EvaluationMode getEvaluationMode();
}
