// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

// A user-defined data element at the top level of a stylesheet (and its descendants): kept as
// data, not compiled.
public class DataElement extends StyleElement {
}
