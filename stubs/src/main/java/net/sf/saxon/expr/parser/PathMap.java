// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.pattern.NodeTest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** A map of the paths through source documents that an expression can follow. */
public class PathMap {

    public static class PathMapNode {
        private boolean unknownDependencies = false;
        protected final List<PathMapArc> arcs = new ArrayList<>();
        protected boolean returnable = false;
        protected boolean atomized = false;

        /** The arcs leading from this node to the nodes reached by one step of a path. */
        public PathMapArc[] getArcs() {
            return arcs.toArray(new PathMapArc[0]);
        }

        /** True if nodes reached here may be returned in the result (so their subtrees are needed). */
        public boolean isReturnable() {
            return returnable;
        }

        /** True if nodes reached here are atomized (so their subtrees are needed). */
        public boolean isAtomized() {
            return atomized;
        }

        public void setHasUnknownDependencies() {
            unknownDependencies = true;
        }

        public boolean hasUnknownDependencies() {
            return unknownDependencies;
        }
    }

    /** One step of a path: an axis and a node test, leading to a target node of the map. */
    public static class PathMapArc {
        private final int axis;
        private final NodeTest test;
        private final PathMapNode target;

        public PathMapArc(int axis, NodeTest test, PathMapNode target) {
            this.axis = axis;
            this.test = test;
            this.target = target;
        }

        public int getAxis() {
            return axis;
        }

        public NodeTest getNodeTest() {
            return test;
        }

        public PathMapNode getTarget() {
            return target;
        }
    }

    public static class PathMapRoot extends PathMapNode {
        private final Expression rootExpression;

        public PathMapRoot(Expression root) {
            this.rootExpression = root;
        }

        public Expression getRootExpression() {
            return rootExpression;
        }
    }

    public static class PathMapNodeSet extends HashSet<PathMapNode> {
        public PathMapNodeSet() {
        }

        public PathMapNodeSet(PathMapNode singleton) {
            add(singleton);
        }

        public void setHasUnknownDependencies() {
            for (PathMapNode node : this) {
                node.setHasUnknownDependencies();
            }
        }
    }

    private final List<PathMapRoot> roots = new ArrayList<>();

    /** Builds the map: each expression of the tree adds the paths it follows. */
    public PathMap(Expression exp) {
        // The node set that addToPathMap returns is dropped here, unlike the engine, which marks
        // those final nodes returnable; this constructor marks none.
        exp.addToPathMap(this, null);
    }

    /** The root for the context document, or null if the expression does not start there. */
    public PathMapRoot getContextDocumentRoot() {
        // Nothing in this stub adds to roots, so this loop finds nothing and the method always
        // returns null.
        for (PathMapRoot r : roots) {
            Expression e = r.getRootExpression();
            if (e instanceof ContextItemExpression || e instanceof RootExpression) {
                return r;
            }
        }
        return null;
    }
}
