// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.SchemaType;

/** xsl:copy: a shallow copy of the context item, with the given content. */
public abstract class Copy extends ElementCreator {

    protected Copy(Expression content, int validation, SchemaType schemaType) {
        super(content, validation, schemaType);
    }
}
