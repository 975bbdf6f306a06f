package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;

/**
 * A ConstraintChecker receives the validated event stream and checks the identity constraints
 * (xs:unique, xs:key and xs:keyref) of the elements it meets. When an element whose declaration
 * carries identity constraints starts, a watch is registered for the selector of each constraint,
 * anchored on that element and closed at its end; the selector watches in turn register watches
 * for the fields of each selected element.
 */

public class ConstraintChecker extends WatchManager {

    private ValidationContext validationContext;
    /**
     * The declaration of the element whose start tag comes next, set by the validator before it
     * passes the start tag on.
     */
    private ElementDecl pendingDeclaration;
    /**
     * Keyref watches whose scope element is still open: rows of keys that start meanwhile are passed
     * to them.
     */
    private final List<RefSelectorWatch> activeKeyRefs = new ArrayList<>();

    /**
     * Create a ConstraintChecker
     *
     * @param pipe the pipeline configuration
     */

    public ConstraintChecker(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void setValidationContext(ValidationContext vc) {
        this.validationContext = vc;
    }

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Supply the declaration of the element that is about to start
     *
     * @param element the element declaration
     */

    public void setElementDeclaration(ElementDecl element) {
        List<IdentityConstraintReference> constraints = element.getIdentityConstraints();
        // Only an element with at least one identity constraint is kept pending. A null or empty
        // constraint list leaves nothing pending, so addPrearrangedWatches returns at once for
        // that element.
        pendingDeclaration = constraints == null || constraints.isEmpty() ? null : element;
    }

    /**
     * Register the watches for the identity constraints of the element that has just started
     */

    @Override
    protected void addPrearrangedWatches() throws XPathException {
        ElementDecl element = pendingDeclaration;
        // Cleared before use so that one declaration serves exactly one start tag. A later element
        // for which no declaration was supplied then registers no watches.
        pendingDeclaration = null;
        if (element == null) {
            return;
        }
        List<KeySelectorWatch> keys = new ArrayList<>();
        List<RefSelectorWatch> refs = new ArrayList<>();
        for (IdentityConstraintReference icr : element.getIdentityConstraints()) {
            IdentityConstraint ic = icr.getTarget();
            if (ic instanceof KeyRef) {
                refs.add(new RefSelectorWatch(this, (KeyRef) ic));
            } else {
                keys.add(new KeySelectorWatch(this, ic));
            }
        }
        // The keyrefs of this element join the list before the keys are linked. A key and a keyref
        // declared on the same element are then paired, as are keys and keyrefs whose scope
        // element is still open further out.
        activeKeyRefs.addAll(refs);
        for (KeySelectorWatch key : keys) {
            for (RefSelectorWatch ref : activeKeyRefs) {
                // The match is by object identity: the keyref's target must be this very
                // constraint object.
                if (ref.getReferencedKey() == key.getIdentityConstraint()) {
                    key.addKeyRef(ref);
                }
            }
            addWatch(key, true);
        }
        for (RefSelectorWatch ref : refs) {
            addWatch(ref, true);
        }
    }

    /**
     * Called when the scope of a keyref ends
     *
     * @param ref the keyref watch
     */

    void keyRefClosed(RefSelectorWatch ref) {
        activeKeyRefs.remove(ref);
    }
}
