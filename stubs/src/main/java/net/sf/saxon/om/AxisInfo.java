// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public final class AxisInfo {

    public static final int ANCESTOR = 0;
    public static final int ANCESTOR_OR_SELF = 1;
    public static final int ATTRIBUTE = 2;
    public static final int CHILD = 3;
    public static final int DESCENDANT = 4;
    public static final int DESCENDANT_OR_SELF = 5;
    public static final int FOLLOWING = 6;
    public static final int FOLLOWING_SIBLING = 7;
    public static final int NAMESPACE = 8;
    public static final int PARENT = 9;
    public static final int PRECEDING = 10;
    public static final int PRECEDING_SIBLING = 11;
    public static final int SELF = 12;
    public static final int PRECEDING_OR_ANCESTOR = 13;

    public static final String[] axisName = {
            "ancestor", "ancestor-or-self", "attribute", "child", "descendant", "descendant-or-self",
            "following", "following-sibling", "namespace", "parent", "preceding", "preceding-sibling",
            "self", "preceding-or-ancestor"};

    public static final boolean[] isSubtreeAxis = {
            false, false, true, true, true, true, false, false, true, false, false, false, true, false};

    public static final short[] principalNodeType = {
            Type.ELEMENT, Type.ELEMENT, Type.ATTRIBUTE, Type.ELEMENT, Type.ELEMENT, Type.ELEMENT,
            Type.ELEMENT, Type.ELEMENT, Type.NAMESPACE, Type.ELEMENT, Type.ELEMENT, Type.ELEMENT,
            Type.ELEMENT, Type.ELEMENT};

    private AxisInfo() {
    }

    public static int getAxisNumber(String name) throws XPathException {
        for (int i = 0; i < axisName.length; i++) {
            if (axisName[i].equals(name)) {
                return i;
            }
        }
        throw new XPathException("Unknown axis name: " + name);
    }
}
