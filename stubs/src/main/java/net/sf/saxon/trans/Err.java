// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.Type;

/** Helpers for putting names and values into error messages. */
public class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 4;

    private Err() {
    }

    public static String wrap(CharSequence cs) {
        return wrap(cs, ELEMENT);
    }

    public static String wrap(CharSequence cs, int valueType) {
        if (cs == null) {
            return "(null)";
        }
        String s = cs.toString();
        if (valueType == ELEMENT) {
            return "<" + s + ">";
        } else if (valueType == ATTRIBUTE) {
            return "@" + s;
        } else {
            if (s.length() > 30) {
                s = s.substring(0, 30) + "...";
            }
            return "\"" + s.replace("\n", "\\n") + "\"";
        }
    }

    public static CharSequence depict(Item item) {
        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            switch (node.getNodeKind()) {
                case Type.DOCUMENT:
                    return "doc(" + node.getSystemId() + ")";
                case Type.ELEMENT:
                    return "<" + node.getDisplayName() + "/>";
                case Type.ATTRIBUTE:
                    return "@" + node.getDisplayName() + "=" + wrap(node.getStringValueCS(), VALUE);
                case Type.TEXT:
                    return "text{" + node.getStringValue() + "}";
                case Type.COMMENT:
                    return "<!--" + node.getStringValue() + "-->";
                case Type.PROCESSING_INSTRUCTION:
                    return "<?" + node.getDisplayName() + "?>";
                default:
                    return "node()";
            }
        } else if (item == null) {
            return "()";
        } else {
            return wrap(item.getStringValueCS(), VALUE);
        }
    }

    public static CharSequence depictSequence(Sequence seq) {
        if (seq == null) {
            return "(*null*)";
        }
        try {
            StringBuilder sb = new StringBuilder("(");
            SequenceIterator iter = seq.iterate();
            Item item;
            int count = 0;
            while ((item = iter.next()) != null) {
                if (count++ > 0) {
                    sb.append(", ");
                }
                if (count > 3) {
                    sb.append("...");
                    break;
                }
                sb.append(depict(item));
            }
            return sb.append(")");
        } catch (XPathException e) {
            return "(*unreadable*)";
        }
    }
}
