// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

// An expression that evaluates an action once for each item selected by another expression,
// with that item as the context item.
public interface ContextSwitchingExpression {

    Expression getSelectExpression();

    Expression getActionExpression();
}
