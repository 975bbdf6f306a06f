// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RootExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** A map of the paths through source documents that an expression can follow. */
public class PathMap {

    public static class PathMapNode {
        private boolean unknownDependencies = false;

        public void setHasUnknownDependencies() {
            unknownDependencies = true;
        }

        public boolean hasUnknownDependencies() {
            return unknownDependencies;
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
        exp.addToPathMap(this, null);
    }

    public PathMapRoot makeNewRoot(Expression exp) {
        for (PathMapRoot r : roots) {
            if (r.getRootExpression().equals(exp)) {
                return r;
            }
        }
        PathMapRoot root = new PathMapRoot(exp);
        roots.add(root);
        return root;
    }

    /** The root for the context document, or null if the expression does not start there. */
    public PathMapRoot getContextDocumentRoot() {
        for (PathMapRoot r : roots) {
            Expression e = r.getRootExpression();
            if (e instanceof ContextItemExpression || e instanceof RootExpression) {
                return r;
            }
        }
        return null;
    }
}
