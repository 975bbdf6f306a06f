// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

/** Marks an instruction that chooses one of several actions. */
public interface ConditionalInstruction {
}
