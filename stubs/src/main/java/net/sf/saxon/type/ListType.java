// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

public interface ListType extends SimpleType {

    SimpleType getItemType() throws MissingComponentException;
}
