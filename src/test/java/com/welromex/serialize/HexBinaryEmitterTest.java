package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.trans.XPathException;
import org.junit.jupiter.api.Test;

class HexBinaryEmitterTest {

    @Test
    void decodesHexTextAndRejectsBadDigits() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Digits of either case are accepted and whitespace is skipped, even between the two
        // digits of one byte: F and f give 0xff.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, emit("0a F\nf", out));
        // 0a1 has an odd number of digits and 0g a character that is not a hex digit; both are
        // rejected.
        for (String bad : new String[]{"0a1", "0g"}) {
            // A new stream for each case, so output from one case cannot mix with the next.
            XPathException e = assertThrows(XPathException.class, () -> emit(bad, new ByteArrayOutputStream()));
            assertEquals("SEPM0016", e.getErrorCodeLocalPart());
        }
    }

    private static byte[] emit(String text, ByteArrayOutputStream out) throws XPathException {
        HexBinaryEmitter emitter = new HexBinaryEmitter();
        emitter.setStreamResult(new StreamResult(out));
        emitter.characters(text, null, 0);
        emitter.close();
        return out.toByteArray();
    }
}
