// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;


/** xsl:fork: several actions applied to the same input. */
public abstract class Fork extends Instruction {

    @Override
    public String getStreamerName() {
        return "Fork";
    }
}
