// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// The annotations of a function, in order.
public class AnnotationList implements Iterable<Annotation> {

    public static final AnnotationList EMPTY = new AnnotationList(Collections.<Annotation>emptyList());

    private final List<Annotation> list;

    public AnnotationList(List<Annotation> list) {
        this.list = new ArrayList<>(list);
    }

    @Override
    public Iterator<Annotation> iterator() {
        return list.iterator();
    }
}
