// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;

// A component of a package: its actor (function, template, variable, mode, accumulator...),
// its visibility, and the packages that contain and declare it.
public class Component {

    // A component whose actor is a mode.
    public static class M extends Component {
        @Override
        public Mode getActor() {
            return (Mode) super.getActor();
        }
    }

    private Object actor;
    private Visibility visibility;
    private VisibilityProvenance provenance;
    private StylesheetPackage containingPackage;
    private StylesheetPackage declaringPackage;

    public static Component makeComponent(Object actor, Visibility visibility, VisibilityProvenance provenance,
                                          StylesheetPackage containingPackage, StylesheetPackage declaringPackage) {
        Component c = actor instanceof Mode ? new M() : new Component();
        c.actor = actor;
        c.visibility = visibility;
        c.provenance = provenance;
        c.containingPackage = containingPackage;
        c.declaringPackage = declaringPackage;
        return c;
    }

    public Object getActor() {
        return actor;
    }

    // An abstract component reached at run time: no package has overridden it with an
    // implementation.
    public boolean isHiddenAbstractComponent() {
        return visibility == Visibility.ABSTRACT;
    }
}
