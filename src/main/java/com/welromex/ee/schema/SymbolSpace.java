package com.welromex.ee.schema;

/**
 * The symbol spaces of schema components: each kind of named component has its own space of
 * names, identified by the code that a component reference gives in
 * {@link ComponentReference#getSymbolSpace()}.
 */

public final class SymbolSpace {

    private SymbolSpace() {}

    /**
     * Get the name of a symbol space, for use in messages
     * @param symbolSpace the code of the symbol space
     * @return the name of the kind of component, for example "element"
     */

    public static String getSymbolSpaceName(int symbolSpace) {
        // Any code not listed falls back to "component", so building a message never fails on an
        // unexpected symbol space.
        switch (symbolSpace) {
            case 801:
                return "element";
            case 802:
                return "attribute";
            case 803:
                return "type";
            case 804:
                return "model group";
            case 805:
                return "attribute group";
            case 807:
                return "identity constraint";
            default:
                return "component";
        }
    }
}
