// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

public class StringToDouble {

    private static final StringToDouble INSTANCE = new StringToDouble();

    protected StringToDouble() {
    }

    public static StringToDouble getInstance() {
        return INSTANCE;
    }

    public double stringToNumber(CharSequence s) throws NumberFormatException {
        // String.trim also strips control characters; Saxon trims only XML whitespace.
        String t = s.toString().trim();
        switch (t) {
            case "INF":
                return Double.POSITIVE_INFINITY;
            case "-INF":
                return Double.NEGATIVE_INFINITY;
            case "NaN":
                return Double.NaN;
            default:
                if (t.isEmpty() || !t.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?")) {
                    throw new NumberFormatException("Invalid number '" + t + "'");
                }
                return Double.parseDouble(t);
        }
    }
}
