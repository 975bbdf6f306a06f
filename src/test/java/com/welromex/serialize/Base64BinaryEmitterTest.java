package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import org.junit.jupiter.api.Test;

class Base64BinaryEmitterTest {

    @Test
    void writesTheOctetsOfABinaryItem() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64BinaryEmitter emitter = new Base64BinaryEmitter();
        emitter.setStreamResult(new StreamResult(out));
        // Bytes such as 0 and 0xff go out unchanged: the output is raw octets, not encoded text.
        emitter.append(new Base64BinaryValue(new byte[]{0, 1, (byte) 0xff}), null, 0);
        emitter.close();
        assertArrayEquals(new byte[]{0, 1, (byte) 0xff}, out.toByteArray());
    }

    @Test
    void decodesBase64TextWithWhitespaceAndRejectsOtherCharacters() throws Exception {
        // The newline and space inside the text are skipped before decoding, giving the five bytes
        // of hello.
        assertArrayEquals("hello".getBytes("US-ASCII"), emit("aGVs\n bG8="));
        XPathException e = assertThrows(XPathException.class, () -> emit("no*base64"));
        // The same error code is expected from the hex emitter for bad input.
        assertEquals("SEPM0016", e.getErrorCodeLocalPart());
    }

    private static byte[] emit(String text) throws XPathException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64BinaryEmitter emitter = new Base64BinaryEmitter();
        emitter.setStreamResult(new StreamResult(out));
        // The text arrives as character content, not as a binary item.
        emitter.characters(text, null, 0);
        emitter.close();
        return out.toByteArray();
    }
}
