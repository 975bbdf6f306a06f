// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sapling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Immutable: each with... method returns a new element.
public class SaplingElement extends SaplingNode {

    private final String name;
    private final Map<String, String> attributes;
    private final List<SaplingNode> children;

    public SaplingElement(String name) {
        this(name, Collections.emptyMap(), Collections.emptyList());
    }

    private SaplingElement(String name, Map<String, String> attributes, List<SaplingNode> children) {
        this.name = name;
        this.attributes = attributes;
        this.children = children;
    }

    public SaplingElement withAttr(String name, String value) {
        Map<String, String> atts = new LinkedHashMap<>(attributes);
        atts.put(name, value);
        return new SaplingElement(this.name, atts, children);
    }

    public SaplingElement withChild(SaplingNode... nodes) {
        List<SaplingNode> kids = new ArrayList<>(children);
        Collections.addAll(kids, nodes);
        return new SaplingElement(name, attributes, kids);
    }
}
