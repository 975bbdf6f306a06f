package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import org.junit.jupiter.api.Test;

class EXPathBinaryTest {

    @Test
    void buildsAndEditsBinaryData() throws Exception {
        // An odd-length hex string is padded on the left: "a0b" gives 0a 0b.
        Base64BinaryValue b = EXPathBinary.hex("a0b");
        assertArrayEquals(new long[]{0x0a, 0x0b}, EXPathBinary.toOctets(b));
        // Offset 1 puts 'x' between the two octets.
        Base64BinaryValue c = EXPathBinary.insertBefore(b, 1, EXPathBinary.encodeString("x"));
        assertArrayEquals(new long[]{0x0a, 'x', 0x0b}, EXPathBinary.toOctets(c));
        // The search starts at offset 0 and finds 0b at offset 2.
        assertEquals(2L, EXPathBinary.find(c, 0, EXPathBinary.hex("0b")));
    }

    @Test
    void checksRangesDigitsAndLengths() throws Exception {
        // Underscores are ignored. The nine bits are padded on the left to sixteen, giving 01 01.
        Base64BinaryValue b = EXPathBinary.bin("1_0000_0001");
        assertArrayEquals(new long[]{1, 1}, EXPathBinary.toOctets(b));
        // Octal "2" is 02, which is absent. No match gives null rather than a number.
        assertNull(EXPathBinary.find(b, 1, EXPathBinary.octal("2")));
        // Offset 1 plus size 2 reaches past the two octets.
        assertEquals("index-out-of-range", code(() -> EXPathBinary.part(b, 1, 2)));
        assertEquals("negative-size", code(() -> EXPathBinary.padLeft(b, -1)));
        assertEquals("non-numeric-character", code(() -> EXPathBinary.hex("0g")));
        // The lengths are two and one.
        assertEquals("differing-length-arguments", code(() -> EXPathBinary.xor(b, EXPathBinary.hex("01"))));
        // ff is not valid UTF-8.
        assertEquals("conversion-error", code(() -> EXPathBinary.decodeString(EXPathBinary.hex("ff"))));
    }

    private interface Call {
        void run() throws XPathException;
    }

    /**
     * Every error must be in the binary module namespace. Only the local part is returned for
     * comparison.
     */
    private static String code(Call call) {
        XPathException e = assertThrows(XPathException.class, call::run);
        assertEquals("http://expath.org/ns/binary", e.getErrorCodeQName().getURI());
        return e.getErrorCodeLocalPart();
    }
}
