package com.welromex.functions.extfn;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;

/**
 * The functions of the EXPath binary module, namespace http://expath.org/ns/binary, as static
 * methods called through the Java extension binding: a function such as bin:insert-before is
 * implemented by the method insertBefore. Binary data is passed and returned as
 * xs:base64Binary values; offsets count octets from zero. Failures are reported with the error
 * codes of the module (bin:index-out-of-range, bin:negative-size, ...).
 */
public class EXPathBinary {

    private static final String NAMESPACE = "http://expath.org/ns/binary";

    private static XPathException error(String code, String message) {
        XPathException e = new XPathException(message);
        e.setErrorCodeQName(new StructuredQName("bin", NAMESPACE, code));
        return e;
    }

    private static Base64BinaryValue binary(byte[] octets) {
        return new Base64BinaryValue(octets);
    }

    /**
     * Accepts an offset equal to the length when size is 0, so callers can address the position
     * just after the last octet. Passing the check also means offset + size fits in an int.
     */
    private static void checkRange(byte[] in, long offset, long size) throws XPathException {
        if (size < 0) {
            throw error("negative-size", "Size " + size + " is negative");
        }
        if (offset < 0 || offset + size > in.length) {
            throw error("index-out-of-range", "Offset " + offset + " and size " + size +
                    " lie outside binary data of length " + in.length);
        }
    }

    // Constructing binary data from digits

    public static Base64BinaryValue hex(String in) throws XPathException {
        return fromDigits(in, 4, "0123456789abcdef");
    }

    public static Base64BinaryValue bin(String in) throws XPathException {
        return fromDigits(in, 1, "01");
    }

    public static Base64BinaryValue octal(String in) throws XPathException {
        return fromDigits(in, 3, "01234567");
    }

    /**
     * Convert a string of digits (underscores ignored) to octets, padding on the left with zero
     * bits to a whole number of octets
     */
    private static Base64BinaryValue fromDigits(String in, int bitsPerDigit, String digits) throws XPathException {
        // Underscores act as digit-group separators, and upper-case hex digits are accepted
        // through toLowerCase.
        String s = in.replace("_", "").toLowerCase();
        java.math.BigInteger value = java.math.BigInteger.ZERO;
        for (int i = 0; i < s.length(); i++) {
            int d = digits.indexOf(s.charAt(i));
            if (d < 0) {
                throw error("non-numeric-character", "Invalid digit '" + s.charAt(i) + "' in " + in);
            }
            value = value.shiftLeft(bitsPerDigit).or(java.math.BigInteger.valueOf(d));
        }
        // Digits are padded on the left to whole octets: hex "abc" is 12 bits, giving (12 + 7) / 8
        // = 2 octets 0x0a 0xbc; octal "777" is 9 bits, also giving 2 octets.
        int length = (s.length() * bitsPerDigit + 7) / 8;
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        // toByteArray may add a leading sign octet, as hex "ff" gives 0x00 0xff; copying only the
        // low-order octets, right-aligned, drops it. An empty string yields empty binary data.
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return binary(out);
    }

