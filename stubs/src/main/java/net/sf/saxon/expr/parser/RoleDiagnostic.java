// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/**
 * Describes the role an expression plays (a function argument, a variable, ...) so that a type
 * error can say where it occurred.
 */
public class RoleDiagnostic {

    private final String operation;
    private final int operand;
    private String errorCode = "XPTY0004";

    /**
     * The kind is ignored in this stub; in the engine it decides how the role is worded in
     * messages.
     */
    public RoleDiagnostic(int kind, String operation, int operand) {
        this.operation = operation;
        this.operand = operand;
    }

    public void setErrorCode(String code) {
        if (code != null) {
            this.errorCode = code;
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** A description of the role, e.g. "operand 1 of copyModify". */
    public String getMessage() {
        return (operand >= 0 ? "operand " + (operand + 1) + " of " : "") + operation;
    }

    public String composeRequiredMessage(ItemType requiredItemType) {
        return "The required item type of the " + getMessage() + " is " + requiredItemType;
    }

    /** The message for a supplied item (of kind suppliedItemKind) that does not match the required type. */
    public String composeErrorMessage(ItemType requiredItemType, UType suppliedItemKind) {
        return composeRequiredMessage(requiredItemType) + "; the supplied value is of kind " + suppliedItemKind;
    }
}
