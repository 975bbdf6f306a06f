/*
 * Static helpers that build XPathException objects with error codes and locations, plus
 * conversions that wrap a failure into an XPath result or error: string to double, double to long,
 * string to boolean, and EQName parsing. Most of the make methods return the exception rather than
 * throwing it, so the caller decides when to throw. Where a system ID and line number are passed,
 * the location is built with column -1.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.expr.JavaExtensionFunctionCall;

import java.lang.reflect.Constructor;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.Whitespace;

public class Callback {
    public static String makeMessageFromTemplate(String messageTemplate, Object value) {
        // Replaces every literal "{$1}" in the template. For example, "Value {$1} too large" with
        // 7 gives "Value 7 too large".
        return messageTemplate.replace("{$1}", value.toString());
    }

    public static XPathException makeNonComparableException(AtomicValue first, AtomicValue second,
                                                            String systemId, int lineNumber) {
        // Reports the display type names of both operands and marks the error as a type error with
        // code XPTY0004.
        XPathException exception = new XPathException("Cannot compare " + Type.displayTypeName(first) +
                " to " + Type.displayTypeName(second), "XPTY0004", new Loc(systemId, lineNumber, -1));
        exception.setIsTypeError(true);
        return exception;
    }

    public static XPathException makeXmlNamespaceException(String prefix, String namespace, boolean isXslt,
                                                           String systemId, int lineNumber) {
        String message;
        // A prefix of "xml" means the URI was wrong. Any other prefix means the XML namespace URI
        // was bound to the wrong prefix. The error code depends on whether the caller is XSLT or
        // XQuery.
        if (prefix.equals("xml")) {
            message = "When the prefix is 'xml', the namespace URI must be http://www.w3.org/XML/1998/namespace";
        } else {
            message = "When the namespace URI is http://www.w3.org/XML/1998/namespace, the prefix must be 'xml'";
        }
        String errorCode = (isXslt ? "XTDE0835" : "XQDY0096");
        Location loc = new Loc(systemId, lineNumber, -1);
        return new XPathException(message, errorCode, loc);
    }

    public static XPathException makeJavaInvocationException(Exception err, JavaExtensionFunctionCall call) {
        XPathException xe = new XPathException("Exception thrown by extension function {" +
                call.getTargetMethod().toString() + "}: " + err, err);
        xe.setLocation(call.getLocation());
        // The error code QName is derived from the thrown exception's class name. The error object
        // is the target class when the target is a constructor, otherwise the target method.
        xe.setErrorCodeQName(JavaExternalObjectType.classNameToQName(err.getClass().getName()));
        if (call.getTargetMethod() instanceof Constructor) {
            xe.setErrorObject(new ObjectValue<>(call.getTargetClass()));
        } else {
            xe.setErrorObject(new ObjectValue<>(call.getTargetMethod()));
        }
        return xe;
    }

    public static XPathException makeMultipleItemsException(CardinalityChecker expression, XPathContext context) {
        String depiction;
        try {
            // The base expression is evaluated again to show its first two items in the message.
            // If that evaluation fails, the depiction is empty and the error is still built.
            SequenceIterator offendingSequence = expression.getBaseExpression().iterate(context);
            depiction = CardinalityChecker.depictSequenceStart(offendingSequence, 2);
        } catch (XPathException err) {
            depiction = "";
        }
        RoleDiagnostic role = expression.getRoleLocator();
        String message = "A sequence of more than one item is not allowed as the " + role.getMessage() + depiction;
        XPathException err = new XPathException(message, role.getErrorCode(), expression.getLocation());
        err.setIsTypeError(true);
        err.setXPathContext(context);
        return err;
    }

    public static XPathException makeXPathException(String message, String errorCode,
                                                String systemId, int lineNumber, boolean isTypeError) {
        XPathException err = new XPathException(message, errorCode, new Loc(systemId, lineNumber, -1));
        err.setIsTypeError(isTypeError);
        return err;
    }

    public static double stringToNumberOrNaN(StringToDouble s2d, CharSequence string) {
        try {
            return s2d.stringToNumber(string);
        } catch (NumberFormatException err) {
            // An unparsable string yields NaN instead of an exception.
            return Double.NaN;
        }
    }

    public static long doubleToIntegerOrError(double value) throws XPathException {
        // NaN and both infinities are rejected with FOCA0002. Finite values are narrowed by the
        // Java cast, which truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        if (Double.isNaN(value)) {
            ValidationFailure err = new ValidationFailure("Cannot convert double NaN to an integer");
            err.setErrorCode("FOCA0002");
            throw err.makeException();
        } else if (Double.isInfinite(value)) {
            ValidationFailure err = new ValidationFailure("Cannot convert double INF to an integer");
            err.setErrorCode("FOCA0002");
            throw err.makeException();
        } else {
            return (long)value;
        }
    }

    /**
     * Returns 1 for true, 0 for false and -1 for an invalid string, after trimming whitespace.
     * Matching is case-sensitive, so " true " gives 1, "TRUE" gives -1 and "0" gives 0.
     */
    public static int booleanFromString(CharSequence s) {
        s = Whitespace.trimWhitespace(s);
        int len = s.length();
        if (len == 1) {
            char c = s.charAt(0);
            if (c == '1') {
                return 1;
            }
            if (c == '0') {
                return 0;
            }
        } else if (len == 4) {
            if (s.charAt(0) == 't' && s.charAt(1) == 'r' && s.charAt(2) == 'u' && s.charAt(3) == 'e') {
                return 1;
            }
        } else if (len == 5) {
            if (s.charAt(0) == 'f' && s.charAt(1) == 'a' && s.charAt(2) == 'l' && s.charAt(3) == 's' && s.charAt(4) == 'e') {
                return 0;
            }
        }
        return -1;
    }

    public static StructuredQName structuredQNameFromEQName(CharSequence eqName) throws XPathException {
        try {
            return StructuredQName.fromEQName(eqName);
        } catch (IllegalArgumentException e) {
            // A malformed EQName is reported as XQDY0074 with the original message.
            throw new XPathException(e.getMessage(), "XQDY0074");
        }
    }
}
