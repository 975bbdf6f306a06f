// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamePool {

    public static final int FP_MASK = 0xfffff;

    // Names outside the standard set get fingerprints from 1024 upwards.
    private final Map<StructuredQName, Integer> fingerprints = new HashMap<>();
    private final List<StructuredQName> names = new ArrayList<>();

    public NamePool() {
    }

    public synchronized int allocateFingerprint(String uri, String local) {
        int fp = StandardNames.getFingerprint(uri, local);
        if (fp != -1) {
            return fp;
        }
        StructuredQName key = new StructuredQName("", uri, local);
        Integer existing = fingerprints.get(key);
        if (existing != null) {
            return existing;
        }
        fp = 1024 + names.size();
        names.add(key);
        fingerprints.put(key, fp);
        return fp;
    }

    public int allocateClarkName(String expandedName) {
        StructuredQName qn = StructuredQName.fromClarkName(expandedName);
        return allocateFingerprint(qn.getURI(), qn.getLocalPart());
    }

    public synchronized int getFingerprint(String uri, String local) {
        int fp = StandardNames.getFingerprint(uri, local);
        if (fp != -1) {
            return fp;
        }
        Integer existing = fingerprints.get(new StructuredQName("", uri, local));
        return existing == null ? -1 : existing;
    }

    public synchronized StructuredQName getUnprefixedQName(int nameCode) {
        int fp = nameCode & FP_MASK;
        if (fp < 1024) {
            if (StandardNames.getLocalName(fp) == null) {
                throw new IllegalArgumentException("Unknown name code " + nameCode);
            }
            return new StructuredQName("", StandardNames.getURI(fp), StandardNames.getLocalName(fp));
        }
        int index = fp - 1024;
        if (index >= names.size()) {
            throw new IllegalArgumentException("Unknown name code " + nameCode);
        }
        return names.get(index);
    }

    public StructuredQName getStructuredQName(int fingerprint) {
        StructuredQName qn = getUnprefixedQName(fingerprint);
        if ((fingerprint & FP_MASK) < 1024) {
            return new StructuredQName(StandardNames.getPrefix(fingerprint & FP_MASK), qn.getURI(), qn.getLocalPart());
        }
        return qn;
    }

    public String getURI(int nameCode) {
        return getUnprefixedQName(nameCode).getURI();
    }

    public String getLocalName(int nameCode) {
        return getUnprefixedQName(nameCode).getLocalPart();
    }

    public String getClarkName(int nameCode) {
        return getUnprefixedQName(nameCode).getClarkName();
    }

    public String getEQName(int nameCode) {
        return getUnprefixedQName(nameCode).getEQName();
    }

    public String suggestPrefixForURI(String uri) {
        return StandardNames.getPrefixForURI(uri);
    }
}