    public static Base64BinaryValue fromOctets(long[] in) throws XPathException {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            // Checked before the narrowing cast, which would otherwise wrap 256 to 0.
            if (in[i] < 0 || in[i] > 255) {
                throw error("octet-out-of-range", "Octet " + in[i] + " is outside 0 to 255");
            }
            out[i] = (byte) in[i];
        }
        return binary(out);
    }

    public static long[] toOctets(Base64BinaryValue in) {
        byte[] b = in.getBinaryValue();
        long[] out = new long[b.length];
        for (int i = 0; i < b.length; i++) {
            // Masking turns the signed byte into the range 0 to 255, so the byte -1 becomes 255.
            out[i] = b[i] & 0xff;
        }
        return out;
    }

    // Basic operations

    public static long length(Base64BinaryValue in) {
        return in.getLengthInOctets();
    }

    public static Base64BinaryValue part(Base64BinaryValue in, long offset) throws XPathException {
        return part(in, offset, in.getLengthInOctets() - offset);
    }

    public static Base64BinaryValue part(Base64BinaryValue in, long offset, long size) throws XPathException {
        byte[] b = in.getBinaryValue();
        checkRange(b, offset, size);
        return binary(Arrays.copyOfRange(b, (int) offset, (int) (offset + size)));
    }

    public static Base64BinaryValue join(Base64BinaryValue[] in) {
        // The buffer is sized to the exact total, so its backing array holds the result with no
        // unused tail.
        ByteBuffer out = ByteBuffer.allocate(Arrays.stream(in).mapToInt(Base64BinaryValue::getLengthInOctets).sum());
        for (Base64BinaryValue b : in) {
            out.put(b.getBinaryValue());
        }
        return binary(out.array());
    }

    public static Base64BinaryValue insertBefore(Base64BinaryValue in, long offset, Base64BinaryValue extra) throws XPathException {
        byte[] b = in.getBinaryValue();
        // Size 0 allows an offset equal to the length, which appends extra at the end.
        checkRange(b, offset, 0);
        return join(new Base64BinaryValue[]{
                binary(Arrays.copyOfRange(b, 0, (int) offset)), extra,
                binary(Arrays.copyOfRange(b, (int) offset, b.length))});
    }

    public static Base64BinaryValue padLeft(Base64BinaryValue in, long size) throws XPathException {
        return padLeft(in, size, 0);
    }

    public static Base64BinaryValue padLeft(Base64BinaryValue in, long size, long octet) throws XPathException {
        return join(new Base64BinaryValue[]{padding(size, octet), in});
    }

    public static Base64BinaryValue padRight(Base64BinaryValue in, long size) throws XPathException {
        return padRight(in, size, 0);
    }

    public static Base64BinaryValue padRight(Base64BinaryValue in, long size, long octet) throws XPathException {
        return join(new Base64BinaryValue[]{in, padding(size, octet)});
    }

    private static Base64BinaryValue padding(long size, long octet) throws XPathException {
        if (size < 0) {
            throw error("negative-size", "Size " + size + " is negative");
        }
        if (octet < 0 || octet > 255) {
            throw error("octet-out-of-range", "Octet " + octet + " is outside 0 to 255");
        }
        byte[] pad = new byte[(int) size];
        Arrays.fill(pad, (byte) octet);
        return binary(pad);
    }

    /**
     * Find the first occurrence of the search octets at or after the offset
     *
     * @return the offset of the match, or null (the empty sequence) if there is none
     */
    public static Long find(Base64BinaryValue in, long offset, Base64BinaryValue search) throws XPathException {
        byte[] b = in.getBinaryValue();
        byte[] s = search.getBinaryValue();
        checkRange(b, offset, 0);
        // An empty search value matches at the offset itself. Matching stops where fewer than
        // s.length octets remain.
        for (int i = (int) offset; i + s.length <= b.length; i++) {
            if (Arrays.equals(b, i, i + s.length, s, 0, s.length)) {
                return (long) i;
            }
        }
        return null;
    }

    // Text decoding and encoding

    public static String decodeString(Base64BinaryValue in) throws XPathException {
        return decodeString(in, "UTF-8");
    }

    public static String decodeString(Base64BinaryValue in, String encoding) throws XPathException {
        try {
            // Malformed input is reported as bin:conversion-error rather than replaced; an unknown
            // encoding fails earlier with bin:unknown-encoding.
            return charset(encoding).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(in.getBinaryValue())).toString();
        } catch (CharacterCodingException e) {
            throw error("conversion-error", "Binary data is not valid " + encoding);
        }
    }

    public static Base64BinaryValue encodeString(String in) throws XPathException {
        return encodeString(in, "UTF-8");
    }

    public static Base64BinaryValue encodeString(String in, String encoding) throws XPathException {
        // String.getBytes replaces characters the encoding cannot represent instead of reporting
        // them.
        return binary(in.getBytes(charset(encoding)));
    }

    private static Charset charset(String encoding) throws XPathException {
        try {
            return Charset.forName(encoding);
        } catch (RuntimeException e) {
            throw error("unknown-encoding", "Unknown encoding " + encoding);
        }
    }

    // Bitwise operations

    public static Base64BinaryValue and(Base64BinaryValue a, Base64BinaryValue b) throws XPathException {
        return bitwise(a, b, 0);
    }

    public static Base64BinaryValue or(Base64BinaryValue a, Base64BinaryValue b) throws XPathException {
        return bitwise(a, b, 1);
    }

    public static Base64BinaryValue xor(Base64BinaryValue a, Base64BinaryValue b) throws XPathException {
        return bitwise(a, b, 2);
    }

    public static Base64BinaryValue not(Base64BinaryValue in) {
        byte[] b = in.getBinaryValue();
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) ~b[i];
        }
        return binary(out);
    }

    /**
     * op selects the operation: 0 is and, 1 is or, anything else is xor. Two empty inputs give
     * empty data.
     */
    private static Base64BinaryValue bitwise(Base64BinaryValue a, Base64BinaryValue b, int op) throws XPathException {
        byte[] x = a.getBinaryValue();
        byte[] y = b.getBinaryValue();
        if (x.length != y.length) {
            throw error("differing-length-arguments", "Binary arguments differ in length");
        }
        byte[] out = new byte[x.length];
        for (int i = 0; i < x.length; i++) {
            out[i] = (byte) (op == 0 ? x[i] & y[i] : op == 1 ? x[i] | y[i] : x[i] ^ y[i]);
        }
        return binary(out);
    }
}
