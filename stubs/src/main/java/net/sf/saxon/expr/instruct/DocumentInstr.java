// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.SchemaType;

/** xsl:document and document{}: creates a document node. */
public abstract class DocumentInstr extends ParentNodeConstructor {

    protected DocumentInstr(Expression content, int validation, SchemaType schemaType) {
        super(content, validation, schemaType);
    }

    /** True if the content is text only, so the document is a single text node. */
    public abstract boolean isTextOnly();

    /** The text of a document whose content is a fixed string, or null. */
    public abstract CharSequence getConstantText();

    @Override
    public String getStreamerName() {
        return "DocumentInstr";
    }
}
