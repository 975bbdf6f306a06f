// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.type.BuiltInAtomicType;

/** One xsl:key declaration: which nodes are indexed (the match pattern) and on what values (use). */
public class KeyDefinition {

    private final SymbolicName symbolicName;
    private final Pattern match;
    private final Expression use;
    private final String collationName;
    private final StringCollator collation;
    private PackageData packageData;
    private BuiltInAtomicType indexedItemType;
    private boolean convertUntypedToOther;
    private SlotManager stackFrameMap;
    private boolean strictComparison;
    private boolean rangeKey;

    public KeyDefinition(SymbolicName symbolicName, Pattern match, Expression use, String collationName,
                         StringCollator collation) {
        this.symbolicName = symbolicName;
        this.match = match;
        this.use = use;
        this.collationName = collationName;
        this.collation = collation;
    }

    public SymbolicName getSymbolicName() {
        return symbolicName;
    }

    public Pattern getMatch() {
        return match;
    }

    public Expression getUse() {
        return use;
    }

    public String getCollationName() {
        return collationName;
    }

    public StringCollator getCollation() {
        return collation;
    }

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    public void setIndexedItemType(BuiltInAtomicType type) {
        this.indexedItemType = type;
    }

    public void setConvertUntypedToOther(boolean convert) {
        this.convertUntypedToOther = convert;
    }

    public boolean isConvertUntypedToOther() {
        return convertUntypedToOther;
    }

    public void setStackFrameMap(SlotManager map) {
        this.stackFrameMap = map;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public void setStrictComparison(boolean strict) {
        this.strictComparison = strict;
    }

    /**
     * Nothing in this stub sets rangeKey, so this always returns false.
     */
    public boolean isRangeKey() {
        return rangeKey;
    }
}
