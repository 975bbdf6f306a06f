// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

import java.util.Objects;

/** The name of a component: its kind (as a name code) and its name, and for functions its arity. */
public class SymbolicName {

    // the name code of xsl:function
    private static final int FUNCTION = 158;

    private final int kind;
    private final StructuredQName name;

    public SymbolicName(int kind, StructuredQName name) {
        this.kind = kind;
        this.name = name;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SymbolicName && obj.getClass() == getClass()
                && ((SymbolicName) obj).kind == kind && ((SymbolicName) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return kind ^ name.hashCode();
    }

    @Override
    public String toString() {
        return name.getEQName();
    }

    /** The symbolic name of a function: its name and arity. */
    public static class F extends SymbolicName {

        private final int arity;

        public F(StructuredQName name, int arity) {
            super(FUNCTION, name);
            this.arity = arity;
        }

        public int getArity() {
            return arity;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && ((F) obj).arity == arity;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), arity);
        }

        @Override
        public String toString() {
            return super.toString() + "#" + arity;
        }
    }
}
