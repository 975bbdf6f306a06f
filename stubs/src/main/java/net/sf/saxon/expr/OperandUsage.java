// Stand-in for the engine's enum of this name: only the members this project uses.
package net.sf.saxon.expr;

public enum OperandUsage {
    ABSORPTION, INSPECTION, TRANSMISSION, NAVIGATION
}
