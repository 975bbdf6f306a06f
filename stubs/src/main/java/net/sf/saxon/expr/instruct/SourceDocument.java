// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;


/** xsl:source-document. */
public abstract class SourceDocument extends Instruction {

}
