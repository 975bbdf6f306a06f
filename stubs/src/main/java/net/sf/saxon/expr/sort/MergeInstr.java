// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import java.util.Set;

/** xsl:merge. */
public abstract class MergeInstr extends Instruction {

    /** One xsl:merge-source: where its input comes from and how it is read. */
    public static class MergeSource {
        private Expression forEachItem;
        private Expression forEachSource;
        private Expression rowSelect;
        public String baseURI;
        public Location location;
        public int validation;
        public SchemaType schemaType;
        public boolean streamable;
        public Set<? extends Accumulator> accumulators;
        public Object invertedAction;

        public MergeSource(Expression forEachItem, Expression forEachSource, Expression rowSelect) {
            this.forEachItem = forEachItem;
            this.forEachSource = forEachSource;
            this.rowSelect = rowSelect;
        }

        public Expression getForEachItem() {
            return forEachItem;
        }

        public Expression getForEachSource() {
            return forEachSource;
        }

        public Expression getRowSelect() {
            return rowSelect;
        }

        public void setRowSelect(Expression rowSelect) {
            this.rowSelect = rowSelect;
        }
    }

    /** Maps each item of a merge source to the item together with its merge keys. */
    public static class MergeKeyMappingFunction implements ContextMappingFunction {
        private final XPathContext baseContext;
        private final MergeSource ms;

        public MergeKeyMappingFunction(XPathContext baseContext, MergeSource ms) {
            this.baseContext = baseContext;
            this.ms = ms;
        }

        /** Computing merge keys is not in the stand-in. */
        @Override
        public SequenceIterator map(XPathContext context) throws XPathException {
            // Saxon's version yields each item paired with its merge-key values instead.
            throw new UnsupportedOperationException("not in the stand-in");
        }
    }

    private final MergeSource[] mergeSources;

    protected MergeInstr(MergeSource[] mergeSources) {
        this.mergeSources = mergeSources;
    }

    public MergeSource[] getMergeSources() {
        return mergeSources;
    }

    @Override
    public String getStreamerName() {
        return "MergeInstr";
    }
}
