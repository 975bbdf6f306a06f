// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.HashMap;
import java.util.Map;

public final class BuiltInType {

    private static final Map<Integer, SchemaType> byFingerprint = new HashMap<>();
    private static final Map<String, SchemaType> byLocalName = new HashMap<>();

    private BuiltInType() {
    }

    static synchronized void register(int fingerprint, SchemaType type) {
        byFingerprint.put(fingerprint, type);
        byLocalName.put(type.getName(), type);
    }

    private static void load() {
        Object[] force = {BuiltInAtomicType.ANY_ATOMIC, AnySimpleType.getInstance(), AnyType.getInstance(),
                Untyped.getInstance(), BuiltInListType.ANY_URIS, ErrorType.getInstance()};
    }

    public static synchronized SchemaType getSchemaType(int fingerprint) {
        load();
        return byFingerprint.get(fingerprint);
    }

    public static synchronized SchemaType getSchemaTypeByLocalName(String name) {
        load();
        return byLocalName.get(name);
    }
}
