// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

// The pending update list of XQuery Update: the updates collected by updating expressions,
// applied together at the end of a snapshot. The implementation is provided by the
// configuration (newPendingUpdateList).
public interface PendingUpdateList {
}
