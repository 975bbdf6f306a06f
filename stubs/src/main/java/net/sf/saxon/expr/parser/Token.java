// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

public abstract class Token {

    // Numbers that the project's own code writes as literals: 1 union, 7 ",", 21 "$", 25 "return",
    // 51 "ne", 71 "as", 201 name, 207 "*". The others are chosen here, distinct from every literal
    // the project uses (0, 2, 3, 8, 36, 58, 68, 116-121, 205, 208, 219).
    public static final int UNION = 1;
    public static final int COMMA = 7;
    public static final int PLUS = 10;
    public static final int MULT = 11;
    public static final int EQUALS = 6;
    public static final int IS = 13;
    public static final int PRECEDES = 38;
    public static final int FOLLOWS = 39;
    public static final int INTERSECT = 15;
    public static final int EXCEPT = 16;
    public static final int IN = 18;
    public static final int EVERY = 19;
    public static final int DOLLAR = 21;
    public static final int RETURN = 25;
    public static final int FEQ = 50;
    public static final int FNE = 51;
    public static final int FGT = 52;
    public static final int FLT = 53;
    public static final int FGE = 54;
    public static final int FLE = 55;
    public static final int AND = 40;
    public static final int OR = 41;
    public static final int SLASH = 42;
    public static final int LSQB = 43;
    public static final int NE = 44;
    public static final int LT = 45;
    public static final int GT = 46;
    public static final int LE = 47;
    public static final int GE = 48;
    public static final int AS = 71;
    public static final int NAME = 201;
    public static final int STRING_LITERAL = 202;
    public static final int RPAR = 204;
    public static final int STAR = 207;
    public static final int NODEKIND = 209;
    public static final int RCURLY = 210;

    /** Display form of each token, indexed by token number. */
    public static final String[] tokens = new String[300];

    static {
        tokens[UNION] = "|";
        tokens[COMMA] = ",";
        tokens[PLUS] = "+";
        tokens[MULT] = "*";
        tokens[EQUALS] = "=";
        tokens[IS] = "is";
        tokens[INTERSECT] = "intersect";
        tokens[EXCEPT] = "except";
        tokens[IN] = "in";
        tokens[EVERY] = "every";
        tokens[DOLLAR] = "$";
        tokens[RETURN] = "return";
        tokens[FEQ] = "eq";
        tokens[FNE] = "ne";
        tokens[FGT] = "gt";
        tokens[FLT] = "lt";
        tokens[FGE] = "ge";
        tokens[FLE] = "le";
        tokens[AND] = "and";
        tokens[OR] = "or";
        tokens[SLASH] = "/";
        tokens[LSQB] = "[";
        tokens[NE] = "!=";
        tokens[LT] = "<";
        tokens[GT] = ">";
        tokens[LE] = "<=";
        tokens[GE] = ">=";
        tokens[AS] = "as";
        tokens[NAME] = "<name>";
        tokens[STRING_LITERAL] = "<string-literal>";
        tokens[RPAR] = ")";
        tokens[STAR] = "*";
        tokens[NODEKIND] = "<node-type>";
        tokens[RCURLY] = "}";
    }

    /** The operator that gives the same result when the two operands are swapped. */
    public static int inverse(int operator) {
        // Only the value comparisons are swapped here; the engine also swaps the general
        // comparisons <, <=, > and >=, which this stub returns unchanged.
        switch (operator) {
            case FLT: return FGT;
            case FGT: return FLT;
            case FLE: return FGE;
            case FGE: return FLE;
            default: return operator;
        }
    }

    public static boolean isOrderedOperator(int operator) {
        return operator != FEQ && operator != FNE && operator != EQUALS;
    }
}
