// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

// Something that holds an expression: an operand, or a declaration such as a template rule.
public interface ExpressionOwner {
}
