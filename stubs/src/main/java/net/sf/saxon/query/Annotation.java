// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;

import java.util.ArrayList;
import java.util.List;

// An annotation on a function declaration (e.g. %private, %my:note("x")), with its parameters.
public class Annotation {

    private final StructuredQName qName;
    private final List<AtomicValue> annotationParameters = new ArrayList<>();

    public Annotation(StructuredQName name) {
        this.qName = name;
    }

    public StructuredQName getAnnotationQName() {
        return qName;
    }

    public List<AtomicValue> getAnnotationParameters() {
        return annotationParameters;
    }
}
